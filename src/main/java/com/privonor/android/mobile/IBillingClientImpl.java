package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

/**
 * A base for billing client implementations. It stores the config, context, thread pool and
 * purchase-update listener taken from the constructor arguments, and it declares the billing
 * operations each subclass has to provide.
 */
abstract class IBillingClientImpl {
    @NonNull
    private final ConfigWithoutIntegration config;

    @NonNull
    private final Context context;

    @NonNull
    private final ThreadPool threadPool;

    @NonNull
    private final PurchasesUpdatedListener listener;

    protected IBillingClientImpl(@NonNull final BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        this.config = args.getConfig();
        this.context = args.getContext();
        this.threadPool = args.getThreadPool();
        this.listener = args.getPurchasesUpdatedListener();
    }

    @NonNull
    protected ConfigWithoutIntegration getConfig() {
        return config;
    }

    @NonNull
    protected Context getContext() {
        return context;
    }

    @NonNull
    protected PurchasesUpdatedListener getListener() {
        return listener;
    }

    @AnyThread
    protected void scheduleOnMainThread(@NonNull final Runnable runnable) {
        // Delegates to MainThreadScheduler, so subclasses running on any thread can hand work to
        // the main thread. For example, launchBillingFlow is marked @UiThread.
        MainThreadScheduler.schedule(runnable);
    }

    @AnyThread
    public abstract void acknowledgePurchase(@NonNull final AcknowledgePurchaseParams params,
                                             @NonNull final AcknowledgePurchaseResponseListener listener);

    @AnyThread
    public abstract void consumeAsync(@NonNull final ConsumeParams params,
                                      @NonNull final ConsumeResponseListener listener);

    @AnyThread
    public abstract void endConnection();

    @AnyThread
    public abstract void getAuthenticationToken(@NonNull final IAuthenticationTokenCallback callback);

    @AnyThread
    public abstract void getBillingConfigAsync(@NonNull final GetBillingConfigParams params,
                                               @NonNull final BillingConfigResponseListener listener);

    @AnyThread
    @NonNull
    protected abstract IBillingConnectionState getBillingConnectionState();

    @AnyThread
    @NonNull
    public abstract BillingResult isFeatureSupported(@NonNull @BillingClient.FeatureType final String feature);

    @NonNull
    @UiThread
    public abstract BillingResult launchBillingFlow(@NonNull final Activity activity,
                                                    @NonNull final BillingFlowParams params);

    @AnyThread
    public abstract void queryProductDetailsAsync(@NonNull final QueryProductDetailsParams params,
                                                  @NonNull final ProductDetailsResponseListener listener);

    @AnyThread
    public abstract void queryPurchasesAsync(@NonNull final QueryPurchasesParams params,
                                             @NonNull final PurchasesResponseListener listener);

    @AnyThread
    public abstract void queryPurchaseHistoryAsync(@NonNull final QueryPurchaseHistoryParams params,
                                                   @NonNull final PurchaseHistoryResponseListener listener);

    @AnyThread
    public abstract void startConnection(@NonNull final BillingClientStateListener listener);

    @AnyThread
    public abstract void validateAsync(@NonNull final ValidateParams params, @NonNull final ValidateResponseListener listener);
}
