/*
 * A builder, reachable only through newBuilder() because both constructors are private, collects
 * an optional purchase token with chained setPurchaseToken calls; build() is package-private and
 * returns a new AcknowledgePurchaseParams instance.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AcknowledgePurchaseParams {

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private AcknowledgePurchaseParams() {

    }

    public static final class Builder {

        @Nullable
        public String purchaseToken;

        @NonNull
        AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
