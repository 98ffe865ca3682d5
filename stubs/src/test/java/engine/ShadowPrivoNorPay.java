/*
 * Engine stand-in (not the native game engine): takes PrivoNorPay's native callbacks.
 */
package engine;

import com.brararia.iap.privonor.PrivoNorPay;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native callbacks only append their arguments to Engine.calls.
 */
@Implements(value = PrivoNorPay.class, isInAndroidSdk = false)
public class ShadowPrivoNorPay {
  @Implementation
  public static void ready(int code) {
    Engine.record("ready", code);
  }

  @Implementation
  public static void bought(String sku, String info, String token) {
    Engine.record("bought", sku, info, token);
  }

  @Implementation
  public static void failed(String name, int code, String msg) {
    Engine.record("failed", name, code, msg);
  }
}
