/*
 * Wraps a UUID parsed from text and reports malformed input as a Left Error instead of throwing.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.UUID;

public final class LoginUuid {
    @NonNull
    private final UUID uuid;

    private LoginUuid( @NonNull UUID uuid ) { this.uuid = uuid; }

    @AnyThread
    @NonNull
    public static Either<Error, LoginUuid> parse( @NonNull String value ) {
        try {
            // Surrounding whitespace is trimmed first. Any exception from UUID.fromString becomes
            // the cause of the returned Error.
            return Either.right( new LoginUuid( UUID.fromString( value.trim() ) ) );
        }
        catch( Exception cause ) {
            return Either.left(
                Error.forThrowable( "Failed to parse login UUID", cause )
            );
        }
    }

    @AnyThread
    @NonNull
    @Override
    public String toString() { return uuid.toString(); }

    @AnyThread
    @NonNull
    public UUID toUuid() { return uuid; }
}
