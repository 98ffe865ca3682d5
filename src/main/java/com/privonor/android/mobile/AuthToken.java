/*
 * Wraps an authentication token string that is only ever built from a NonEmptyString. The
 * nullable-string factory runs its input through NonEmptyString.of. It returns a right AuthToken
 * when that yields a value and a left Error when it does not.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An authentication {@link String} token containing either a persisted,
 * or a freshly-generated identity of the user.
 */
public final class AuthToken {
    @NonNull private final String token;

    private AuthToken(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public static AuthToken of(@NonNull final NonEmptyString nonEmptyString) {
        return new AuthToken(nonEmptyString.getString());
    }

    @NonNull
    public static Either<Error, AuthToken> of(@Nullable final String str) {
        return NonEmptyString.of(str)
                .map(nonEmptyString -> Either.<Error, AuthToken>right(AuthToken.of(nonEmptyString)))
                .orElseGet(() -> Either.left(Error.forMessage("The provided string is either empty or invalid.")));
    }

    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * Returns the raw token, so logging this object writes the token itself.
     */
    @Override
    @NonNull
    public String toString() {
        return token;
    }
}
