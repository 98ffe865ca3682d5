/*
 * Wraps a Play Billing library client so that connecting returns a CompletableFuture and shutting
 * down does not throw. connect starts the connection and returns a future that completes once
 * setup finishes, while a disconnection is reported through a separate callback.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

import java.util.concurrent.CompletableFuture;

final class GooglePlayBillingClient {
    @NonNull
    private final com.android.billingclient.api.BillingClient billingClient;

    public GooglePlayBillingClient(@NonNull final com.android.billingclient.api.BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @NonNull
    public CompletableFuture<GooglePlayBillingResult> connect(@NonNull final CachedTrigger onDisconnected) {
        // A method reference adapts the CachedTrigger to the Runnable overload.
        return connect(onDisconnected::trigger);
    }

    @NonNull
    public com.android.billingclient.api.BillingClient getBillingClient() {
        return this.billingClient;
    }

    public void shutdown() {
        // Any Exception thrown by endConnection is logged and swallowed, so shutdown returns
        // normally.
        try {
            billingClient.endConnection();
        } catch (final Exception ex) {
            Logger.errorD("Caught an exception while shutting down a Google Play billing client", ex);
        }
    }

    @NonNull
    public CompletableFuture<GooglePlayBillingResult> connect(@NonNull final Runnable onDisconnected) {
        final CompletableFuture<GooglePlayBillingResult> future = new CompletableFuture<>();

        // The future completes with whatever result setup reports, failure codes included, so
        // callers must check it. A disconnection only runs onDisconnected and leaves the future as
        // it is, and any setup callback after the first is ignored by complete.
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                onDisconnected.run();
            }

            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                future.complete(GooglePlayBillingResult.of(billingResult));
            }
        });

        return future;
    }
}
