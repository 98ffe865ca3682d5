/*
 * Bridges the XLogin library to this package: it reads the current login token into an AuthToken
 * and builds LoginConfig objects for the OAuth flow.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.Optional;

final class AuthUtilsPrivonor {
    @NonNull
    public static Either<Error, AuthToken> getCurrentAuthToken() {
        // A null token, an expired token, or a string that NonEmptyString.of rejects all end in
        // the same left Error. The expiry check runs only when a token is present.
        return Either.ofOptional(
                Optional.ofNullable(XLogin.getToken())
                        .filter(ignored -> !XLogin.isTokenExpired())
                        .flatMap(NonEmptyString::of)
                        .map(AuthToken::of),
                () -> Error.forMessage("Privonor current authentication token is either expired or not available.")
        );
    }

    @NonNull
    public static LoginConfig makeLoginConfig(
            @NonNull final LoginUuid loginUuid,
            @NonNull final OAuth2ClientId oauth2ClientId
    ) {
        return new LoginConfig

                .OauthBuilder()
                .setProjectId(loginUuid.toString())
                .setOauthClientId(oauth2ClientId.toInteger())

                .build();
    }

    @NonNull
    public static LoginConfig makeLoginConfig(
            @NonNull final Config.Integration.Privonor.Authentication.ForOAuth2 config
    ) {
        // Convenience overload that takes both ids from an OAuth2 authentication config.
        return makeLoginConfig(config.loginUuid, config.oauth2ClientId);
    }
}
