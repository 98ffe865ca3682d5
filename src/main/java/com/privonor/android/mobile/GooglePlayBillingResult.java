/*
 * Wraps a Play Billing result and sorts its response code against two fixed lists, one counted as
 * recoverable and one as successful. A code found in neither list is neither recoverable nor
 * successful.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

import java.util.List;

final class GooglePlayBillingResult {
    // Google Play response codes SERVICE_DISCONNECTED and NETWORK_ERROR
    @NonNull
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES = ListOfTwo.listOf(-1, 12);
    // Google Play response code OK
    @NonNull
    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = ListOfOne.listOf(0);

    @NonNull
    private final BillingResult billingResult;

    public GooglePlayBillingResult(@NonNull final BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    @AnyThread
    private boolean isAnyOf(@NonNull final List<Integer> billingResponseCodes) {
        // Each boxed list entry is unboxed for the == comparison, so codes are compared by value
        // and not by identity. An empty list would always give false.
        return billingResponseCodes.stream().anyMatch(billingResponseCode -> billingResponseCode == billingResult.getResponseCode());
    }

    @AnyThread
    @NonNull
    public static GooglePlayBillingResult of(@NonNull final BillingResult billingResult) {
        return new GooglePlayBillingResult(billingResult);
    }

    @NonNull
    public BillingResult getBillingResult() {
        return billingResult;
    }

    @AnyThread
    public boolean isRecoverable() {
        return isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    @AnyThread
    public boolean isSuccessful() {
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }
}
