package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Keeps a token together with the authenticator that issued it, so expiry checks, refreshes and
 * re-authentication all go to the same authenticator.
 */
final class AuthenticatorWithToken {
    @NonNull public final AuthToken authToken;
    @NonNull private final IAuthenticator authenticator;

    public AuthenticatorWithToken(
            @NonNull final AuthToken authToken,
            @NonNull final IAuthenticator authenticator
    ) {
        this.authToken = authToken;
        this.authenticator = authenticator;
    }

    /**
     * Returns a copy holding the given auth token and the same authenticator.
     */
    @NonNull
    private AuthenticatorWithToken withAuthToken(@NonNull final AuthToken authToken) {
        return new AuthenticatorWithToken(authToken, this.authenticator);
    }

    /**
     * It does the following:
     * 1) Checks if the current token (this) has expired; if it has not, it returns
     *    an {@link AuthPayload.WithOldToken} with the current token.
     * 2) If the current token has expired,
     *    a) it attempts to refresh the expired token if {@link IAuthenticator#allowsAuthTokenRefresh(AuthToken)} allows it.
     *    b) If it cannot be refreshed, or the refresh fails, then it fully re-authenticates the user.
     *
     * @return {@link AuthPayload} containing a new auth token, or an old auth token.
     */
    @NonNull
    public CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(
            @NonNull final Context context,
            @NonNull final ThreadPool threadPool
    ) {
        // An unexpired token is returned as WithOldToken holding this same object, without asking
        // the authenticator for a new token.
        if (!authenticator.hasAuthTokenExpired(this.authToken))
            return FutureUtils.completedAsRight(AuthPayload.forOldToken(this));

        final ExecutorService executorService = threadPool.getExecutorService();

        // Refresh is tried only when allowsAuthTokenRefresh returns a value. A failed refresh
        // falls back to full authentication, and a failure of that is returned as the left result.
        // Without refresh support, authentication runs directly.
        return FutureUtils.mapRight(
                /* optionally, try to refresh the token for authenticators that support a token-refresh */
                OptionalUtils.fold(
                        authenticator.allowsAuthTokenRefresh(this.authToken),

                        tokenRefresh ->
                                FutureUtils.flatMapLeft(
                                        authenticator.refreshAuthToken(tokenRefresh, context, threadPool),
                                        (refreshError) ->
                                        {
                                            Logger.debug(
                                                    "Failed to refresh authentication token, " +
                                                    "will try a fully-fledged authentication flow instead.\n" +
                                                    refreshError
                                                            .toString()
                                            );
                                            return authenticator.authenticate(context, threadPool);
                                        },
                                        executorService
                                ),

                        () -> authenticator.authenticate(context, threadPool)
                ),

                authToken -> AuthPayload.forNewToken(withAuthToken(authToken)),
                executorService
        );
    }
}
