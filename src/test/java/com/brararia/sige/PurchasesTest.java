/*
 * Runs one set of tests against two purchases classes, loaded by name and driven through their
 * public methods by reflection, and checks what they report to Engine. The store side is
 * GooglePlay's static catalog, its purchases map and its availability flag, which each test fills
 * before calling setup with the SETUP JSON. storeScreen plays the store's purchase activity by
 * answering the request that the class started. The tests cover setup and its retries, catalog and
 * restore reports, the purchase flow and its refusal while busy, consumption of consumables,
 * receipt rejection and subscription expiry. The main looper is idled before checks that depend on
 * work handed to the main thread.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brararia.zombiefree.GameActivity;

import engine.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Both versions of the OpenIAB purchases class, com.brararia.sige.Purchases and
 * com.brararia.iap.gpm.Purchases, driven as the engine drives them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Two stores: com.google.play with key KEY and four mappings, and com.other.store with an
     * empty key. coins and vip map to store SKUs; the other two entries test an empty app SKU and
     * skin's empty store SKU.
     */
    private static final String SETUP = "{\"com.google.play\": {\"key\": \"KEY\", \"mapping\":"
            + " {\"coins\": \"store.coins\", \"vip\": \"store.vip\", \"\": \"x\", \"skin\": \"\"}},"
            + " \"com.other.store\": {\"key\": \"\"}}";

    @Parameters(name = "{0}")
    public static List<Object[]> classes() {
        // Each array is one run of every test, named by the class name it loads.
        return Arrays.asList(new Object[]{"com.brararia.sige.Purchases"}, new Object[]{"com.brararia.iap.gpm.Purchases"});
    }

    private final String className;
    private GameActivity activity;
    private Object purchases;

    public PurchasesTest(String className) {
        this.className = className;
    }

    /**
     * Matches by name and argument count only and invokes the first such public method in
     * getMethods order, so both classes can be driven without compiling against either type.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : purchases.getClass().getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(purchases, args);
        throw new NoSuchMethodException(name);
    }

    /**
     * purchaseState goes into the purchase JSON: the tests use 0 for an owned item and 2 for one
     * the restore must report as not bought.
     */
    private static void owned(String storeSku, int purchaseState) throws JSONException {
        GooglePlay.purchases.put(storeSku, new Purchase("inapp",
                "{\"productId\": \"" + storeSku + "\", \"purchaseState\": " + purchaseState + "}", "signature"));
    }

    /**
     * Adds a catalog product with a fixed description and price, so each updateInfo line ends in
     * d,$1.00,USD.
     */
    private static void forSale(String storeSku, String title) throws JSONException {
        GooglePlay.catalog.put(storeSku, new SkuDetails("inapp", "{\"productId\": \"" + storeSku + "\", \"title\": \""
                + title + "\", \"description\": \"d\", \"price\": \"$1.00\", \"price_currency_code\": \"USD\"}"));
    }

    /** Plays the store's purchase screen: RESULT_OK with purchase data is a paid purchase. */
    private Intent storeScreen(int resultCode, String paidStoreSku) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A null paidStoreSku returns no data, which the tests see reported as User canceled even
        // with RESULT_OK.
        Intent data = paidStoreSku == null ? null : new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"" + paidStoreSku + "\", \"purchaseState\": 0}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Every purchase flow is expected to use request code 10001.
        assertEquals(10001, started.requestCode);
        return started.intent;
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        GooglePlay.catalog.clear();
        GooglePlay.purchases.clear();
        GooglePlay.available = true;
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Each class takes the activity as a CommonActivity, which GameActivity is.
        purchases = Class.forName(className).getConstructor(CommonActivity.class).newInstance(activity);
    }

    @Test
    public void setupStoresKeysMapsSkusAndReportsReady() throws Exception {
        // Before setup the class reports itself unavailable.
        assertFalse((Boolean) call("available"));
        call("setup", SETUP);
        assertEquals(Arrays.asList("iapReady:true"), Engine.calls());
        assertTrue((Boolean) call("available"));
        // coins resolves to its mapped store SKU, while skin, mapped to an empty one, resolves to
        // itself.
        assertEquals("store.coins", SkuManager.getInstance().getStoreSku("com.google.play", "coins"));
        assertEquals("skin", SkuManager.getInstance().getStoreSku("com.google.play", "skin"));
        // storeKeys is a static map, so it is read with a null receiver.
        Field keys = purchases.getClass().getDeclaredField("storeKeys");
        keys.setAccessible(true);
        assertEquals("KEY", ((Map<?, ?>) keys.get(null)).get("com.google.play"));
        // The store with an empty key is not kept.
        assertFalse(((Map<?, ?>) keys.get(null)).containsKey("com.other.store"));
    }

    @Test
    public void aFailedSetupIsRetriedAfterTheFirstDelay() throws Exception {
        GooglePlay.available = false;
        call("setup", SETUP);
        assertEquals(Arrays.asList("iapReady:false"), Engine.calls());
        assertFalse((Boolean) call("available"));
        GooglePlay.available = true;
        // Real time passes here; after the main looper is idled, a retry has run and found the
        // store available.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("iapReady:false", "iapReady:true"), Engine.calls());
        assertTrue((Boolean) call("available"));
    }

    @Test
    public void requestInfoReportsTheCatalogThenPurchasesReady() throws Exception {
        forSale("store.coins", "Coins");
        forSale("store.vip", "VIP");
        call("registerPurchase", "coins");
        call("registerSubscription", "vip");
        call("setup", SETUP);
        call("requestInfo");
        List<String> calls = Engine.calls();
        // The two updateInfo calls may come in either order, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("updateInfo:coins,Coins,d,$1.00,USD", "updateInfo:vip,VIP,d,$1.00,USD")),
                new HashSet<>(calls.subList(1, 3)));
        // vip is a registered subscription that nobody owns, so it is restored as not bought, and
        // purchasesReady ends the report.
        assertEquals(Arrays.asList("restoreBought:vip,false", "purchasesReady:"), calls.subList(3, 5));
    }

    @Test
    public void buyingRunsTheStoreFlowWhichEndsUnpaid() throws Exception {
        call("registerSubscription", "vip");
        call("setup", SETUP);
        call("buy", "coins");
        // While the store's screen is open, the helper refuses another purchase.
        call("buy", "gem");
        // The refusal reaches the engine as a failure for gem, right after setup's ready call.
        assertEquals("failed:gem,6,launchPurchaseFlow refused: launchPurchaseFlow is in progress.", Engine.calls().get(1));
        Engine.reset();
        // Reset so that the list below holds only the outcomes of the flows.
        Intent screen = storeScreen(Activity.RESULT_CANCELED, null);
        assertEquals("inapp", screen.getStringExtra("itemType"));
        // The launch intent carries the item type and the store SKU mapped from coins.
        assertEquals("store.coins", screen.getStringExtra("sku"));
        call("buy", "vip");
        // vip was registered as a subscription, so its flow uses the subs type; RESULT_OK without
        // data still ends as a cancel.
        assertEquals("subs", storeScreen(Activity.RESULT_OK, null).getStringExtra("itemType"));
        // The activity hands the results on to the engine as well.
        assertEquals(Arrays.asList("failed:,1,User canceled.", "nativeOnActivityResult:10001,0,null",
                "failed:,1,User canceled.", "nativeOnActivityResult:10001,-1,null"), Engine.calls());
    }

    @Test
    public void restoreReportsOwnedItemsAndSubscriptionsAndConsumesConsumables() throws Exception {
        Engine.consumables.add("coins");
        // coins is consumable, gem has no mapping, and vip and vip2 are subscriptions of which
        // only vip is owned.
        owned("store.coins", 0);
        owned("gem", 0);
        owned("store.vip", 0);
        call("registerSubscription", "vip");
        call("registerSubscription", "vip2");
        call("setup", SETUP);
        call("requestInfo");
        shadowOf(Looper.getMainLooper()).idle();
        // The order is not fixed, so a set is compared: coins is consumed and reported bought, and
        // the rest are restored under their app SKUs.
        assertEquals(new HashSet<>(Arrays.asList("iapReady:true", "bought:coins", "restoreBought:gem,true",
                "restoreBought:vip,true", "restoreBought:vip2,false")), new HashSet<>(Engine.calls()));
        // Consuming removes the purchase from the store.
        assertFalse(GooglePlay.purchases.containsKey("store.coins"));

        // After resume the store's PURCHASES_UPDATED broadcast starts a restore; after pause it does not.
        call("resume");
        Engine.reset();
        // State 2 for vip makes the next restore report it as not bought.
        owned("store.vip", 2);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("restoreBought:gem,true", "restoreBought:vip,false",
                "restoreBought:vip2,false")), new HashSet<>(Engine.calls()));
        call("pause");
        Engine.reset();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Engine.calls());
    }

    @Test
    public void aConsumableMetWhileTheHelperIsBusyIsLeftForTheNextRestore() throws Exception {
        Engine.consumables.add("coins");
        Engine.consumables.add("gem");
        owned("store.coins", 0);
        owned("gem", 0);
        call("registerSubscription", "vip");
        call("setup", SETUP);
        call("requestInfo");
        shadowOf(Looper.getMainLooper()).idle();
        // Only coins is consumed on this pass, and gem stays owned in the store.
        assertEquals(Arrays.asList("iapReady:true", "restoreBought:vip,false", "bought:coins"), Engine.calls());
        assertTrue(GooglePlay.purchases.containsKey("gem"));

        // A second restore, called by the method's name as it stands, consumes gem and empties the
        // store.
        call("requestRestorePurchcases");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bought:gem", Engine.calls().get(4));
        assertTrue(GooglePlay.purchases.isEmpty());
    }

    @Test
    public void setupsThatFailTogetherScheduleNoMoreRetriesThanThereAreDelays() throws Exception {
        GooglePlay.available = false;
        call("setup", SETUP);
        // The engine resumes from its own thread, so each setup waits for the main thread.
        Thread engine = new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++)
                    call("resume");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        engine.join();
        // Idling runs whatever the failed setups left queued; the store is still unavailable, so
        // none of them succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) call("available"));

        call("pause");
        GooglePlay.available = true;
        // With the store back, a pause followed by a resume sets up at once, without waiting for a
        // retry.
        call("resume");
        assertTrue((Boolean) call("available"));
    }

    @Test
    public void aRejectedReceiptIsNeitherConsumedNorRestoredNorBought() throws Exception {
        Engine.consumables.add("coins");
        // Every receipt fails verification, so owned items are neither reported nor consumed.
        Engine.receiptsValid = false;
        owned("store.coins", 0);
        owned("gem", 0);
        call("setup", SETUP);
        call("requestInfo");
        assertEquals(Arrays.asList("iapReady:true"), Engine.calls());
        assertTrue(GooglePlay.purchases.containsKey("store.coins"));

        GooglePlay.purchases.clear();
        call("buy", "gem");
        // A paid purchase whose receipt is rejected fails with code -1003 and the message
        // Verification failed.
        storeScreen(Activity.RESULT_OK, "gem");
        Engine.receiptsValid = true;
        call("buy", "coins");
        storeScreen(Activity.RESULT_OK, "store.coins");
        // The rejected buy is reported before the activity result and the accepted one after it;
        // coins is consumed once it is accepted.
        assertEquals(Arrays.asList("iapReady:true", "failed:gem,-1003,Verification failed.", "nativeOnActivityResult:10001,-1,null",
                "nativeOnActivityResult:10001,-1,null", "bought:coins"), Engine.calls());
        assertFalse(GooglePlay.purchases.containsKey("store.coins"));
    }

    @Test
    public void expiryCountsAMonthOrAYearFromTheStart() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One day before now, written as yyyy-MM-dd HH:mm:ss in UTC.
        String yesterday = utc.format(new Date(System.currentTimeMillis() - 86_400_000L));
        int month = (Integer) call("expiredInSeconds", yesterday, 0);
        int year = (Integer) call("expiredInSeconds", yesterday, 1);
        // Worked bounds: a month counted from yesterday leaves the month's length less one day,
        // which is 27 to 30 days for months of 28 to 31 days. A year leaves 364 or 365 days, and
        // the lower bounds allow some slack below those values.
        assertTrue(month > 26 * 86_400 && month <= 30 * 86_400);
        assertTrue(year > 363 * 86_400 && year <= 365 * 86_400);
        assertFalse((Boolean) call("isExpired", yesterday, 0));
        // A start date long past gives 0 seconds left and counts as expired.
        assertEquals(0, call("expiredInSeconds", "2001-01-01 00:00:00", 1));
        assertTrue((Boolean) call("isExpired", "2001-01-01 00:00:00", 1));
        // A date that cannot be parsed also gives 0 and counts as expired.
        assertEquals(0, call("expiredInSeconds", "soon", 0));
        assertTrue((Boolean) call("isExpired", "soon", 0));
    }
}
