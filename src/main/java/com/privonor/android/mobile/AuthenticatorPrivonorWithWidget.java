/*
 * Authenticates by starting the Privonor login widget and turning its result into an auth token.
 * On the pool's executor, each authenticate maps a widget error to a billing result and a success
 * to its token.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithWidget extends IAuthenticatorPrivonorWithOAuth2 {
    @NonNull private final LoginPrivonorWidget.Args loginArgs;
    @NonNull private final Config.Integration.Privonor.Authentication.ForWidget config;

    AuthenticatorPrivonorWithWidget(@NonNull final Config.Integration.Privonor.Authentication.ForWidget config) {
        // Built once, so every authenticate reuses the same login UUID, OAuth2 client ID and
        // locale; an absent locale is passed as null.
        loginArgs = new LoginPrivonorWidget.Args(
                config.loginUuid,
                config.oauth2ClientId,
                config.getLocale().orElse(null),
                false
        );

        this.config = config;
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        return FutureUtils.mapBoth(
                LoginPrivonorWidget.startInternal(context, loginArgs),
                Error::toBillingResult,
                LoginPrivonorWidget.Result::getToken,
                threadPool.getExecutorService()
        );
    }
}
