package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;

import java.util.List;
import java.util.Optional;

/**
 * Holds the billing result and the possibly null purchase list that come with a purchases update.
 */
final class GooglePlayPurchasesUpdatePayload {
    @NonNull
    private final BillingResult billingResult;

    @Nullable
    private final List<com.android.billingclient.api.Purchase> purchases;

    GooglePlayPurchasesUpdatePayload(
        @NonNull final BillingResult billingResult,
        @Nullable final List<com.android.billingclient.api.Purchase> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    @NonNull
    public BillingResult getBillingResult() {
        return billingResult;
    }

    @NonNull
    public Optional<List<com.android.billingclient.api.Purchase>> getPurchases() {
        // A null list becomes Optional.empty(), but a non-null list is returned as present, even
        // if it is empty.
        return Optional.ofNullable(purchases);
    }
}
