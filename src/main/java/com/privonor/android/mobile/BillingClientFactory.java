package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * Makes the billing client implementation for the config's integration. It needs no thread of its
 * own, so the future is complete on return (BillingClient.build() waits for it on the UI thread).
 */
final class BillingClientFactory {
    private BillingClientFactory() {
    }

    @AnyThread
    @NonNull
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(@NonNull BillingClientImplArgs args) {
        final Config config = args.getConfig();
        return FutureUtils.completedAsRight(new BillingClientImplPrivonor(config.getIntegration(),
                new BillingClientImplArgsBase<>(config, args.getContext(), args.getThreadPool(), args.getPurchasesUpdatedListener())));
    }
}
