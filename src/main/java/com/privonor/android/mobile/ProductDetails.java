/*
 * Turns a fetched catalogue item into a product that can be bought. The SKU serves as the product
 * ID and as the token of its single offer. An item with no usable SKU, or whose type maps to no
 * product type, is rejected with ITEM_UNAVAILABLE.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * A product that can be bought, as the store's catalogue describes it.
 */
@AnyThread
public final class ProductDetails {
    /** The store that all its products come from. */
    private static final String PACKAGE_DISPLAY_NAME = "Privonor Store";

    @NonNull private final String productId;
    @NonNull private final String productType;
    @Nullable private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private ProductDetails(@NonNull String productId, @NonNull String productType,
                           @Nullable OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    /**
     * Left (ITEM_UNAVAILABLE) for an item without an SKU or of a type that cannot be bought.
     */
    @NonNull
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(@NonNull FetchedVirtualItem item) {
        final String sku = item.getVirtualItem().getSku();
        // The type mapping runs first. If the SKU is one that NonEmptyString rejects, the filter
        // empties the result and Either.ofOptional returns the Left built by the supplier. For
        // example, SKU "coins" with a type that maps gives product ID "coins" and offer token
        // "coins".
        return Either.ofOptional(
                MiscUtils.convPrivonorItemTypeToProductType(item.getVirtualItem().getType())
                        .filter(type -> NonEmptyString.of(sku).isPresent())
                        .map(type -> new ProductDetails(sku, type, new OneTimePurchaseOfferDetails(sku))),
                () -> BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, String.format(Locale.getDefault(), "Item cannot be bought (sku=%s type=%s)",
                        sku, item.getVirtualItem().getType())));
    }

    @NonNull public String getProductId() { return productId; }

    @NonNull public String getProductType() { return productType; }

    /**
     * Every product returns the same store name, because all of them come from one store.
     */
    @NonNull public String getPackageDisplayName() { return PACKAGE_DISPLAY_NAME; }

    /**
     * Never null for instances from fromFetchedVirtualItem, which is the only caller of the
     * private constructor.
     */
    @Nullable public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }

    /**
     * The one offer of a one-time product.
     */
    public static final class OneTimePurchaseOfferDetails {
        /**
         * Holds the SKU, the same string that fromFetchedVirtualItem uses as the product ID.
         */
        @NonNull private final String offerIdToken;

        private OneTimePurchaseOfferDetails(@NonNull String offerIdToken) { this.offerIdToken = offerIdToken; }

        @NonNull public String getOfferIdToken() { return offerIdToken; }
    }
}
