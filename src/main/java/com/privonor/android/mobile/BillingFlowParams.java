package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class BillingFlowParams {

    /**
     * Mutable builder that checks nothing until build(), so setters may be called in any order and
     * repeated, with the last call winning.
     */
    public static final class Builder {

        private boolean isOfferPersonalized;
        /**
         * Holds a builder rather than a built SubscriptionUpdateParams, so every build() re-runs
         * its validation; while null, the built params carry null subscription update details.
         */
        @Nullable
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder;
        @NonNull
        private Optional<String> maybeObfuscatedAccountId;
        @NonNull
        private Optional<String> maybeObfuscatedProfileId;
        /**
         * Empty when never set or when set to an empty list; build() turns that case into the
         * "list cannot be empty" IllegalArgumentException.
         */
        @NonNull
        private Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList;

        Builder() {
            this.isOfferPersonalized = false;
            this.maybeObfuscatedAccountId = Optional.empty();
            this.maybeObfuscatedProfileId = Optional.empty();
            this.maybeProductDetailsParamsList = Optional.empty();
        }

        @NonNull
        public BillingFlowParams build() {
            // The map branch runs only for a non-empty list, so get(0) below cannot go out of
            // range; an absent list falls through to orElseThrow at the end.
            return this.maybeProductDetailsParamsList
                    .map(prodDetailsParamsList -> {
                        // Get root product's product type & package display name. All subsequent
                        // products need to be tested against this.
                        Optional<ProductDetails> maybeDetails = Optional.ofNullable(prodDetailsParamsList.get(0)).map(ProductDetailsParams::getProductDetails);
                        // Empty when the first entry is null or its getProductDetails() returns
                        // null, since Optional.map yields empty on a null result.
                        if (!maybeDetails.isPresent()) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                        }
                        // The root entry's product type and package display name are the reference
                        // values that every later entry must satisfy.
                        final String rootProductType = maybeDetails.get().getProductType();
                        final String rootPackageDisplayName = maybeDetails.get().getPackageDisplayName();

                        // The root product is skipped since its values have already been read.
                        final Optional<Error> maybeFirstFailureMessage = prodDetailsParamsList.stream()
                                .skip(1)
                                .map(prodDetailsParams -> {
                                    // A null entry after the first becomes an error value instead
                                    // of an exception here, so it is ordered with the other
                                    // failures.
                                    if (prodDetailsParams == null) {
                                        return Error.forMessage("ProductDetailsParams cannot be null");
                                    }

                                    final ProductDetails details = prodDetailsParams.getProductDetails();
                                    // An entry passes when its type is the literal
                                    // "play_pass_subs" or equals the root type; for example, a
                                    // root type "x" with a later "y" fails, while a later
                                    // "play_pass_subs" passes whatever the root is.
                                    if (  !details.getProductType().equals("play_pass_subs")
                                       && !details.getProductType().equals(rootProductType)) {
                                        return Error.forMessage("All products must have same ProductType");
                                    }

                                    // Checked only after the type passes, so an entry wrong in
                                    // both ways reports the type error.
                                    if (!details.getPackageDisplayName().equals(rootPackageDisplayName)) {
                                        return Error.forMessage("All products must have the same package name");
                                    }

                                    // Null means the entry is valid; the filter drops it, and
                                    // findFirst keeps only the earliest failure, with the lazy
                                    // stream stopping there.
                                    return null;
                                })
                                .filter(Objects::nonNull)
                                .findFirst();

                        // Only one failure is reported; for example, if entries 2 and 3 are both
                        // invalid, the message describes entry 2.
                        if (maybeFirstFailureMessage.isPresent()) {
                            throw new IllegalArgumentException(maybeFirstFailureMessage.get().toString());
                        }

                        // The list stored is the builder's own copy made in
                        // setProductDetailsParamsList, not the caller's original list.
                        return new BillingFlowParams(
                            this.isOfferPersonalized,
                            this.maybeObfuscatedAccountId,
                            this.maybeObfuscatedProfileId,
                            prodDetailsParamsList,
                            this.subscriptionUpdateParamsBuilder != null ? this.subscriptionUpdateParamsBuilder.build() : null
                        );
                    })
                    .orElseThrow(() -> new IllegalArgumentException("ProductDetailsParams list cannot be empty"));
        }

        @NonNull
        public Builder setIsOfferPersonalized(final boolean personalized) {
            this.isOfferPersonalized = personalized;
            return this;
        }

        @NonNull
        public Builder setObfuscatedAccountId(@NonNull final String accountId) {
            // Optional.of throws NullPointerException on null, and an empty string yields an empty
            // Optional, so passing "" clears a previously set id.
            this.maybeObfuscatedAccountId = Optional.of(accountId).filter(id -> !TextUtils.isEmpty(id));
            return this;
        }

        @NonNull
        public Builder setObfuscatedProfileId(@NonNull final String profileId) {
            this.maybeObfuscatedProfileId = Optional.of(profileId).filter(id -> !TextUtils.isEmpty(id));
            return this;
        }

        @NonNull
        public Builder setProductDetailsParamsList(@NonNull final List<ProductDetailsParams> productDetailsParamsList) {
            // Copies the entries into a new ArrayList so later changes to the caller's list do not
            // reach the built params; an empty list is stored as empty, which build() then
            // rejects.
            this.maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(prodDetailsParamsList -> !prodDetailsParamsList.isEmpty())
                    .map(prodDetailsParamsList -> new ArrayList<>(productDetailsParamsList))
            ;
            return this;
        }

        @NonNull
        Builder setSubscriptionUpdateParams(@NonNull final SubscriptionUpdateParams subscriptionUpdateParams) {
            // Wraps the given params in a builder copied from them, so build() validates them
            // again; being package-private, only code in this package can attach replacement
            // details.
            this.subscriptionUpdateParamsBuilder = new SubscriptionUpdateParams.Builder(subscriptionUpdateParams);
            return this;
        }

    }

    /**
     * Subscription replacement details in which exactly one of the old purchase token and the
     * original external transaction id is present, as Builder.build, the only creator, enforces.
     */
    static final class SubscriptionUpdateParams {

        @NonNull
        private final Optional<String> maybeOldPurchaseToken;
        @NonNull
        private final Optional<String> maybeOriginalExternalTransactionId;
        private final int subscriptionReplacementMode;

        public static final class Builder {

            private Optional<String> maybeOldPurchaseToken = Optional.empty();
            private Optional<String> maybeOriginalExternalTransactionId = Optional.empty();
            /**
             * Replacement mode used when setSubscriptionReplacementMode is never called.
             */
            private int subscriptionReplacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

            private Builder() {
            }

            /**
             * Copy constructor used by BillingFlowParams.Builder; the Optionals it takes are
             * immutable, so sharing them needs no deeper copy.
             */
            private Builder(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
                this.maybeOldPurchaseToken = subscriptionUpdateParams.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId = subscriptionUpdateParams.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode = subscriptionUpdateParams.subscriptionReplacementMode;
            }

            @NonNull
            SubscriptionUpdateParams build() {
                // Equal presence means both or neither is set, the two rejected cases; for
                // example, a token with no transaction id gives true versus false, so building
                // proceeds.
                if (maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId.isPresent()) {
                    final String errorMessage;
                    if (maybeOldPurchaseToken.isPresent()) {
                        // if both are provided we throw
                        errorMessage = "Please provide Old SKU purchase information(token/id) or original external transaction id, not both";
                    } else {
                        // if neither is provided we throw
                        errorMessage = "Old SKU purchase information(token/id) or original external transaction id must be provided";
                    }
                    throw new IllegalArgumentException(errorMessage);
                }

                return new SubscriptionUpdateParams(
                    this.maybeOldPurchaseToken,
                    this.maybeOriginalExternalTransactionId,
                    this.subscriptionReplacementMode
                );
            }

            @NonNull
            public Builder setOldPurchaseToken(@NonNull final String purchaseToken) {
                // Optional.of rejects null with NullPointerException; calling again replaces the
                // earlier token, and no setter clears it back to empty.
                this.maybeOldPurchaseToken = Optional.of(purchaseToken);
                return this;
            }

            @NonNull
            public Builder setOriginalExternalTransactionId(@NonNull final String originalExternalTransactionId) {
                this.maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            @NonNull
            public Builder setSubscriptionReplacementMode(@ReplacementMode final int subscriptionReplacementMode) {
                // Stored without checking, so any int is accepted.
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

        }

        /**
         * Modes for replacing an existing subscription.
         */
        @Retention(RetentionPolicy.SOURCE)
        public static @interface ReplacementMode {
            /**
             * The annotation has source retention only, so at run time these are plain int
             * constants and the annotation only marks parameters meant to take them.
             */
            int UNKNOWN_REPLACEMENT_MODE = 0;
            int WITH_TIME_PRORATION = 1;
            int CHARGE_PRORATED_PRICE = 2;
            int WITHOUT_PRORATION = 3;
            int CHARGE_FULL_PRICE = 5;
            int DEFERRED = 6;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        private SubscriptionUpdateParams(@NonNull final Optional<String> maybeOldPurchaseToken, @NonNull final Optional<String> maybeOriginalExternalTransactionId, final int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }
    }

    /**
     * One product entry in the purchase flow: required product details, an offer token that is
     * never null after build, and an optional custom payload and external transaction id.
     */
    public static final class ProductDetailsParams {

        public static final class Builder {

            @Nullable
            private ProductDetails productDetails;
            @Nullable
            private String customPayload;
            @Nullable
            private String externalTransactionId;
            @Nullable
            private String offerToken;

            private Builder() {
                this.productDetails = null;
                this.offerToken = null;
                this.externalTransactionId = null;
                this.customPayload = null;
            }

            @NonNull
            public ProductDetailsParams build() throws IllegalArgumentException {
                // Product details are the only required input; the other fields may stay null.
                if (this.productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams");
                }

                // A missing offer token is stored as "", which keeps getOfferToken non-null.
                return new ProductDetailsParams(
                    this.productDetails,
                    this.offerToken == null ? "" : this.offerToken,
                    this.customPayload,
                    this.externalTransactionId
                );
            }

            @NonNull
            public Builder setCustomPayload(@Nullable final String customPayload) {
                this.customPayload = customPayload;
                return this;
            }

            @NonNull
            Builder setExternalTransactionId(@Nullable final String externalTransactionId) {
                this.externalTransactionId = externalTransactionId;
                return this;
            }

            @NonNull
            public Builder setOfferToken(@Nullable final String offerToken) {
                // Trims the token and treats null, empty or whitespace-only input as unset; for
                // example, " abc " is stored as "abc" and "   " as null.
                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(trimmedOfferToken -> !TextUtils.isEmpty(trimmedOfferToken))
                        .orElse(null);
                return this;
            }

            @NonNull
            public Builder setProductDetails(@NonNull final ProductDetails productDetails) {
                this.productDetails = productDetails;
                // Also overwrites the offer token with the one-time purchase offer token, or with
                // null when there is none, so a different offer token must be set after this call
                // to be kept.
                return setOfferToken(
                    Optional.ofNullable(this.productDetails.getOneTimePurchaseOfferDetails())
                        .flatMap(oneTimePurchaseOfferDetails -> Optional.of(oneTimePurchaseOfferDetails.getOfferIdToken()).filter(token -> !TextUtils.isEmpty(token)))
                        .orElse(null)
                );
            }

        }

        @NonNull
        private final ProductDetails productDetails;
        @NonNull
        private final String offerToken;
        @Nullable
        private final String customPayload;

        @Nullable
        private final String externalTransactionId;

        @Nullable
        public String getCustomPayload() {
            return customPayload;
        }

        @NonNull
        Optional<String> getExternalTransactionId() {
            // Wraps the nullable field on each call, so callers in this package get an Optional
            // while the field itself stays nullable.
            return Optional.ofNullable(externalTransactionId);
        }

        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public ProductDetails getProductDetails() {
            return productDetails;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        private ProductDetailsParams(
                @NonNull final ProductDetails productDetails,
                @NonNull final String offerToken,
                @Nullable final String customPayload,
                @Nullable final String externalTransactionId) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.customPayload = customPayload;
            this.externalTransactionId = externalTransactionId;
        }
    }

    /**
     * State is final and package-private, read by code in this package after a successful build().
     */
    final boolean isOfferPersonalized;
    @Nullable
    final SubscriptionUpdateParams subscriptionUpdateParams;

    @NonNull
    final Optional<String> maybeObfuscatedAccountId;
    @NonNull
    final Optional<String> maybeObfuscatedProfileId;
    @NonNull
    final List<ProductDetailsParams> productDetailsParamsList;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Takes its arguments as given; the product-type, package-name and list checks happen in
     * Builder.build().
     */
    BillingFlowParams(
        final boolean isOfferPersonalized,
        @NonNull final Optional<String> maybeObfuscatedAccountId,
        @NonNull final Optional<String> maybeObfuscatedProfileId,
        @NonNull final List<ProductDetailsParams> productDetailsParamsList,
        @Nullable final SubscriptionUpdateParams subscriptionUpdateParams
    ) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.maybeObfuscatedAccountId = maybeObfuscatedAccountId;
        this.maybeObfuscatedProfileId = maybeObfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

}
