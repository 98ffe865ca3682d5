/*
 * Engine stand-in (not the native game engine): takes CommonActivity's native result callback.
 */
package engine;

import android.app.Activity;
import android.content.Intent;
import com.brararia.sige.CommonActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native result callback only records codes and the intent's action.
 */
@Implements(value = CommonActivity.class, isInAndroidSdk = false)
public class ShadowCommonActivity extends ShadowNativeActivity {
  @Implementation
  protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Engine.record("nativeOnActivityResult", requestCode, resultCode, data == null ? null : data.getAction());
  }
}
