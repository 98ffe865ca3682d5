package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory {

    @NonNull
    private static Either<Error, IAuthenticator> createAuthenticator(
            @NonNull final IAuthentication config
            ) {
        // Only Privonor authentication configs are supported. Any other config gives a left error
        // rather than an exception.
        if (config instanceof Config.Integration.Privonor.Authentication)
            return Either.right(
                    createAuthenticatorForPrivonor(
                            (Config.Integration.Privonor.Authentication) config
                    )
            );

        return Either.left(Error.forMessage("Failed to create an authenticator for an unknown configuration"));
    }

    @NonNull
    private static IAuthenticator createAuthenticatorForPrivonor(
            @NonNull final Config.Integration.Privonor.Authentication config
    ) {
        // The constructor is chosen by config variant: device id, JWT, auto JWT, or widget. This
        // order must match the parameter order of fold.
        return config.fold(
                AuthenticatorPrivonorWithDeviceId::new,
                AuthenticatorPrivonorWithJWT::new,
                AuthenticatorPrivonorWithAutoJWT::new,
                AuthenticatorPrivonorWithWidget::new
        );
    }

    /**
     * Creates a {@link IAuthenticator} based on the {@link IAuthentication} configuration
     * and delegates the authentication-related actions to that {@link IAuthenticator} to perform them.
     *
     * Currently, only Privonor is supported.
     *
     * @see IAuthenticator#authenticate(Context context, ThreadPool threadPool)
     */
    @NonNull
    public static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            @NonNull final IAuthentication config,
            @NonNull final Context context,
            @NonNull final ThreadPool threadPool
    ) {
        // A creation error becomes an already-completed left BillingResult. A successful token is
        // always wrapped as WithNewToken, and that mapping runs on the thread pool's executor.
        return createAuthenticator(config).fold(
                error -> FutureUtils.completedAsLeft(error.toBillingResult()),
                authenticator -> authenticator
                    .authenticate(context, threadPool)
                    .thenApplyAsync(
                            resultOrToken -> resultOrToken.mapRight(
                                    authToken -> AuthPayload.forNewToken(
                                            new AuthenticatorWithToken(authToken, authenticator)
                                    )
                            ),
                            threadPool.getExecutorService()
                    )
        );
    }
}
