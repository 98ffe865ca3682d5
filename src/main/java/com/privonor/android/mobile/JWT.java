/*
 * Checks that a token string has three dot-separated parts whose first two decode as Base64url
 * JSON objects, then wraps it so that it can become an AuthToken. The signature part is never
 * examined.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A JSON Web Token: "header.payload.signature", the first two parts Base64url-encoded JSON
 * objects. The signature may be empty (an unsecured token).
 */
public final class JWT {
    @NonNull
    private final NonEmptyString token;

    private JWT(@NonNull NonEmptyString token) { this.token = token; }

    @AnyThread
    @NonNull
    public static Either<Error, JWT> parse(@Nullable final String value) {
        return OptionalUtils.fold(NonEmptyString.of(value), token -> {
            // The -1 limit keeps trailing empty strings, so "h.p." splits into three parts with an
            // empty signature instead of two.
            final String[] parts = token.getString().split("\\.", -1);
            if (parts.length != 3)
                return Either.left(Error.forMessage("A JWT has three parts"));
            try {
                // Only the header and payload are decoded. A bad Base64 string or invalid JSON
                // throws, and the catch below turns it into a Left.
                for (int i = 0; i < 2; ++i)
                    new JSONObject(new String(Base64.decode(parts[i], Base64.URL_SAFE), StandardCharsets.UTF_8));
                // The token is kept exactly as given, not re-encoded from the decoded parts.
                return Either.right(new JWT(token));
            } catch (Exception e) {
                return Either.left(Error.forThrowable("Malformed JWT", e));
            }
        }, () -> Either.left(Error.forMessage("JWT cannot be empty")));
    }

    @AnyThread
    @NonNull
    public AuthToken toAuthToken() { return AuthToken.of(token); }
}
