/*
 * Tests the lifecycle, back-press, result and utility behaviour of GameActivity, a CommonActivity,
 * by recording what listeners, result handlers and Engine receive. Listeners hear each lifecycle
 * step in the order they were added, may decline or take the back press, and may remove themselves
 * from inside a callback. Results for requests made by AndroidX launchers reach the registry's
 * callbacks and the first added handler, but not the engine. A plain startActivityForResult result
 * reaches the engine as nativeOnActivityResult. Each test builds its own activity through an
 * ActivityController so that it can step the lifecycle itself.
 */
package com.brararia.sige;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brararia.zombiefree.GameActivity;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {
    /**
     * Every listener built in a test shares this list, so the order of entries shows the order of
     * calls across listeners.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Engine.reset();
    }

    /**
     * Builds a listener that logs each callback under its name; takesBack is the value its
     * onBackPressed returns.
     */
    private ActivityListener listener(String name, boolean takesBack) {
        return new ActivityListener() {
            public void onStart() { events.add(name + ".start"); }
            public void onResume() { events.add(name + ".resume"); }
            public void onPause() { events.add(name + ".pause"); }
            public void onStop() { events.add(name + ".stop"); }
            public void onDestroy() { events.add(name + ".destroy"); }
            public boolean onBackPressed() { events.add(name + ".back"); return takesBack; }
        };
    }

    @Test
    public void listenersGetTheLifecycleInOrderAndMayTakeTheBackPress() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        ActivityListener first = listener("a", false);
        ActivityListener taker = listener("b", true);
        assertTrue(activity.addActivityListener(first));
        // Adding the same listener twice is refused, so that listener is not called twice.
        assertFalse(activity.addActivityListener(first));
        assertTrue(activity.addActivityListener(taker));
        // Each phase reaches all listeners in the order they were added before the next phase
        // begins.
        controller.start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("a.start", "b.start", "a.resume", "b.resume", "a.pause", "b.pause",
                "a.stop", "b.stop", "a.destroy", "b.destroy"), events);

        events.clear();
        // A fresh activity is needed because the first one was destroyed.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.addActivityListener(first);
        activity.addActivityListener(taker);
        // a declines and b takes the press, so the activity stays open.
        activity.onBackPressed();
        assertEquals(Arrays.asList("a.back", "b.back"), events);
        assertFalse(activity.isFinishing());

        assertTrue(activity.removeActivityListener(taker));
        // Removal returns whether the listener was present, so a second removal returns false.
        assertFalse(activity.removeActivityListener(taker));
        activity.onBackPressed();
        // With only a, which declines, the press falls through to the default and the activity
        // finishes.
        assertTrue(activity.isFinishing());

        // A listener may remove itself from its callback; the others still get theirs.
        events.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity leaving = controller.get();
        leaving.addActivityListener(new ActivityListener() {
            public void onStart() {}
            public void onResume() {}
            public void onPause() { leaving.removeActivityListener(this); }
            public void onStop() {}
            public void onDestroy() {}
            public boolean onBackPressed() { return false; }
        });
        leaving.addActivityListener(first);
        // leaving removes itself in the middle of the pause pass, yet a, added after it, still
        // gets its pause.
        controller.pause();
        assertEquals(Arrays.asList("a.pause"), events);
    }

    @Test
    public void resultsGoToHandlersRegisteredCallbacksAndTheEngine() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        List<String> callbackResults = new ArrayList<>();
        // A custom contract: the intent action carries the input, and the parsed result joins the
        // result code with the picked extra.
        ActivityResultContract<String, String> contract = new ActivityResultContract<String, String>() {
            @Override
            public Intent createIntent(Context context, String input) {
                return new Intent("pick." + input);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                return resultCode + ":" + intent.getStringExtra("picked");
            }
        };
        androidx.activity.result.ActivityResultLauncher<String> launcher =
                activity.registerForActivityResult(contract, callbackResults::add);
        List<String> handled = new ArrayList<>();
        activity.addResultHandler((requestCode, resultCode, data) -> handled.add("first:" + requestCode));
        activity.addResultHandler((requestCode, resultCode, data) -> handled.add("second:" + requestCode));
        controller.start().resume();

        launcher.launch("colour");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("pick.colour", started.intent.getAction());
        // RESULT_OK is -1, which is where the -1 in the callback's value "-1:red" comes from.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "red"));
        assertEquals(Arrays.asList("-1:red"), callbackResults);
        // Only the first handler is recorded for this result, and the engine gets nothing for a
        // request the registry made.
        assertEquals(Arrays.asList("first:" + started.requestCode), handled);
        assertTrue(Engine.calls().isEmpty());

        // A request that the engine made itself: no registry callback holds it.
        activity.startActivityForResult(new Intent("engine.request"), 77);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent("engine.answer"));
        // The engine receives the request code, the result code and the answer intent's action.
        assertEquals(Arrays.asList("nativeOnActivityResult:77,-1,engine.answer"), Engine.calls());
    }

    @Test
    public void permissionAndIntentSenderContractsTakeTheirOwnRoutes() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        List<Boolean> granted = new ArrayList<>();
        androidx.activity.result.ActivityResultLauncher<String> permission =
                activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted::add);
        List<Integer> sent = new ArrayList<>();
        androidx.activity.result.ActivityResultLauncher<IntentSenderRequest> sender = activity.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), result -> sent.add(result.getResultCode()));
        controller.start().resume();

        // A permission not yet held is asked of the system, whose answer reaches the callback.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            permission.launch(Manifest.permission.CAMERA);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        }
        assertEquals(Arrays.asList(true, false), granted);
        granted.clear();
        // A held permission needs no request: the contract answers at once.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        permission.launch(Manifest.permission.CAMERA);
        // The test idles the main looper before checking, because the contract's immediate answer
        // only arrives after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), granted);

        // FLAG_IMMUTABLE is given because recent Android versions require every PendingIntent to
        // state its mutability.
        PendingIntent pending = PendingIntent.getActivity(activity, 0, new Intent("pick.file"), PendingIntent.FLAG_IMMUTABLE);
        sender.launch(new IntentSenderRequest.Builder(pending).build());
        ShadowActivity.IntentSenderRequest started = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(pending.getIntentSender(), started.intentSender);
        // The system hands the sender's result back under the registry's request code.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(Activity.RESULT_OK), sent);
    }

    @Test
    public void utilityCallsOpenUrlsQuitFinishAndTellTheVersion() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A URL is opened with an ACTION_VIEW intent that carries the URL as its data.
        activity.openUrl("https://games.example/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://games.example/news", view.getDataString());

        // With checkActivities on, Robolectric refuses intents that no activity resolves; openUrl
        // then starts nothing and does not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openUrl("nothing-handles-this:x");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Turned off again so the home intent below can be started without a resolving activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // quit() sends the user to the home screen rather than finishing the activity.
        activity.quit();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // The version name and code that the activity reports for its package.
        assertEquals("3.5.3", activity.getVersion());
        assertEquals(1153, activity.getVersionCode());

        // forceFinish() is the call that actually ends the activity.
        activity.forceFinish();
        assertTrue(activity.isFinishing());
    }
}
