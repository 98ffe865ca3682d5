/*
 * Describes a product details query as an ordered list of product ID and type pairs, assembled
 * through two nested builders. From that list it derives a Signature. Two queries that ask for the
 * same products in the same order have equal signatures and equal hashes, so they can be matched
 * by value.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The products that a product details query asks for.
 */
@AnyThread
public final class QueryProductDetailsParams {
    /**
     * Taken from the builder as it is. Later setProductList calls give the builder a new list, so
     * a query that is already built keeps its own list.
     */
    @NonNull private final List<Product> productList;

    private QueryProductDetailsParams(@NonNull List<Product> productList) { this.productList = productList; }

    @NonNull
    public static Builder newBuilder() { return new Builder(); }

    @NonNull
    public List<Product> getProductList() { return productList; }

    /**
     * Equal for queries that ask for the same products in the same order.
     */
    @NonNull
    Signature getSignature() {
        // Each product becomes "type:id"; for example, type "inapp" with ID "coins" gives
        // "inapp:coins". The list order is kept, so [a, b] and [b, a] give different signatures.
        return new Signature(productList.stream().map(p -> p.productType + ":" + p.productId).collect(Collectors.toList()));
    }

    public static final class Builder {
        /**
         * Starts empty, so calling build without setProductList gives a query for no products.
         */
        @NonNull private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        @NonNull
        public Builder setProductList(@NonNull List<Product> productList) {
            // Copies the list, so changes the caller makes to its own list afterwards do not reach
            // the query.
            this.productList = new ArrayList<>(productList);
            return this;
        }

        @NonNull
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    public static final class Product {
        @NonNull private final String productId;
        @NonNull private final String productType;

        private Product(@NonNull String productId, @NonNull String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        @NonNull
        public static Builder newBuilder() { return new Builder(); }

        @NonNull
        public String getProductId() { return productId; }

        public static final class Builder {
            @Nullable private String productId;
            @Nullable private String productType;

            private Builder() {
            }

            @NonNull
            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }

            @NonNull
            public Builder setProductType(@NonNull String productType) {
                this.productType = productType;
                return this;
            }

            @NonNull
            public Product build() {
                // Both fields must be set. A missing one fails here, at build time, instead of
                // producing a half-filled product.
                if (productId == null || productType == null)
                    throw new IllegalArgumentException("Product ID and product type are required");
                return new Product(productId, productType);
            }
        }
    }

    static final class Signature {
        @NonNull private final List<String> products;

        private Signature(@NonNull List<String> products) { this.products = products; }

        @Override
        public boolean equals(Object other) {
            // Lists compare element by element in order, so order and duplicates both affect
            // equality.
            return other instanceof Signature && products.equals(((Signature) other).products);
        }

        @Override
        public int hashCode() { return Objects.hash(products); }

        @NonNull
        @Override
        public String toString() { return products.toString(); }
    }
}
