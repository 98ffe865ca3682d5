package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears a validation: the valid purchase's token, or null with a failed result.
 */
public interface ValidateResponseListener {
    void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
