/*
 * Immutable holder of the config, context, thread pool and purchases listener that a billing
 * client implementation is built from. The type parameter lets one holder carry either a full
 * Config or only a ConfigWithoutIntegration.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * What a billing client implementation is made with.
 */
class BillingClientImplArgsBase<C extends ConfigWithoutIntegration> {
    /**
     * Typed as C so that getConfig returns the caller's config class without a cast.
     */
    @NonNull private final C config;
    @NonNull private final Context context;
    @NonNull private final ThreadPool threadPool;
    @NonNull private final PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientImplArgsBase(@NonNull C config, @NonNull Context context, @NonNull ThreadPool threadPool,
                              @NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull public C getConfig() { return config; }

    @NonNull public Context getContext() { return context; }

    @NonNull public ThreadPool getThreadPool() { return threadPool; }

    @NonNull public PurchasesUpdatedListener getPurchasesUpdatedListener() { return purchasesUpdatedListener; }
}
