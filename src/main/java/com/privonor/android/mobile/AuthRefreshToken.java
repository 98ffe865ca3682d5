package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Marks an auth token as one to be refreshed.
 */
final class AuthRefreshToken {
    @NonNull public final AuthToken authToken;

    AuthRefreshToken(@NonNull final AuthToken authToken) {
        this.authToken = authToken;
    }
}
