/*
 * Checks the app's push receiver: an intent whose "com.parse.Data" extra holds JSON should post a
 * notification that carries its title and message, uses its unique_id as the notification id, and
 * opens GameActivity when tapped. A payload without a title or id is expected to give the title
 * "Game" and id 0. An empty or absent message, another action, or data that is not JSON must post
 * nothing. The first test goes through a real broadcast, and the rest call onReceive directly
 * through push.
 */
package com.brararia.zombiefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverTest {
    private static final String ACTION = "com.brararia.zombieshooter.free.event";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Calls onReceive on this thread, so any notification is already posted when it returns and no
     * looper idling is needed.
     */
    private void push(String action, String data) {
        new BroadcastReceiver().onReceive(app, new Intent(action).putExtra("com.parse.Data", data));
    }

    @Test
    public void pushPostsANotificationThatOpensTheGame() {
        // Sent as the system does: the manifest names the receiver for this app's push action.
        app.sendBroadcast(new Intent(ACTION).putExtra("com.parse.Data",
                "{\"title\":\"Horde\",\"message\":\"They are back\",\"unique_id\":7}"));
        // The broadcast is only queued on the main looper; without running it here, notification 7
        // would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(7);
        assertNotNull(notification);
        assertEquals("Horde", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("They are back", notification.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent is a PendingIntent; its shadow returns the Intent it wraps, whose
        // component shows which activity it launches.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());

        push(ACTION, "{\"message\":\"No title\"}");
        // No unique_id is expected to give id 0, and no title the fallback title.
        assertEquals("Game", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void emptyMessagesOtherActionsAndBadJsonPostNothing() {
        push(ACTION, "{\"title\":\"Horde\",\"message\":\"\",\"unique_id\":1}");
        push(ACTION, "{\"title\":\"Horde\",\"unique_id\":2}");
        push("some.other.action", "{\"message\":\"hi\",\"unique_id\":3}");
        push(ACTION, "not json");
        // Any one of the four pushes above would fail this if it posted: an empty message, an
        // absent message, a foreign action, or unparsable data.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
