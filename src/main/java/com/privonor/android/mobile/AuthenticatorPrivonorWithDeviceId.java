/*
 * Authenticates through XLogin by device ID and turns its callback into a future of billing result
 * or auth token. Each call initialises XLogin with the login config built once in the constructor,
 * starts the device-ID flow and returns the future at once. The callback later completes the
 * future with the current auth token or an error. A synchronous exception from init or start
 * completes it with an error instead.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.AuthViaDeviceIdCallback;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithDeviceId extends IAuthenticatorPrivonorWithOAuth2 {
    @NonNull private final LoginConfig loginConfig;

    AuthenticatorPrivonorWithDeviceId(@NonNull final Config.Integration.Privonor.Authentication.ForOAuth2 config) {
        loginConfig = AuthUtilsPrivonor.makeLoginConfig(config);
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        final var future = new CompletableFuture<Either<BillingResult, AuthToken>>();

        try {
            final var watch = new StartStopWatch();
            // Init runs again on every authenticate, before the flow starts, and its duration is
            // logged.
            XLogin.init(context, loginConfig);
            watch.stop(false, "Initialized XLogin", Logger::debug);

            XLogin.authenticateViaDeviceId(
                    new AuthViaDeviceIdCallback() {
                        @Override
                        public void onError(@Nullable Throwable error, @Nullable String message) {
                            // A null message is formatted as the text null, giving "Privonor
                            // authentication with device ID has failed ('null')".
                            completeFutureForError(
                                    future,
                                    String.format(Locale.getDefault(), "Privonor authentication with device ID has failed ('%s')", message),
                                    error
                            );
                        }

                        @Override
                        public void onSuccess() {
                            Logger.verbose("Privonor authentication with device ID has completed");
                            completeFutureForCurrentAuthToken(future);
                        }
                    },
                    null
            );

            watch.stop("Started XLogin authentication", Logger::debug);
        } catch (Exception e) {
            completeFutureForError(future, "Failed to authenticate", e);
        }

        return future;
    }
}
