/*
 * Authenticates by getting a JWT from the server for a device identity, built by the configured
 * method (random UUID or native device ID). The identity holder makes that identity lazily on the
 * first successful call and then reuses it. Each authentication requests a fresh JWT with the
 * login UUID and the force-logout flag, and maps the outcome to a billing result or an auth token.
 * Tokens are reported as never expiring and never refreshable, and a refresh call simply
 * authenticates again.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithAutoJWT extends IAuthenticator {
    /**
     * Keeps one identity per authenticator, so repeated authentications reuse the same identity
     * instead of creating a new one each time.
     */
    private static final class IdentityHolder {
        @NonNull
        private final Config.Integration.Privonor.Authentication.ForAutoJWT.Method method;

        /**
         * Volatile so that the unlocked read in getIdentity sees a value written inside the
         * synchronized block.
         */
        @Nullable private volatile RequestJWTIdentity identity;

        public IdentityHolder(@NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT.Method method) {
            this.method = method;
        }

        private static Either<Error, RequestJWTIdentity> createIdentity(@NonNull final Context context, @NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT.Method method) {
            switch (method) {
                case RANDOM_UUID:
                    return RequestJWTIdentity.withUuid();

                case NATIVE_DEVICE_ID:
                    return RequestJWTIdentity.withDeviceId(context);

                default:  // Silence Java complaining on not all enum cases being handled
                    return Either.left(Error.forMessage("Unknown JWT method: " + method));
            }
        }

        @NonNull
        public Either<Error, RequestJWTIdentity> getIdentity(@NonNull final Context context) {
            // Fast path without locking once an identity exists; the lock is taken only while none
            // has been created yet.
            RequestJWTIdentity current = identity;
            if (current != null) {
                return Either.right(current);
            }

            synchronized (this) {
                // Read again under the lock, because another thread may have created the identity
                // between the first check and taking the lock.
                current = identity;
                if (current != null) {
                    return Either.right(current);
                }

                Logger.debug("AutoJWT method: " + method);

                final Either<Error, RequestJWTIdentity> result = createIdentity(context, method);
                // A failed creation leaves the field null, so the error is returned now and a
                // later call tries again instead of keeping the failure.
                identity = result.getRightOr((RequestJWTIdentity) null);
                return result;
            }
        }
    }

    @NonNull
    private final LoginUuid loginUuid;

    private final boolean forceLogoutExistingJWTs;

    @NonNull
    private final IdentityHolder identityHolder;

    AuthenticatorPrivonorWithAutoJWT(@NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT config) {
        loginUuid = config.loginUuid;
        forceLogoutExistingJWTs = config.forceLogoutExistingJWTs;
        identityHolder = new IdentityHolder(config.method);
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
    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        // getIdentity runs on the calling thread while the future is built. The server request
        // runs only when it yields an identity; otherwise its error passes straight to the mapping
        // step.
        return FutureUtils
                .flatMapRight(
                        CompletableFuture.completedFuture(identityHolder.getIdentity(context)),
                        identity -> Server.requestJWTAsync(identity, loginUuid, forceLogoutExistingJWTs, null, threadPool),
                        threadPool.getExecutorService()
                )
                .thenApplyAsync(
                        result -> result.mapBoth(Error::toBillingResult, JWT::toAuthToken),
                        threadPool.getExecutorService()
                );
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        return authenticateImpl(context, threadPool);
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(@NonNull final AuthRefreshToken authRefreshToken, @NonNull final Context context, @NonNull final ThreadPool threadPool) {
        // The refresh token is ignored, so a refresh is a full new JWT request.
        return authenticateImpl(context, threadPool);
    }
}
