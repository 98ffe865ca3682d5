/*
 * Checks that GameActivity and its TV variant reach the resumed state with the screen kept on and
 * all three immersive fullscreen flags set, and hold a yandexPay object while running. After the
 * flags are cleared, a pause and resume must set them again. Once stopped, yandexPay must be null,
 * and destroy must end the lifecycle.
 */
package com.brararia.zombiefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import com.brararia.sige.CommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Masking the decor view's visibility with this lets other bits vary while still demanding all
     * three of these.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Also requires RESUMED, so it holds only after setup() or resume().
     */
    private static void assertScreenOn(CommonActivity activity) {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    }

    @Test
    public void gameActivityStartsFullscreenAndStepsItsLifecycleBack() {
        // setup() drives the activity through create, start and resume and makes it visible.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        assertScreenOn(activity);
        assertNotNull(activity.yandexPay);

        // The system clears the flags when the bars are shown; the activity sets them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        controller.resume();
        assertScreenOn(activity);

        // After stop the state is CREATED, one step short of DESTROYED.
        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        // Checked only after stop, so this says nothing about whether pause alone already clears
        // it.
        assertNull(activity.yandexPay);
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
    }

    @Test
    public void tvGameActivityStartsTheSameWay() {
        // The same start checks as above, without the flag reset and destroy steps.
        ActivityController<TVGameActivity> controller = Robolectric.buildActivity(TVGameActivity.class).setup();
        assertScreenOn(controller.get());
        assertNotNull(controller.get().yandexPay);
        controller.pause().stop();
        assertNull(controller.get().yandexPay);
    }
}
