/*
 * Immutable parameters carrying the purchase token to validate; the only route for callers outside
 * the package is newBuilder(), setPurchaseToken and build(), since the constructor is
 * package-private.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@AnyThread
public final class ValidateParams {

    @NonNull
    private final String purchaseToken;

    /* package */ ValidateParams(@NonNull String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        @Nullable
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public ValidateParams build() {
            // Rejects a builder whose token was never set, so getPurchaseToken on a built instance
            // returns the value passed to setPurchaseToken.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build ValidateParams");
            }
            return new ValidateParams(purchaseToken);
        }
    }
}
