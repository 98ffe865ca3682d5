/*
 * Robolectric tests that drive PrivoNorPay against local test servers and check what the game
 * engine hears, recorded as strings such as "ready:0" or "failed:sku,code,message". Before each
 * test, the engine log, the test store's catalogue and orders and the inventory are cleared, the
 * servers start, a GameActivity is built and the device ID is set before the client is made.
 * tearDown pauses the client and closes the servers. The await helper idles the main looper until
 * a condition holds, and returnFromPaymentPage plays the proxy activity and the payment page's
 * result.
 */
package com.brararia.iap.privonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.brararia.zombiefree.GameActivity;
import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.mobile.Order;
import com.privonor.android.mobile.PaymentStatus;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import engine.Engine;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import servers.PrivonorServers;

@RunWith(RobolectricTestRunner.class)
public class PrivoNorPayTest {
    /**
     * The login ID that the setup helper passes to pay.setup, together with project 42.
     */
    static final String LOGIN_ID = "6f1c2a34-5b7d-4e89-a012-3456789abcde";

    PrivonorServers servers;
    GameActivity activity;
    PrivoNorPay pay;

    /** Lets the main looper run until the condition holds, as the device would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 15 seconds. Each round idles the main looper so that
        // callbacks posted to it run.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("Timed out; the engine heard " + Engine.calls());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitCalls(int count) throws InterruptedException {
        // Waits for at least count calls; extra calls do not fail the wait.
        await(() -> Engine.calls().size() >= count);
    }

    /**
     * Plays the device's part in a purchase: starts the proxy activity that the client opened and
     * returns from the payment page that it shows, with resultCode and the URL it went back to.
     */
    Intent returnFromPaymentPage(int resultCode, String returnUrl) throws InterruptedException {
        // The client starts ProxyActivity asynchronously, so the test waits until a started
        // activity appears.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        // setup runs onCreate, where the proxy asks its Callback to open the payment page and
        // starts that page for a result.
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult page = shadowOf(proxy).getNextStartedActivityForResult();
        // A null return URL means the result carries no data intent.
        shadowOf(proxy).receiveResult(page.intent, resultCode, returnUrl == null ? null : new Intent().setData(Uri.parse(returnUrl)));
        // The proxy must finish itself once it has handed the result on.
        assertTrue(proxy.isFinishing());
        return page.intent;
    }

    static Order onlyOrder() {
        // Fails unless the test store holds exactly one order.
        assertEquals(1, XStore.orders.size());
        return XStore.orders.values().iterator().next();
    }

    /**
     * Adds each SKU to the test catalogue as a virtual good priced at 0.99 USD.
     */
    static void forSale(String... skus) {
        for (String sku : skus)
            XStore.catalog.add(new VirtualItemsResponse.Item(sku, "virtual_good",
                    new VirtualItemsResponse.Price(new BigDecimal("0.99"), "USD")));
    }

    @Before
    public void setUp() throws Exception {
        // All of this state is static, so it is cleared before each test to keep the tests
        // independent of one another.
        Engine.reset();
        XStore.catalog.clear();
        XStore.orders.clear();
        XInventory.items.clear();
        servers = PrivonorServers.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // This ANDROID_ID is the one the first test expects the login server to record as signed
        // in.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        pay = new PrivoNorPay(activity);
    }

    @After
    public void tearDown() {
        // Pauses the client before the servers close.
        pay.pause();
        servers.close();
    }

    /** The engine's setup: products, then setup, until ready comes. */
    void setup(String... skus) throws InterruptedException {
        for (String sku : skus)
            pay.addProductSku(sku);
        pay.setup(42, LOGIN_ID);
        // Waits for the first ready report other than ready:11. The empty-setup test shows
        // ready:11 can come first, followed by ready:4.
        await(() -> Engine.calls().stream().anyMatch(call -> call.startsWith("ready:") && !call.equals("ready:11")));
    }

    @Test
    public void setupSignsInAndListsTheStoresProducts() throws Exception {
        forSale("coins", "gems", "skin");
        // The client is not available before setup.
        assertFalse(pay.available());
        setup("coins", "gems");
        assertEquals(Arrays.asList("ready:0"), Engine.calls());
        assertEquals(Arrays.asList("device-1"), servers.signedIn);
        assertTrue(pay.available());

        pay.buy("sword");
        // "sword" was never registered, so buy fails with code 4, ITEM_UNAVAILABLE.
        assertEquals(Arrays.asList("ready:0", "failed:sword,4,No sku registered"), Engine.calls());
    }

