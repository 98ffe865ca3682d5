/*
 * Wraps an AuthenticatorWithToken in one of two subclasses, so callers can tell by type whether
 * the token was just obtained or reused. The forNewToken and forOldToken factories build each
 * kind. The shared field is set once in the base constructor and is never replaced.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Carries either a new or an old {@link AuthenticatorWithToken}.
 */
abstract class AuthPayload {
    /**
     * Public and final, so either subclass exposes the same authenticator and token without a
     * cast.
     */
    public final AuthenticatorWithToken authenticatorWithToken;

    protected AuthPayload(final @NonNull AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    /**
     * An authenticator + a new valid auth token.
     */
    static final class WithNewToken extends AuthPayload {
        public WithNewToken(final @NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    /**
     * An authenticator + its existing auth token.
     */
    static final class WithOldToken extends AuthPayload {
        public WithOldToken(final @NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    @NonNull
    public static WithNewToken forNewToken(final @NonNull AuthenticatorWithToken authenticatorWithToken) {
        return new WithNewToken(authenticatorWithToken);
    }

    @NonNull
    public static WithOldToken forOldToken(final @NonNull AuthenticatorWithToken authenticatorWithToken) {
        return new WithOldToken(authenticatorWithToken);
    }
}
