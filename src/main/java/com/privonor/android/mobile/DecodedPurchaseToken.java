/*
 * Base type for decoded purchase tokens: each token holds a SKU, and subclasses add store-specific
 * data and their own deflate encoding. The static factories build the two concrete kinds.
 * parseJson turns an inflated Base64 JSON string into a ParsedJson or an Error for the subclass
 * parsers, which pass their own vendor tag and say whether that tag is required. Callers reach the
 * concrete kind through asGooglePlay and asPrivonor rather than by casting.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

abstract class DecodedPurchaseToken {
    @NonNull
    private final String sku;

    protected DecodedPurchaseToken(@NonNull final NonEmptyString sku) {
        this.sku = sku.getString();
    }

    @AnyThread
    @NonNull
    public static DecodedPurchaseTokenGooglePlay forGooglePlay(
        @NonNull final NonEmptyString sku,
        @NonNull final NonEmptyString purchaseToken
    ) {
        return new DecodedPurchaseTokenGooglePlay(sku, purchaseToken);
    }

    @AnyThread
    @NonNull
    public static DecodedPurchaseTokenPrivonor forPrivonor(
        @NonNull final NonEmptyString sku,
        @Nullable final String originalOrderId
    ) {
        return new DecodedPurchaseTokenPrivonor(sku, originalOrderId);
    }

    /**
     * The checks run in a fixed order: decoding (Base64, then UTF-8, then JSON), then the tag,
     * then the SKU, and the first failure becomes the Left. Example: with tagRequired false,
     * {"sku":"pro"} passes and yields a ParsedJson with SKU "pro". With tagRequired true, the same
     * JSON gives the missing-tag error.
     */
    @AnyThread
    @NonNull
    static Either<Error, ParsedJson> parseJson(
        @Nullable final String tokenInflated,
        @NonNull final UUID expectedTag,
        boolean tagRequired
    ) {
        return OptionalUtils.fold(
            NonEmptyString.of(tokenInflated),
            nonEmptyTokenInflated -> {
                try {
                    final byte[] bytes = Base64.decode(nonEmptyTokenInflated.getString(), 0);
                    final String tokenString = new String(bytes, StandardCharsets.UTF_8);
                    final JSONObject serialized = new JSONObject(tokenString);
                    
                    // The inner fold turns the tag into an optional Error. The outer fold returns
                    // that Error as the Left, and goes on to the SKU check only when there is no
                    // tag error.
                    return OptionalUtils.fold(
                        OptionalUtils.fold(
                            NonEmptyString.of(serialized.optString("tag", ""))
                                .map(postpended -> UUID.fromString(postpended.getString())),
                            parsed -> parsed.equals(expectedTag)
                                ? Optional.<Error>empty()
                                : Optional.of(Error.forMessage("Purchase token has a wrong tag")),
                            () -> tagRequired
                                ? Optional.of(Error.forMessage("Purchase token tag is missing"))
                                : Optional.empty()
                        ),
                        Either::left,
                        () -> OptionalUtils.fold(
                            NonEmptyString.of(serialized.optString("sku", "")),
                            sku -> Either.<Error, ParsedJson>right(new ParsedJson(sku, serialized)),
                            () -> Either.<Error, ParsedJson>left(Error.forMessage("Purchase token doesn't have an SKU value"))
                        )
                    );
                } catch (final Exception e) {
                    // Catches exceptions from Base64 decoding, JSON parsing and UUID.fromString,
                    // keeping the cause. A tag that is present but is not a UUID therefore ends
                    // here as a parse failure, not as a wrong-tag error.
                    return Either.left(Error.forThrowable("Failed to parse decoded purchase token JSON", e));
                }
            },
            () -> Either.left(Error.forMessage("Purchase token cannot be empty!"))
        );
    }

    @AnyThread
    @NonNull
    public abstract Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay();

    @AnyThread
    @NonNull
    public abstract Optional<DecodedPurchaseTokenPrivonor> asPrivonor();

    @AnyThread
    @NonNull
    public abstract Either<Error, String> deflate();

    @AnyThread
    @NonNull
    public String getSku() {
        return sku;
    }

    /**
     * Carries the checked SKU together with the whole parsed object, so subclass parsers can read
     * their own extra fields. Its constructor is private, so only code inside DecodedPurchaseToken
     * creates it.
     */
    protected static final class ParsedJson {
        @NonNull
        private final NonEmptyString sku;
        @NonNull
        private final JSONObject json;

        private ParsedJson(
            @NonNull final NonEmptyString sku,
            @NonNull final JSONObject json
        ) {
            this.sku = sku;
            this.json = json;
        }

        @NonNull
        public JSONObject getJson() {
            return json;
        }

        @NonNull
        NonEmptyString getSku() {
            return sku;
        }
    }
}
