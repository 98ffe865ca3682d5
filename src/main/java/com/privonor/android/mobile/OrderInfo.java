package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.payments.data.AccessToken;

final class OrderInfo {
    public final int orderId;

    @NonNull
    public final AccessToken accessToken;

    @NonNull
    public final NonEmptyString sku;

    /**
     * Takes the fields as given. The SKU's type itself rules out empty text.
     */
    public OrderInfo(int orderId, @NonNull AccessToken accessToken, @NonNull NonEmptyString sku) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.sku = sku;
    }
}
