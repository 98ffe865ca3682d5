/*
 * Engine stand-in (not the native game engine): takes the native callbacks of
 * com.brararia.sige.Purchases and answers its receipt and consumable queries with what the run
 * set in Engine.
 */
package engine;

import com.brararia.sige.Purchases;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Purchases.class, isInAndroidSdk = false)
public class ShadowSigePurchases {
  @Implementation
  public static boolean updateReceipt(String original, String signature) {
    return Engine.receiptsValid;
  }

  @Implementation
  public static boolean isConsumable(String sku) {
    return Engine.consumables.contains(sku);
  }

  @Implementation
  public static void purchasesReady() {
    Engine.record("purchasesReady");
  }

  @Implementation
  public static void bought(String sku) {
    Engine.record("bought", sku);
  }

  @Implementation
  public static void restoreBought(String sku, boolean restore) {
    Engine.record("restoreBought", sku, restore);
  }

  @Implementation
  public static void failed(String sku, int code, String reason) {
    Engine.record("failed", sku, code, reason);
  }

  @Implementation
  public static void updateInfo(String sku, String title, String description, String price, String currency) {
    Engine.record("updateInfo", sku, title, description, price, currency);
  }

  @Implementation
  public static void iapReady(boolean success) {
    Engine.record("iapReady", success);
  }
}
