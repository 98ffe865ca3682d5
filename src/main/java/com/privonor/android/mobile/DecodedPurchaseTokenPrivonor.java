/*
 * Privonor-side purchase token, holding a SKU and an optional original order id. It is encoded as
 * Base64 of a JSON object with "tag", "sku" and an optional "uid". parse accepts a token with no
 * tag but rejects a different tag. deflate always writes VENDOR_UUID as the tag, so its output
 * passes that check.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Token for Privonor purchases, marked by VENDOR_UUID in its "tag" field.
 */
@AnyThread
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    @NonNull
    private static final UUID VENDOR_UUID = UUID.fromString("ed01a8e0-7bb4-4bec-95c8-a6f2e1bfb961");
    @Nullable
    private final String originalOrderId;

    DecodedPurchaseTokenPrivonor(
        @NonNull final NonEmptyString sku,
        @Nullable final String originalOrderId
    ) {
        super(sku);
        this.originalOrderId = originalOrderId;
    }

    /**
     * An absent or empty "uid" becomes a null order id. So an order id of "" is written by deflate
     * as "uid":"" but is read back here as absent.
     */
    @NonNull
    static Either<Error, DecodedPurchaseTokenPrivonor> parse(@Nullable final String tokenInflated) {
        return DecodedPurchaseToken
            .parseJson(tokenInflated, VENDOR_UUID, false)
            .flatMapRight(parsed -> Either.right(new DecodedPurchaseTokenPrivonor(
                parsed.getSku(),
                NonEmptyString.of(parsed.getJson().optString("uid", ""))
                    .map(NonEmptyString::getString)
                    .orElse(null)
            )));
    }

    @AnyThread
    @Override
    @NonNull
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        return Optional.empty();
    }

    @AnyThread
    @Override
    @NonNull
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.of(this);
    }

    @AnyThread
    @Override
    @NonNull
    public Either<Error, String> deflate() {
        // JSONObject.put declares JSONException, hence the catch. On failure the SKU and the order
        // id (or "n/a" when there is none) are logged before the Error is returned as a Left.
        try {
            final JSONObject object = new JSONObject()
                .put("tag", VENDOR_UUID.toString())
                .put("sku", getSku());

            final Optional<String> originalOrderId = getOriginalOrderId();

            if (originalOrderId.isPresent()) {
                object.put("uid", originalOrderId.get());
            }

            return Either.right(Base64.encodeToString(
                object.toString().getBytes(StandardCharsets.UTF_8),
                0
            ));
        } catch (final Exception e) {
            Logger.errorD(String.format(
                Locale.getDefault(),
                "Failed to deflate purchase token (sku=%s, originalOrderId=%s)",
                getSku(),
                getOriginalOrderId().orElse("n/a")
            ));

            return Either.left(Error.forThrowable("Failed to deflate a purchase token", e));
        }
    }

    @AnyThread
    @NonNull
    public Optional<String> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }
}
