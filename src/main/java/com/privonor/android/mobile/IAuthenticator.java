package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Obtains auth tokens for one authentication configuration.
 */
abstract class IAuthenticator {
    @AnyThread
    public abstract boolean hasAuthTokenExpired(@NonNull final AuthToken authToken);

    /**
     * The refresh token for authToken, or empty when this authenticator cannot refresh it.
     */
    @AnyThread
    @NonNull
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull final AuthToken authToken);

    @AnyThread
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull final Context context, @NonNull final ThreadPool threadPool);

    @AnyThread
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(@NonNull final AuthRefreshToken authRefreshToken, @NonNull final Context context, @NonNull final ThreadPool threadPool);
}
