package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    /**
     * Throws IllegalArgumentException for an order without an access token or an empty SKU.
     */
    public OrderInfo(@NonNull Order order, @NonNull String sku) {
        this(order.getOrderId(),
                new AccessToken(NonEmptyString.of(order.getToken())
                        .orElseThrow(() -> new IllegalArgumentException("The order has no access token")).getString()),
                NonEmptyString.of(sku).orElseThrow(() -> new IllegalArgumentException("The SKU is empty")));
    }

    /**
     * The order's payment page, opened in a browser or, as activity says, in Custom Tabs.
     */
    @NonNull
    public Intent buildPaymentUi(@NonNull Context context, @Nullable ConfigWithoutIntegration.Payments.Activity activity,
                                 boolean sandbox) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + (sandbox ? "sandbox-" : "") + "secure.privonor.com/paystation2/").buildUpon()
                        .appendQueryParameter("access_token", accessToken.getToken()).build())
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
        if (activity != null && activity.isCustomTabs()) {
            final Bundle session = new Bundle();
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(session);
        }
        return intent;
    }

    /**
     * Paid with a saved payment method's token, this order is the transaction; without one there
     * is none.
     */
    @Nullable
    public String buildTransactionIdFromBackgroundPaymentToken(@Nullable String backgroundPaymentToken) {
        return backgroundPaymentToken == null ? null : String.valueOf(orderId);
    }
}
