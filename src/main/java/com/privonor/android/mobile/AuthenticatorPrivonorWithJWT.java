/*
 * Serves a JWT fixed in the configuration as the auth token, without any network call. The
 * returned future is already completed, and the context and thread pool are not used. Tokens never
 * expire and no refresh token is offered; a refresh returns a token from the same JWT again.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithJWT extends IAuthenticator {
    @NonNull
    private final JWT jwt;

    AuthenticatorPrivonorWithJWT(@NonNull final Config.Integration.Privonor.Authentication.ForJWT config) {
        jwt = config.jwt;
    }

    @Override
    public boolean hasAuthTokenExpired(@NonNull final AuthToken authToken) {
        return false;
    }

    @NonNull
    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull final AuthToken authToken) {
        return Optional.empty();
    }

    @NonNull
    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(@NonNull final Context context) {
        // Converts the same stored JWT on every call, so authenticate and refreshAuthToken yield
        // tokens from one JWT.
        return FutureUtils.completedAsRight(jwt.toAuthToken());
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        return authenticateImpl(context);
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(@NonNull final AuthRefreshToken authRefreshToken, @NonNull final Context context, @NonNull final ThreadPool threadPool) {
        return authenticateImpl(context);
    }
}
