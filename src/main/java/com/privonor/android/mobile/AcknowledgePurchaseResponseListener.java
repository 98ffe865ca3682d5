/*
 * Package-private callback that receives the billing result of acknowledging a purchase.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
