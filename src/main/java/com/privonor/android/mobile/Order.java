package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * A store order: its ID, the access token of its payment page, and its payment status.
 */
public final class Order {
    private final int orderId;
    @NonNull private final String token;
    @NonNull private final PaymentStatus status;

    public Order(int orderId, @NonNull String token, @NonNull PaymentStatus status) {
        this.orderId = orderId;
        this.token = token;
        this.status = status;
    }

    public int getOrderId() { return orderId; }

    @NonNull public String getToken() { return token; }

    @NonNull public PaymentStatus getStatus() { return status; }
}