    @Test
    public void setupWithoutProductsOrWithNoneInTheStoreIsNotReady() throws Exception {
        setup();
        // With no SKUs registered, the engine hears 11 and then 4; the helper waits past ready:11.
        assertEquals(Arrays.asList("ready:11", "ready:4"), Engine.calls());

        Engine.reset();
        // A new client for the second case, made after the engine log was reset.
        pay = new PrivoNorPay(activity);
        forSale("gems");
        setup("coins");
        // Only "gems" is for sale, but the only registered SKU is "coins", which also gives 4.
        assertEquals(Arrays.asList("ready:4"), Engine.calls());
    }

    @Test
    public void setupFailsAfterItsRetriesWhileTheLoginServerIsDown() throws Exception {
        forSale("coins");
        servers.close();
        // With the servers closed, this property names an address on which nothing listens.
        System.setProperty("privonor.server", "http://127.0.0.1:1");
        setup("coins");
        // The sign-in is tried again three times; then the query ends in an internal error.
        assertEquals(Arrays.asList("ready:6"), Engine.calls());
    }

    @Test
    public void pauseDropsTheClientAndResumeConnectsAgainWithoutANewReady() throws Exception {
        forSale("coins");
        setup("coins");
        pay.pause();
        assertFalse(pay.available());
        pay.resume();
        // resume connects again asynchronously, so the test waits for availability.
        await(pay::available);
        // Waits a little longer and drains the looper, so that a late ready report would appear
        // before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready:0"), Engine.calls());
    }

    private static final String RETURN_URL = "app://xpayment.com.brararia.zombieshooter.free?invoice=1";

    @Test
    public void anUnpaidOrderEndsThePurchaseInFailureAndTheNextBuyIsTaken() throws Exception {
        forSale("coins");
        setup("coins");
        pay.buy("coins");
        Intent page = returnFromPaymentPage(Activity.RESULT_OK, RETURN_URL);
        Order order = onlyOrder();
        // The page is opened as a VIEW intent whose access_token parameter is the order's token.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(order.getToken(), page.getData().getQueryParameter("access_token"));
        awaitCalls(2);
        // The order is still NEW, so the purchase fails with code 6 and names the order ID.
        assertEquals("failed:coins,6,The order has not been paid (order_id=" + order.getOrderId() + ")", Engine.calls().get(1));

        pay.buy("coins");
        // A second buy creates a second order, which shows the first flow has ended.
        await(() -> XStore.orders.size() == 2);
    }

    @Test
    public void aSecondBuyWaitsForTheFirstAndACancelledPageFailsIt() throws Exception {
        forSale("coins", "gems");
        setup("coins", "gems");
        pay.buy("coins");
        pay.buy("gems");
        returnFromPaymentPage(Activity.RESULT_CANCELED, null);
        awaitCalls(3);
        // The refused "gems" buy (code 10) is heard before the cancelled "coins" purchase.
        assertEquals(Arrays.asList("ready:0", "failed:gems,10,Purchase flow in progress",
                "failed:coins,6,The payment was cancelled"), Engine.calls());
    }

    @Test
    public void aPaidOrderIsValidatedConsumedAndBought() throws Exception {
        forSale("coins");
        setup("coins");
        pay.buy("coins");
        // The order must exist before it can be changed, and the payment page has not returned
        // yet.
        await(() -> XStore.orders.size() == 1);
        // Test code pays the order, and the store grants the item.
        Order order = onlyOrder();
        // Replaces the order with a DONE copy that has the same ID and token.
        XStore.orders.put(order.getOrderId(), new Order(order.getOrderId(), order.getToken(), PaymentStatus.DONE));
        // One consumable "coins" item in the inventory, for the validation and consumption that
        // follow.
        XInventory.items.add(new InventoryResponse.Item("coins", InventoryResponse.Item.Type.VIRTUAL_GOOD,
                InventoryResponse.Item.VirtualItemType.CONSUMABLE, 1));
        returnFromPaymentPage(Activity.RESULT_OK, RETURN_URL);
        awaitCalls(2);
        // Only the prefix is checked; on failure, the whole call is shown as the message.
        assertTrue(Engine.calls().get(1), Engine.calls().get(1).startsWith("bought:coins,,"));
        // Consumption removed the item from the test inventory.
        assertTrue(XInventory.items.isEmpty());
    }
}
