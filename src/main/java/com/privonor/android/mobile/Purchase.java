package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A bought product. Its purchase token carries the SKU and the store order that paid for it,
 * which validation and consumption read back.
 */
@AnyThread
public final class Purchase {
    @NonNull private final String orderId;
    @NonNull private final String purchaseToken;

    private Purchase(@NonNull String orderId, @NonNull String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * A null purchase token is made from the SKU and the store order ID.
     */
    @NonNull
    static Either<BillingResult, Purchase> createForPrivonor(@NonNull NonEmptyString sku, @Nullable String purchaseToken,
                                                             @Nullable String originalOrderId, @NonNull String orderId) {
        final Either<Error, String> token = purchaseToken != null ? Either.right(purchaseToken)
                : DecodedPurchaseToken.forPrivonor(sku, originalOrderId).deflate();
        return token.mapBoth(Error::toBillingResult, t -> new Purchase(orderId, t));
    }

    /**
     * A purchase paid through store order orderId (or the given original order), under a purchase
     * order ID of its own.
     */
    @NonNull
    static Either<BillingResult, Purchase> createFromPrivonorPaymentStatus(@NonNull NonEmptyString sku, @NonNull String purchaseOrderId,
                                                                          @NonNull String orderId, @Nullable String originalOrderId) {
        return createForPrivonor(sku, null, originalOrderId != null ? originalOrderId : orderId, purchaseOrderId);
    }

    @NonNull public String getOrderId() { return orderId; }

    @NonNull public String getPurchaseToken() { return purchaseToken; }
}
