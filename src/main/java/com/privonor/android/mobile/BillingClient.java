package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Client for the Privonor Billing API.
 * <p>
 * A client reference can be acquired via {@code Builder.build}.
 */
public class BillingClient {
    /**
     * Timeout for the async processes in the builder.
     */
    private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30f;

    /**
     * The default value of {@code pendingPurchasesEnabled} in the {@code Builder}.
     */
    private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;

    /**
     * The default value of {@code externalPurchasingEnabled} in the {@code Builder}.
     */
    private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;

    //////////////////////////////////////////////////////////////////
    //                  PUBLIC INNER CLASSES & TYPES
    //////////////////////////////////////////////////////////////////

    /**
     * Supported connection states.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ConnectionState {
        /**
         * The connection is either not yet established, or the connection was killed via
         * {@code BillingClient.endConnection()}.
         */
        int DISCONNECTED = 0;
        /**
         * A connection establishing process through {@code BillingClient.startConnection()}
         * is ongoing.
         */
        int CONNECTING = 1;
        /**
         * The connection is established and is ready to process calls to various APIs.
         */
        int CONNECTED = 2;
        /**
         * The connection has been closed.
         */
        int CLOSED = 3;
    }

    /**
     * Supported feature types.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FeatureType {
        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * in-app messaging support check.
         */
        String IN_APP_MESSAGING = "bbb";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * subscriptions support check.
         */
        String SUBSCRIPTIONS = "subscriptions";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * subscriptions upgrade/downgrade support check.
         */
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * price change support check.
         */
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for checking
         * alternative billing only support.
         */
        String ALTERNATIVE_BILLING_ONLY = "jjj";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * querying the billing configuration.
         */
        String BILLING_CONFIG = "ggg";

        /**
         * Feature type to be used with {@code BillingClient.isFeatureSupported()} for
         * querying product details.
         */
        String PRODUCT_DETAILS = "fff";
    }

    /**
     * Possible response codes returned by the Privonor Billing API.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BillingResponseCode {
        /**
         * Error code meaning the app is not connected to the Privonor Billing service.
         *
         * @see BillingClient#isReady()
         * @see BillingClient#startConnection(BillingClientStateListener)
         * @see BillingClient#endConnection()
         */
        int SERVICE_DISCONNECTED = -1;

        /**
         * Success code, meaning the service established a connection, the API call succeeded or
         * the user provided payment details successfully.
         */
        int OK = 0;

        /**
         * User pressed back or canceled a dialog.
         */
        int USER_CANCELED = 1;

        /**
         * Error code indicating the service that is being called does not exist.
         */
        int SERVICE_UNAVAILABLE = 2;

        /**
         * Error code indicating the application cannot connect to the Privonor
         * Billing service configured.
         */
        int BILLING_UNAVAILABLE = 3;

        /**
         * The requested item is unavailable for purchase.
         */
        int ITEM_UNAVAILABLE = 4;

        /**
         * The library is used incorrectly.
         */
        int DEVELOPER_ERROR = 5;

        /**
         * A fatal error not part of the Privonor Billing library's programming.
         */
        int ERROR = 6;

        /**
         * An attempt was made to buy an item that is already owned.
         */
        int ITEM_ALREADY_OWNED = 7;

        /**
         * When applying for an endpoint that requires the customer to already own this item,
         * it does not.
         */
        int ITEM_NOT_OWNED = 8;

        /**
         * Error code indicating that there is a problem with a user's internet connection.
         */
        int NETWORK_ERROR = 12;

        /**
         * The feature queried through {@code BillingClient.isFeatureSupported()} is not supported
         * by the Billing API.
         *
         * @see BillingClient#isFeatureSupported(String)
         */
        int FEATURE_NOT_SUPPORTED = -2;
    }

    /**
     * Product types that this Privonor Billing library recognizes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE_USE)
    public @interface ProductType {
        /** ONE_TIME_PURCHASE / "inapp" */
        String INAPP = "inapp";
        /** SUBSCRIPTION / "subs" */
        String SUBS = "subs";
        /** Google Play Pass subscription */
        String PLAY_PASS_SUBS = "play_pass_subs";
    }

    //////////////////////////////////////////////////////////////////
    //                      INSTANCE FIELDS
    //////////////////////////////////////////////////////////////////

    @NonNull private final IBillingClientImpl impl;

    //////////////////////////////////////////////////////////////////
    //                      BUILDER CLASS
    //////////////////////////////////////////////////////////////////

    /**
     * Builder to configure and create a {@code BillingClient} instance.
     */
    @AnyThread
    public static final class Builder {
        /**
         * Null is accepted here and only reported later by buildAsync as a DEVELOPER_ERROR, so
         * newBuilder itself never fails.
         */
        @Nullable private final Context context;
        @Nullable private Config config;
        /**
         * The purchase-updates listener. It is separate from the creation listener passed to
         * buildAsync, which shadows this name there.
         */
        @Nullable private PurchasesUpdatedListener listener;
        /**
         * Both flags start at their defaults, and the builder only ever sets them to true.
         */
        private boolean pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
        private boolean externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;

        /**
         * Constructs a new instance of {@code Builder}.
         *
         * @param context Application context.
         */
        private Builder(@Nullable final Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setConfig(@Nullable final Config config) {
            this.config = config;
            return this;
        }

        /**
         * Sets the to-be-processed config in the builder.
         *
         * @param config Config to be processed.
         * @return the {@code Builder} instance, for further configurations.
         */
        @Deprecated(forRemoval = true)
        @NonNull
        Builder setCustomConfig(@Nullable final Config config) {
            // Same effect as setConfig.
            return setConfig(config);
        }

        @NonNull
        public Builder setListener(@Nullable final PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Enable the pending purchases feature.
         *
         * @return the {@code Builder} instance. Cannot be null.
         */
        @NonNull
        Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * Enable usage of external purchasing / alternative billing.
         *
         * @return the {@code Builder} instance. Cannot be null.
         */
        @NonNull
        Builder enableExternalPurchasing() {
            externalPurchasingEnabled = true;
            return this;
        }

        /**
         * Asynchronously constructs the {@link BillingClient} instance.
         *
         * @param listener The listener to be notified when the {@code BillingClient} instance
         *                 is ready or its creation has failed.
         */
        public void buildAsync(@NonNull final IBillingClientCreateListener listener) {
            // Each check reports through the creation listener on the calling thread and returns.
            // At most one failure is reported per call, and no thread pool is created for invalid
            // input.
            if (this.context == null) {
                listener.onBillingClientCreateFailed(
                        BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid Context is required.")
                );
                return;
            }

            if (!pendingPurchasesEnabled) {
                listener.onBillingClientCreateFailed(
                        BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                                "Pending purchases for one-time products must be enabled."
                        )
                );
                return;
            }

            if (!externalPurchasingEnabled) {
                listener.onBillingClientCreateFailed(
                        BillingResult.create(BillingResponseCode.DEVELOPER_ERROR,
                                "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."
                        )
                );
                return;
            }

            // this.listener is the purchase-updates listener from setListener; the bare listener
            // is the creation callback.
            if (this.listener == null) {
                listener.onBillingClientCreateFailed(
                        BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid listener for purchase updates is required.")
                );
                return;
            }

            if (config == null) {
                listener.onBillingClientCreateFailed(
                        BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid configuration is required.")
                );
                return;
            }

            // A new pool per build. It is handed to the client implementation and also runs the
            // creation callback.
            final var threadPool = new ThreadPool();
            // The factory outcome is delivered on the pool's executor, never on the calling
            // thread. A left result goes to onBillingClientCreateFailed, and a right result is
            // wrapped in a new BillingClient.
            FutureUtils.ifCompleted(
                    BillingClientFactory.create(new BillingClientImplArgs(
                            config,
                            context,
                            threadPool,
                            this.listener
                    )),
                    result -> result.voidFold(
                            listener::onBillingClientCreateFailed,
                            impl -> listener.onBillingClientCreated(new BillingClient(impl))
                    ),
                    threadPool.getExecutorService()
            );
        }

        /**
         * Synchronously constructs the {@link BillingClient} instance, waiting for
         * {@link #buildAsync(IBillingClientCreateListener)} to finish.
         *
         * @return Billing client that has just been created.
         * @throws IllegalArgumentException If creation of the {@code BillingClient} instance
         *                                  fails.
         * @see #buildAsync(IBillingClientCreateListener)
         */
        @NonNull
        public BillingClient build() throws IllegalArgumentException {
            // Bridges the listener to a blocking call. Validation failures complete this future
            // before buildAsync returns, so get() then returns at once.
            final var resultFuture = new CompletableFuture<Either<BillingResult, BillingClient>>();

            buildAsync(new IBillingClientCreateListener() {
                @Override
                public void onBillingClientCreateFailed(@NonNull final BillingResult billingResult) {
                    FutureUtils.completeAsLeft(resultFuture, billingResult);
                }

                @Override
                public void onBillingClientCreated(@NonNull final BillingClient billingClient) {
                    FutureUtils.completeAsRight(resultFuture, billingClient);
                }
            });

            try {
                // 30f seconds × 1000 = 30000 ms, cast to long. The calling thread blocks for up to
                // that long.
                final var result = resultFuture.get((long) (ASYNC_BUILD_TIMEOUT_IN_SECS * 1000), TimeUnit.MILLISECONDS);
                if (result.isLeft()) {
                    // Every creation failure, validation errors included, surfaces as
                    // IllegalArgumentException carrying the result's debug message.
                    throw new IllegalArgumentException(result.getLeft().getDebugMessage());
                }
                return result.getRight();
            } catch (final TimeoutException e) {
                // A timeout is reported as IllegalArgumentException, not as TimeoutException.
                throw new IllegalArgumentException("Billing client creation has been going on for too long.");
            } catch (final @NonNull ExecutionException | InterruptedException e) {
                // Interruption and exceptions raised inside the future are logged here and
                // rethrown as one generic IllegalArgumentException with no cause attached.
                Logger.errorD("An exception has occurred, while building a billing client", e);
                throw new IllegalArgumentException("Billing client creation has encountered an internal unrecoverable error.");
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    //                      PUBLIC STATIC METHODS
    //////////////////////////////////////////////////////////////////

    /**
     * Returns a new instance of {@link BillingClient.Builder} to build a {@link BillingClient}
     * instance step-by-step.
     *
     * @param context Application context to work with.
     * @return Billing client builder instance.
     */
    @AnyThread
    @NonNull
    public static Builder newBuilder(@Nullable final Context context) {
        // The Builder constructor is private, so this is the only way to get one.
        return new Builder(context);
    }

    //////////////////////////////////////////////////////////////////
    //                      PUBLIC METHODS
    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////
    //      START CONNECTION METHODS
    //////////////////////////////////////

    /**
     * Starts up this billing client by establishing a connection to the Privonor Store service.
     *
     * @param listener The listener to call when setup is done.
     */
    @AnyThread
    public void startConnection(@NonNull final BillingClientStateListener listener) {
        // The outcome arrives through the listener, not as a return value.
        impl.startConnection(listener);
    }

    //////////////////////////////////////
    //       END CONNECTION METHODS
    //////////////////////////////////////

    /**
     * Closes the connection and releases all held resources.
     * <p>Call this once you have completed using that {@code BillingClient} reference.</p>
     */
    @AnyThread
    public void endConnection() {
        impl.endConnection();
    }

    /**
     * The token or error is delivered to the callback; this method returns nothing.
     */
    @AnyThread
    public void getAuthenticationToken(@NonNull final IAuthenticationTokenCallback callback) {
        impl.getAuthenticationToken(callback);
    }

    /**
     * Checks if the {@code BillingClient} is ready for use.
     *
     * @return {@code true} if the client is ready to process requests.
     */
    @AnyThread
    public boolean isReady() {
        // CONNECTING and CLOSED both count as not ready.
        return getConnectionState() == ConnectionState.CONNECTED;
    }

    /**
     * Checks the current connection state of this client.
     * <p>This can be used to determine if API calls can be processed.</p>
     *
     * @return Connection state of this client.
     */
    @ConnectionState
    @AnyThread
    public int getConnectionState() {
        // The checks run in order and the first true one wins. A state matching none of the three
        // is reported as CLOSED.
        final var state = impl.getBillingConnectionState();

        if (state.isDisconnected()) {
            return ConnectionState.DISCONNECTED;
        } else if (state.isConnecting()) {
            return ConnectionState.CONNECTING;
        } else if (state.isConnected()) {
            return ConnectionState.CONNECTED;
        } else {
            return ConnectionState.CLOSED;
        }
    }

    /**
     * Checks if the specified feature or capability is supported by the Billing Library.
     *
     * @param feature The feature to check. One of the values in {@link FeatureType}.
     * @return {@link BillingResult} result for whether or not the feature is supported.
     */
    @AnyThread
    @NonNull
    public BillingResult isFeatureSupported(@FeatureType @NonNull final String feature) {
        // Pass one of the FeatureType constants. The annotation is not checked at runtime, so any
        // other string is passed to the implementation unchanged.
        return impl.isFeatureSupported(feature);
    }

    /**
     * Initiates the billing flow, where the user can carry out the purchase.
     * <p>
     * Purchase updates are delivered to the {@link PurchasesUpdatedListener}.
     *
     * @param activity The activity instance to which the purchase UI flow is associated.
     * @param params   The parameters of the billing flow.
     * @return {@link BillingResult} result for whether or not the billing flow has
     * launched successfully.
     */
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull final Activity activity, @NonNull final BillingFlowParams params) {
        // Must be called on the UI thread. Purchase results arrive later through the
        // PurchasesUpdatedListener given to the builder, not in the returned BillingResult.
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Performs a validation of a purchase.
     *
     * @param params   A validation request.
     * @param callback The callback to let you know whether your purchase is legit.
     */
    @AnyThread
    public void validateAsync(@NonNull final ValidateParams params, @NonNull final ValidateResponseListener callback) {
        impl.validateAsync(params, callback);
    }

    /**
     * Fetches product details for the Privonor store.
     *
     * @param params                 A list of store item SKUs and types and other parameter fields.
     * @param productDetailsListener The callback to return fetched details to.
     */
    @AnyThread
    public void queryProductDetailsAsync(@NonNull final QueryProductDetailsParams params, @NonNull final ProductDetailsResponseListener productDetailsListener) {
        impl.queryProductDetailsAsync(params, productDetailsListener);
    }

    /**
     * Fetches a billing configuration.
     *
     * @param params                Parameters specifying subtype of billing config.
     * @param billingConfigListener Listener that receives the config fetch response.
     */
    @AnyThread
    void getBillingConfigAsync(@NonNull final GetBillingConfigParams params, @NonNull final BillingConfigResponseListener billingConfigListener) {
        // Package-private, so only code in this package can call it; the config arrives through
        // the listener.
        impl.getBillingConfigAsync(params, billingConfigListener);
    }

    /**
     * Queries purchases made by the user for a given type.
     *
     * @param params            Parameters for querying a user's purchases.
     * @param callbackRecipient To be triggered upon receiving a purchases response or when the billing library encounters errors.
     */
    @AnyThread
    public void queryPurchasesAsync(@NonNull final QueryPurchasesParams params, @NonNull final PurchasesResponseListener callbackRecipient) {
        impl.queryPurchasesAsync(params, callbackRecipient);
    }

    /**
     * Queries purchase history for the user for the given type.
     *
     * @param params            Parameters for querying a user's purchase history.
     * @param callbackRecipient To be triggered upon receiving purchase history response or when the billing library encounters errors.
     */
    @AnyThread
    void queryPurchaseHistoryAsync(@NonNull final QueryPurchaseHistoryParams params, @NonNull final PurchaseHistoryResponseListener callbackRecipient) {
        // Package-private, so only code in this package can call it; results arrive through the
        // listener.
        impl.queryPurchaseHistoryAsync(params, callbackRecipient);
    }

    /**
     * Package-private, unlike consumeAsync. The outcome goes to the listener.
     */
    @AnyThread
    void acknowledgePurchase(
            @NonNull final AcknowledgePurchaseParams params,
            @NonNull final AcknowledgePurchaseResponseListener listener
    ) {
        impl.acknowledgePurchase(params, listener);
    }

    /**
     * The outcome goes to the listener; nothing is returned.
     */
    @AnyThread
    public void consumeAsync(
            @NonNull final ConsumeParams params,
            @NonNull final ConsumeResponseListener listener
    ) {
        impl.consumeAsync(params, listener);
    }

    //////////////////////////////////////
    //           PRIVATE METHODS
    //////////////////////////////////////

    /**
     * Creates a {@code BillingClient} instance.
     * <p>
     * This assumes that everything has been checked.
     * <p>
     * This is to be used by {@link Builder#buildAsync(IBillingClientCreateListener)}.
     *
     * @param impl Billing client implementation details to use.
     */
    @AnyThread
    private BillingClient(@NonNull final IBillingClientImpl impl) {
        // Only buildAsync creates instances, after its checks pass and the factory returns an
        // implementation.
        this.impl = impl;
    }
}
