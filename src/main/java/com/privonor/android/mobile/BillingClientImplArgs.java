/*
 * Ties the argument holder to the full Config, so BillingClientFactory can read the integration
 * from getConfig.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The builder's arguments, with the whole config, integration included.
 */
final class BillingClientImplArgs extends BillingClientImplArgsBase<Config> {
    BillingClientImplArgs(@NonNull Config config, @NonNull Context context, @NonNull ThreadPool threadPool,
                          @NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
        // Holds no fields of its own; all four values live in the base.
        super(config, context, threadPool, purchasesUpdatedListener);
    }
}
