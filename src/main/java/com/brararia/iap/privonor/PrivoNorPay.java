/*
 * Connects an in-app billing client to native code through the native callbacks ready, bought and
 * failed. Product ids are registered first. Then setup builds a config and connects on the UI
 * thread, queries the product details and reports readiness through ready. buy starts the flow for
 * one registered product whose details have arrived, and records it as the single pending sku.
 * onPurchasesUpdated validates each returned purchase token, consumes the token that validation
 * gives back, and reports bought or failed under that pending sku before clearing it. pause drops
 * the client, and resume rebuilds it from the stored config, but only after setup's UI-thread task
 * has run.
 */
package com.brararia.iap.privonor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brararia.sige.CommonActivity;
import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingClientStateListener;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.BillingResult;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.ConsumeResponseListener;
import com.privonor.android.mobile.LogLevel;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProductDetailsResponseListener;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.Purchase;
import com.privonor.android.mobile.PurchasesUpdatedListener;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.ValidateParams;
import com.privonor.android.mobile.ValidateResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivoNorPay implements PurchasesUpdatedListener {
    public PrivoNorPay(CommonActivity activity) {
        m_activity = activity;
    }

    /**
     * Ids are kept in a set, so adding one twice has no effect. They must be added before setup,
     * because getProducts builds the details query from this set and buy rejects any id not in it.
     */
    public void addProductSku(String sku) {
        m_skus.add(sku);
    }

    /**
     * True only after a connection in runSetup has finished setup, and until pause or a service
     * disconnect clears the client again.
     */
    public boolean available() {
        return (m_billingClient != null);
    }

    public void buy(String sku) {

        // The first guard rejects ids that were never registered with addProductSku.
        if (!m_skus.contains(sku)) {
            failed(sku, SkuNotRegistered, "No sku registered");
            return;
        }

        // The second guard rejects a registered id whose details have not yet been stored by
        // storeDetails, for example while the details query is still running.
        final ProductDetails product = m_products.get(sku);
        if (product == null) {
            failed(sku, SkuNotRegistered, "No sku registered");
            return;
        }

        // The third guard allows one purchase at a time: a non-empty pending sku means an earlier
        // flow has not yet reported success or failure.
        if (!TextUtils.isEmpty(getPendingSku())) {
            failed(sku, PurchaseError, "Purchase flow in progress");
            return;
        }

        final BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product)
                                        .build()))
                        .build();

        // The pending sku is set just before launching, so that onPurchasesUpdated and the
        // callbacks nested in it can credit the outcome to this id.
        if (m_billingClient != null) {
            setPendingSku(sku);
            m_billingClient.launchBillingFlow(m_activity, flowParams);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // A failed result or a null list reports the library's code and debug message for the
        // pending sku. Clearing the sku afterwards lets buy accept the next purchase.
        if (!billingResult.isSuccessful() || list == null) {
            failed(getPendingSku(), billingResult.getResponseCode(), billingResult.getDebugMessage());
            cleanPendingSku();
            return;
        }

        if (m_billingClient != null) {
            // Each purchase token is validated, and only a successful consume leads to bought.
            // Every report in this chain uses the single pending sku, not an id read from the
            // purchase itself.
            for (int i = 0; i < list.size(); ++i) {
                final ValidateParams validateParams =
                        ValidateParams.newBuilder()
                                .setPurchaseToken(list.get(i).getPurchaseToken())
                                .build();

                m_billingClient.validateAsync(validateParams, new ValidateResponseListener() {
                    @Override
                    public void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String s) {
                        // Validation succeeded with a non-empty string, and that string is the
                        // token handed to consumeAsync. The pending sku stays set until the
                        // consume callback clears it.
                        if (billingResult.isSuccessful() && !TextUtils.isEmpty(s)) {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(s).build();
                            m_billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult billingResult, String token) {
                                    // A success with a token reports bought with an empty info
                                    // string. An empty token reports PurchaseError whatever the
                                    // result. Any other result passes the library's code and
                                    // message on. The pending sku is cleared after every outcome.
                                    if (billingResult.isSuccessful() && !TextUtils.isEmpty(token)) {
                                        bought(getPendingSku(), "", token);
                                    } else if (TextUtils.isEmpty(token)) {
                                        failed(getPendingSku(), PurchaseError, "Consume failed");
                                    } else {
                                        failed(getPendingSku(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                                    }

                                    cleanPendingSku();
                                }
                            });
                         } else if (TextUtils.isEmpty(s)) {
                            // An empty validation string is reported as PurchaseError even when
                            // the result itself was successful.
                            failed(getPendingSku(), PurchaseError, "Validation failed");
                            cleanPendingSku();
                         } else {
                            failed(getPendingSku(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                            cleanPendingSku();
                         }
                    }
                });
            }
         }
    }

    /**
     * After this, available is false and buy stops at the client check until resume reconnects.
     */
    public void pause() {
        if (m_billingClient != null) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    /**
     * Before setup's UI-thread task has run, m_nativeSetupDone is false and resume does nothing.
     * This keeps runSetup from building a client before m_config exists.
     */
    public void resume() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!m_nativeSetupDone) {
                    return;
                }
                runSetup();
            }
        });
    }

    public void setup(int projectID, String loginID) {

        // With no registered ids, the native side is told ErrorNoProducts at once; setup then goes
        // on to build the config and connect.
        if (m_skus.isEmpty()) {
            ready(ErrorNoProducts);
        }

        ConfigWithoutIntegration.Common common = ConfigWithoutIntegration.Common.getDefault()
                .withDeferredAuthenticationEnabled(true)
                .withDebugEnabled(false)
                .withLogLevel(LogLevel.INFO);

        // The project id and login id are each parsed, and the right side of each parse result
        // builds an automatic JWT authentication for the integration.
        Config.Integration.Privonor privonor = Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                ProjectId.parse(projectID).getRight(), LoginUuid.parse(loginID).getRight())
        );

        ConfigWithoutIntegration.Payments payments = ConfigWithoutIntegration.Payments.getDefault();
        ConfigWithoutIntegration.Analytics analytics = ConfigWithoutIntegration.Analytics.getDefault();

        // The config is stored so that resume can build a new client with the same settings after
        // pause.
        m_config = new Config(common, privonor,payments,analytics);

        // runSetup runs before the flag is set, both in one UI-thread task. So a resume queued
        // after this task finds the flag true and reconnects.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runSetup();
                m_nativeSetupDone = true;
            }
        });
    }

    private synchronized void cleanPendingSku() {
        m_pendingSku = "";
    }

    /**
     * Post-increment: the first call returns 10000, the next 10001.
     */
    private int getPayID() {
        return m_payID++;
    }

    private synchronized String getPendingSku() {
        return m_pendingSku;
    }

    /**
     * Each registered id becomes one product entry of type "inapp". The set's iteration order
     * decides the order of entries.
     */
    private List<QueryProductDetailsParams.Product> getProducts() {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : m_skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType("inapp")
                    .build());
        }
        return products;
    }

    /**
     * A fresh client is built with this object as the purchase listener. It is published to
     * m_billingClient only when setup finishes, and a disconnect clears it again.
     */
    private void runSetup() {
        final BillingClient billingClient = BillingClient.newBuilder(m_activity)
                .setConfig(m_config)
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingServiceDisconnected() {
                LOG.debug("Disconnected");
                m_billingClient = null;
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                m_billingClient = billingClient;

                final QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(getProducts())
                                .build();

                if (m_billingClient == null) {
                    LOG.error("logic error. Client is null");
                    return;
                }

                // On a reconnect, the details stored by an earlier query are reused instead of
                // queried again. ready(Success) fires only if it has not fired before, so a resume
                // after pause does not report readiness a second time.
                if (!m_products.isEmpty()) {
                    if (!m_readyCalled) {
                        ready(Success);
                        m_readyCalled = true;
                    }
                    return;
                }

                // On the first connection the details are queried. An empty or missing list
                // reports PurchaseError, and a failed query reports the library's response code.
                // Only a successful, non-empty answer stores the details and marks ready as
                // called.
                m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
                        if (billingResult.isSuccessful()) {
                            if (list == null || list.isEmpty()) {
                                ready(PurchaseError);
                                return;
                            }

                            storeDetails(list);
                            ready(Success);
                            m_readyCalled = true;
                            return;
                        }

                        LOG.error("Init error: {} ({})", billingResult.getDebugMessage(), billingResult.getResponseCode());
                        ready(billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    private synchronized void setPendingSku(String sku) {
        m_pendingSku = sku;
    }

    /**
     * Only details whose id was registered are kept, keyed by product id. A later entry with the
     * same id replaces the earlier one.
     */
    private void storeDetails(List<ProductDetails> products) {
        for (ProductDetails detail : products) {
            if (m_skus.contains(detail.getProductId())) {
                m_products.put(detail.getProductId(), detail);
            } else {
                LOG.debug("Skip unknown product '{}'", detail.getProductId());
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(PrivoNorPay.class);

    @Nullable
    private BillingClient m_billingClient = null;
    private final CommonActivity m_activity;
    private boolean m_nativeSetupDone = false;
    @Nullable
    private Config m_config = null;

    private int m_payID = 10000;
    /**
     * An empty string means no purchase is in progress; buy tests this with TextUtils.isEmpty.
     * Access goes through the synchronized getters and setters.
     */
    private String m_pendingSku = "";
    /**
     * Set only after ready(Success), so a later reconnect can skip the report.
     */
    private boolean m_readyCalled = false;

    private final Set<String> m_skus = new HashSet<>();
    /**
     * Filled only by storeDetails. Once it is non-empty, runSetup skips the details query.
     */
    private final Map<String, ProductDetails> m_products = new HashMap<>();

    /**
     * Result codes passed to the native callbacks. Success is 0, and the others travel as the code
     * argument of ready or failed.
     */
    private static final int PurchaseCancelled = 1;
    private static final int SkuNotRegistered = 4;
    private static final int PurchaseError = 10;
    private static final int ErrorNoProducts = 11;
    private static final int Success = 0;
    private static final int RC_PAY_UI = 10000;

    /**
     * Implemented in native code through JNI. ready reports the setup outcome, while bought and
     * failed report each purchase attempt.
     */
    public static native void ready(int code);
    public static native void bought(String sku, String info, String token);
    public static native void failed(String name, int code, String msg);

}
