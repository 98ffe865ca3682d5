/*
 * Immutable parameters naming the purchase token to consume, built through newBuilder(): callers
 * chain setPurchaseToken and then call build(), which checks the token before invoking the
 * package-private constructor, so every built instance carries a token.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@AnyThread
public final class ConsumeParams {

    @NonNull
    private final String purchaseToken;

    /* package */ ConsumeParams(@NonNull String purchaseToken) {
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
        public ConsumeParams build() {
            // The token is the only required value; calling build() without setPurchaseToken fails
            // fast here rather than producing params with a null token.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build ConsumeParams");
            }
            return new ConsumeParams(purchaseToken);
        }
    }
}
