/*
 * Starts the app under Robolectric, the device here: GameActivity, the launcher, through onResume
 * with the engine stand-in, and prints what the started screen holds. Run with the README's start
 * command; it is not part of the test suite.
 */
package engine;

import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.brararia.zombiefree.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
  @Test
  public void start() throws PackageManager.NameNotFoundException {
    GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    int flags = activity.getWindow().getAttributes().flags;
    System.out.println("Started   : " + activity.getComponentName().flattenToShortString());
    System.out.println("Title     : " + activity.getTitle());
    System.out.println("Keep on   : " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    System.out.println("Fullscreen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
    System.out.println("UI flags  : 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
    System.out.println("Lifecycle : " + activity.getLifecycle().getCurrentState());
    System.out.println("Version   : " + activity.getVersion() + " (" + activity.getVersionCode() + ")");
  }
}
