/*
 * Two callbacks: the setup outcome as a BillingResult, or the service disconnecting.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Hears how BillingClient.startConnection went.
 */
public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
