/*
 * Immutable query parameters holding the product type of purchases to query, built by chaining
 * setProductType on the builder from newBuilder() and then calling build().
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class QueryPurchasesParams {

    @NonNull
    private final String productType;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private QueryPurchasesParams(@NonNull String productType) {
        this.productType = productType;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    public static final class Builder {

        @Nullable
        private String productType;

        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public QueryPurchasesParams build() {
            // Product type is mandatory; build() without it throws instead of creating params with
            // a null type.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set!");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
