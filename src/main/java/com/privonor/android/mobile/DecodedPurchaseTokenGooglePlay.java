/*
 * Holds a Google Play purchase token with its SKU and answers as the Google Play variant of a
 * decoded token. deflate turns it into a Base64 string of a tagged JSON object.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Token for Google Play purchases: the SKU with Google Play's own purchase token, marked by
 * GOOGLE_PLAY_UUID in its "tag" field.
 */
@AnyThread
final class DecodedPurchaseTokenGooglePlay extends DecodedPurchaseToken {
    /**
     * Written as the "tag" of every deflated token to mark it as this variant.
     */
    @NonNull
    private static final UUID GOOGLE_PLAY_UUID = UUID.fromString("5a5d4c3f-0b1e-4d92-9a4e-2f6c1b7d8e90");
    @NonNull
    private final String purchaseToken;

    DecodedPurchaseTokenGooglePlay(@NonNull final NonEmptyString sku, @NonNull final NonEmptyString purchaseToken) {
        super(sku);
        // Unwrapped from NonEmptyString and kept as a plain String.
        this.purchaseToken = purchaseToken.getString();
    }

    @Override
    @NonNull
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        // Together, the two as* methods let callers pick the variant without instanceof; this
        // class answers only as Google Play.
        return Optional.of(this);
    }

    @Override
    @NonNull
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.empty();
    }

    @Override
    @NonNull
    public Either<Error, String> deflate() {
        try {
            // Builds {"tag", "sku", "token"}, then Base64-encodes the JSON text's UTF-8 bytes.
            final JSONObject object = new JSONObject()
                .put("tag", GOOGLE_PLAY_UUID.toString())
                .put("sku", getSku())
                .put("token", purchaseToken);
            return Either.right(Base64.encodeToString(object.toString().getBytes(StandardCharsets.UTF_8), 0));
        } catch (final Exception e) {
            // Any JSON or encoding failure comes back as a Left error instead of being thrown.
            return Either.left(Error.forThrowable("Failed to deflate a purchase token", e));
        }
    }
}
