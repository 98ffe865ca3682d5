/*
 * Drives a BillingClient against local PrivonorServers through one connection: its state goes from
 * DISCONNECTED to CONNECTING, then to ready once setup succeeds, and to CLOSED after
 * endConnection. While connected, it checks the answers about features, the in-app purchases built
 * from the stub inventory, and an authentication token whose JWT subject is the device's
 * ANDROID_ID. Each asynchronous answer is gathered into a collection that await polls until it
 * fills.
 */
package com.privonor.android.mobile;

import static com.brararia.iap.privonor.PrivoNorPayTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.response.InventoryResponse.Item;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import servers.PrivonorServers;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    @Test
    public void theClientsStateFeaturesPurchasesAndTokenFollowItsConnection() throws Exception {
        // The inventory list is static, so items left by other tests are removed before these
        // three are granted.
        XInventory.items.clear();
        XInventory.items.add(new Item("coins", Item.Type.VIRTUAL_GOOD, Item.VirtualItemType.CONSUMABLE, 2));
        XInventory.items.add(new Item("gold", Item.Type.VIRTUAL_CURRENCY, Item.VirtualItemType.CONSUMABLE, 100));
        // The set expected below leaves out this time-limited item, while both consumables count,
        // whether good or currency.
        XInventory.items.add(new Item("boost", Item.Type.VIRTUAL_GOOD, Item.VirtualItemType.TIME_LIMITED_ITEM, 1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "device-7" is later expected as the token's subject and as the single sign-in the
        // servers record.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        try (PrivonorServers servers = PrivonorServers.start()) {
            // Each parse result is unwrapped with getRight, which the test expects to hold the
            // parsed value.
            Config config = new Config(ConfigWithoutIntegration.Common.getDefault(),
                    Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                            ProjectId.parse(42).getRight(), LoginUuid.parse("6f1c2a34-5b7d-4e89-a012-3456789abcde").getRight())),
                    ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault());
            // The purchases listener does nothing; purchases here are read through
            // queryPurchasesAsync instead.
            BillingClient client = BillingClient.newBuilder(activity).setConfig(config).setListener((result, purchases) -> {}).build();
            assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.getConnectionState());

            List<BillingResult> setup = new ArrayList<>();
            // The connect task takes its implementation's lock, so holding it keeps the client connecting.
            Field impl = BillingClient.class.getDeclaredField("impl");
            impl.setAccessible(true);
            // While this thread holds the monitor, setup cannot finish, so the CONNECTING state
            // and the false isReady are checked without a race; leaving the block lets setup
            // proceed.
            synchronized (impl.get(client)) {
                client.startConnection(new BillingClientStateListener() {
                    public void onBillingServiceDisconnected() {
                    }

                    public void onBillingSetupFinished(BillingResult billingResult) {
                        setup.add(billingResult);
                    }
                });
                assertEquals(BillingClient.ConnectionState.CONNECTING, client.getConnectionState());
                assertFalse(client.isReady());
            }
            // Setup finishes on another thread, so the test waits until the listener has recorded
            // its result.
            await(() -> !setup.isEmpty());
            assertTrue(setup.get(0).isSuccessful());
            assertTrue(client.isReady());

            // Only product details are supported: subscriptions, a known feature, are answered
            // FEATURE_NOT_SUPPORTED, while an unknown name such as "teleport" gives
            // DEVELOPER_ERROR.
            assertTrue(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).isSuccessful());
            assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                    client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
            assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, client.isFeatureSupported("teleport").getResponseCode());

            Set<String> owned = new HashSet<>();
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (result, purchases) -> {
                for (Purchase purchase : purchases)
                    owned.add(DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRight().getSku());
            });
            await(() -> !owned.isEmpty());
            assertEquals(Set.of("coins", "gold"), owned);

            List<AuthToken> tokens = new ArrayList<>();
            client.getAuthenticationToken((result, token) -> tokens.add(token));
            await(() -> !tokens.isEmpty());
            // A JWT is header.payload.signature; the middle part is base64url-encoded JSON holding
            // the subject claim "sub".
            String payload = tokens.get(0).getToken().split("\\.")[1];
            assertEquals("device-7", new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).get("sub"));
            // Exactly one sign-in is recorded for the whole run, covering the connection and the
            // token request together.
            assertEquals(List.of("device-7"), servers.signedIn);
            // The bearer token never reaches the log.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(tokens.get(0).getToken())));

            client.endConnection();
            // Ending the connection gives CLOSED, not DISCONNECTED.
            assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
            assertFalse(client.isReady());
        }
    }
}
