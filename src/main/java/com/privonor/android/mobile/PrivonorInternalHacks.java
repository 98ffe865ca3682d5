package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reads what the payment page gave back.
 */
final class PrivonorInternalHacks {
    private PrivonorInternalHacks() {
    }

    /**
     * Right with the return URL when the payment page came back through the response URL (scheme,
     * and host unless null); Left (code 1) when it was cancelled, Left (code 6) for any other
     * return.
     */
    @AnyThread
    @NonNull
    static Either<BillingResult, Uri> resolvePayment(int requestCode, int resultCode, @Nullable Intent data,
                                                     @NonNull String responseUrlScheme, @Nullable String responseUrlHost) {
        if (resultCode == Activity.RESULT_CANCELED)
            return Either.left(BillingResult.create(1, "The payment was cancelled"));
        final Uri uri = data != null ? data.getData() : null;
        if (resultCode == Activity.RESULT_OK && uri != null && responseUrlScheme.equals(uri.getScheme())
                && (responseUrlHost == null || responseUrlHost.equals(uri.getHost())))
            return Either.right(uri);
        return Either.left(BillingResult.create(6, "The payment page returned an error (request=" + requestCode
                + " result=" + resultCode + " url=" + uri + ")"));
    }
}
