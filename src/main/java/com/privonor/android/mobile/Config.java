package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;

/**
 * The billing client's settings together with its store integration.
 */
@AnyThread
public final class Config extends ConfigWithoutIntegration {
    @NonNull private final Integration.Privonor integration;

    public Config(@NonNull Common common, @NonNull Integration.Privonor integration,
                  @NonNull Payments payments, @NonNull Analytics analytics) {
        super(common, payments, analytics);
        this.integration = integration;
    }

    @NonNull public Integration.Privonor getIntegration() { return integration; }

    public static final class Integration {
        private Integration() {
        }

        @NonNull
        public static Privonor forPrivonor(@NonNull Privonor.Authentication authentication) {
            return new Privonor(authentication);
        }

        /**
         * The Privonor store, signed in to as its authentication says.
         */
        public static final class Privonor {
            @NonNull private final Authentication authentication;

            private Privonor(@NonNull Authentication authentication) { this.authentication = authentication; }

            @NonNull public Authentication getAuthentication() { return authentication; }

            /**
             * One of four ways to sign in to a store project; fold picks the one it is.
             */
            public abstract static class Authentication implements IAuthentication {
                @NonNull public final ProjectId projectId;

                private Authentication(@NonNull ProjectId projectId) { this.projectId = projectId; }

                /**
                 * Signs in with a JWT that the login server issues for this device's own ID.
                 */
                @NonNull
                public static ForAutoJWT forAutoJWT(@NonNull ProjectId projectId, @NonNull LoginUuid loginUuid) {
                    return new ForAutoJWT(projectId, loginUuid, false, ForAutoJWT.Method.NATIVE_DEVICE_ID);
                }

                /**
                 * Applies the function for the way that this is.
                 */
                public final <R> R fold(@NonNull Function<ForOAuth2, R> forOAuth2, @NonNull Function<ForJWT, R> forJWT,
                                        @NonNull Function<ForAutoJWT, R> forAutoJWT, @NonNull Function<ForWidget, R> forWidget) {
                    if (this instanceof ForWidget)
                        return forWidget.apply((ForWidget) this);
                    if (this instanceof ForOAuth2)
                        return forOAuth2.apply((ForOAuth2) this);
                    if (this instanceof ForJWT)
                        return forJWT.apply((ForJWT) this);
                    return forAutoJWT.apply((ForAutoJWT) this);
                }

                /** Through the login SDK with the device's ID. */
                public static class ForOAuth2 extends Authentication {
                    @NonNull public final LoginUuid loginUuid;
                    @NonNull public final OAuth2ClientId oauth2ClientId;

                    private ForOAuth2(@NonNull ProjectId projectId, @NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                    }
                }

                /** Through the login SDK's sign-in page. */
                public static final class ForWidget extends ForOAuth2 {
                    @Nullable private final LocaleInfo locale;

                    private ForWidget(@NonNull ProjectId projectId, @NonNull LoginUuid loginUuid,
                                      @NonNull OAuth2ClientId oauth2ClientId, @Nullable LocaleInfo locale) {
                        super(projectId, loginUuid, oauth2ClientId);
                        this.locale = locale;
                    }

                    @NonNull public Optional<LocaleInfo> getLocale() { return Optional.ofNullable(locale); }
                }

                /** With a JWT that the app already holds. */
                public static final class ForJWT extends Authentication {
                    @NonNull public final JWT jwt;

                    private ForJWT(@NonNull ProjectId projectId, @NonNull JWT jwt) {
                        super(projectId);
                        this.jwt = jwt;
                    }
                }

                /** With a JWT that the login server issues for an identity of the device. */
                public static final class ForAutoJWT extends Authentication {
                    public enum Method { RANDOM_UUID, NATIVE_DEVICE_ID }

                    @NonNull public final LoginUuid loginUuid;
                    /** Signs out the identity's earlier JWTs. */
                    public final boolean forceLogoutExistingJWTs;
                    @NonNull public final Method method;

                    private ForAutoJWT(@NonNull ProjectId projectId, @NonNull LoginUuid loginUuid,
                                       boolean forceLogoutExistingJWTs, @NonNull Method method) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                        this.method = method;
                    }
                }
            }
        }
    }
}
