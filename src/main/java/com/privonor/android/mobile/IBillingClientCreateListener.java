/*
 * Receives the outcome of an asynchronous client build: either a failed result or the built
 * client.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Hears whether BillingClient.Builder.buildAsync made a client.
 */
public interface IBillingClientCreateListener {
    void onBillingClientCreateFailed(@NonNull BillingResult billingResult);

    void onBillingClientCreated(@NonNull BillingClient billingClient);
}
