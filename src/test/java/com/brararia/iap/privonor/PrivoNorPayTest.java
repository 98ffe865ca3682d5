package com.brararia.iap.privonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.brararia.zombiefree.GameActivity;
import com.privonor.android.inventory.XInventory;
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

import servers.PrivonorServers;

@RunWith(RobolectricTestRunner.class)
public class PrivoNorPayTest {
    static final String LOGIN_ID = "6f1c2a34-5b7d-4e89-a012-3456789abcde";

    PrivonorServers servers;
    GameActivity activity;
    PrivoNorPay pay;

    /** Lets the main looper run until the condition holds, as the device would. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("Timed out; the engine heard " + Engine.calls());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitCalls(int count) throws InterruptedException {
        await(() -> Engine.calls().size() >= count);
    }

    static void forSale(String... skus) {
        for (String sku : skus)
            XStore.catalog.add(new VirtualItemsResponse.Item(sku, "virtual_good",
                    new VirtualItemsResponse.Price(new BigDecimal("0.99"), "USD")));
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        XStore.catalog.clear();
        XStore.orders.clear();
        XInventory.items.clear();
        servers = PrivonorServers.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        pay = new PrivoNorPay(activity);
    }

    @After
    public void tearDown() {
        pay.pause();
        servers.close();
    }

    /** The engine's setup: products, then setup, until ready comes. */
    void setup(String... skus) throws InterruptedException {
        for (String sku : skus)
            pay.addProductSku(sku);
        pay.setup(42, LOGIN_ID);
        await(() -> Engine.calls().stream().anyMatch(call -> call.startsWith("ready:") && !call.equals("ready:11")));
    }

    @Test
    public void setupSignsInAndListsTheStoresProducts() throws Exception {
        forSale("coins", "gems", "skin");
        assertFalse(pay.available());
        setup("coins", "gems");
        assertEquals(Arrays.asList("ready:0"), Engine.calls());
        assertEquals(Arrays.asList("device-1"), servers.signedIn);
        assertTrue(pay.available());

        pay.buy("sword");
        assertEquals(Arrays.asList("ready:0", "failed:sword,4,No sku registered"), Engine.calls());
    }

    @Test
    public void setupWithoutProductsOrWithNoneInTheStoreIsNotReady() throws Exception {
        setup();
        assertEquals(Arrays.asList("ready:11", "ready:4"), Engine.calls());

        Engine.reset();
        pay = new PrivoNorPay(activity);
        forSale("gems");
        setup("coins");
        assertEquals(Arrays.asList("ready:4"), Engine.calls());
    }

    @Test
    public void setupFailsAfterItsRetriesWhileTheLoginServerIsDown() throws Exception {
        forSale("coins");
        servers.close();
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
        await(pay::available);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready:0"), Engine.calls());
    }
}
