/*
 * An OAuth2-style authenticator base whose token state and refresh logic come from XLogin. A
 * refresh starts XLogin.refreshToken and returns a future that the callback completes. On success,
 * the future gets the current stored token read through AuthUtilsPrivonor. On error, it gets a
 * left BillingResult with code ERROR.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.RefreshTokenCallback;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator {
    protected static void completeFutureForCurrentAuthToken(
        @NonNull final CompletableFuture<Either<BillingResult, AuthToken>> future) {
        // The token is read from shared storage rather than taken from any callback data, and an
        // Error on the left is converted to a BillingResult so the future's type matches.
        final Either<BillingResult, AuthToken> either = AuthUtilsPrivonor.getCurrentAuthToken().mapLeft(Error::toBillingResult);
        either.ifRight((authToken) -> {
            Logger.debug("AuthToken has been read");
        });
        // Both the left and the right case complete the future, and the debug log only runs for a
        // right value.
        future.complete(either);
    }

    protected static void completeFutureForError(
        @NonNull final CompletableFuture<Either<BillingResult, AuthToken>> future,
        @NonNull final String errorMessage,
        @Nullable final Throwable cause
    ) {
        // Both overloads report failure as ERROR, so callers see one code for every
        // authentication error.
        future.complete(Either.left(
            BillingResult.create(BillingClient.BillingResponseCode.ERROR, errorMessage, cause)));
    }

    protected static void completeFutureForError(
        @NonNull final CompletableFuture<Either<BillingResult, AuthToken>> future,
        @NonNull final String errorMessage) {
        future.complete(Either.left(
            BillingResult.create(BillingClient.BillingResponseCode.ERROR, errorMessage)));
    }

    /**
     * @see IAuthenticator#allowsAuthTokenRefresh(AuthToken)
     */
    @AnyThread
    @Override
    @NonNull
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull AuthToken authToken) {
        // The result depends on XLogin.canRefreshToken(), and the supplier wraps the given token
        // in an AuthRefreshToken.
        return OptionalUtils.of(XLogin.canRefreshToken(),
            () -> new AuthRefreshToken(authToken));
    }

    /**
     * @see IAuthenticator#hasAuthTokenExpired(AuthToken)
     */
    @AnyThread
    @Override
    public boolean hasAuthTokenExpired(@NonNull final AuthToken authToken) {
        // The answer comes from XLogin's own token state, not from the passed AuthToken.
        return XLogin.isTokenExpired();
    }

    /**
     * @see IAuthenticator#refreshAuthToken(AuthRefreshToken, Context, ThreadPool)
     */
    @AnyThread
    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
        @NonNull final AuthRefreshToken authRefreshToken,
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool) {
        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        // The future is only completed by one of the two callback methods, so it stays pending
        // until XLogin calls back.
        XLogin.refreshToken(new RefreshTokenCallback() {
            @AnyThread
            @Override
            @SuppressWarnings({"ProhibitedExceptionDeclared", "ProhibitedExceptionThrown"})
            public void onError(@Nullable final Throwable throwable,
                                @Nullable final String errorMessage) {
                // String.format writes a null errorMessage as the text null, and the throwable,
                // which may also be null, is kept as the cause.
                completeFutureForError(future, String.format("Privonor authentication token refreshing has failed ('%s')", errorMessage), throwable);
            }

            @AnyThread
            @Override
            public void onSuccess() {
                Logger.verbose("Privonor authenticator successfully refreshed the token.");
                completeFutureForCurrentAuthToken(future);
            }
        });
        return future;
    }
}
