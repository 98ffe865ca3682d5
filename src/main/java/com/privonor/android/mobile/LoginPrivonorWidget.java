/*
 * Runs an interactive login. It configures the login library for a login UUID and an OAuth2 client
 * and reuses a token already held unless told to show the widget anyway. Otherwise it opens a
 * proxy activity that hosts the widget and passes the widget's activity result back. The work runs
 * on the main thread, and the outcome travels through a CompletableFuture holding either an Error
 * or a Result. start hands that outcome to its consumer on the main thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Runs the Privonor Login widget authentication and reports the stored token, refresh token and
 * expiry.
 */
public final class LoginPrivonorWidget {
    /**
     * Immutable request for one login; each with-method builds a new Args from the current getters
     * and changes only one value.
     */
    public static final class Args {
        @NonNull
        private final LoginUuid loginUuid;

        @NonNull
        private final OAuth2ClientId oauth2ClientId;

        /**
         * Null is passed straight through to startAuthWithPrivonorWidget as the locale argument.
         */
        @Nullable
        private final LocaleInfo locale;

        /**
         * When true, the widget opens even if a current token can be read; when false, a readable
         * token completes the login at once.
         */
        private final boolean showIfTokenNotExpired;

        /**
         * Defaults to no locale and to reusing an available token.
         */
        public Args( @NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId ) {
            this( loginUuid, oauth2ClientId, null, false );
        }

        public Args(
            @NonNull LoginUuid loginUuid,
            @NonNull OAuth2ClientId oauth2ClientId,
            @Nullable LocaleInfo locale,
            boolean showIfTokenNotExpired )
        {
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.showIfTokenNotExpired = showIfTokenNotExpired;
        }

        @AnyThread
        @Nullable
        public LocaleInfo getLocale() { return locale; }

        @AnyThread
        @NonNull
        public LoginUuid getLoginUuid() { return loginUuid; }

        @AnyThread
        @NonNull
        public OAuth2ClientId getOAuth2ClientId() { return oauth2ClientId; }

        @AnyThread
        public boolean isShowIfTokenNotExpired() { return showIfTokenNotExpired; }

        @AnyThread
        @NonNull
        LoginConfig toLoginConfig() {
            // Built afresh on each call from the UUID and client ID only; the locale and the show
            // flag do not go into the config.
            return AuthUtilsPrivonor.makeLoginConfig( loginUuid, oauth2ClientId );
        }

        @AnyThread
        @NonNull
        public Args withLocale( @Nullable LocaleInfo localeOrNull ) {
            return new Args(
                getLoginUuid(),
                getOAuth2ClientId(),
                localeOrNull,
                isShowIfTokenNotExpired()
            );
        }

        @AnyThread
        @NonNull
        public Args withLoginUuid( @NonNull LoginUuid loginUuid ) {
            return new Args(
                loginUuid,
                getOAuth2ClientId(),
                getLocale(),
                isShowIfTokenNotExpired()
            );
        }

        @AnyThread
        @NonNull
        public Args withOAuth2ClientId( @NonNull OAuth2ClientId oauth2ClientId ) {
            return new Args(
                getLoginUuid(),
                oauth2ClientId,
                getLocale(),
                isShowIfTokenNotExpired()
            );
        }

        @AnyThread
        @NonNull
        public Args withShowIfTokenNotExpired( boolean showIfTokenNotExpired ) {
            return new Args(
                getLoginUuid(),
                getOAuth2ClientId(),
                getLocale(),
                showIfTokenNotExpired
            );
        }
    }

    /**
     * Outcome of a successful login; the nullable fields are handed out as Optional.
     */
    public static final class Result {
        @NonNull
        private final AuthToken token;

        @Nullable
        private final String refreshToken;

        @Nullable
        private final Date tokenExpiryTime;

        public Result(
            @NonNull AuthToken token,
            @Nullable String refreshToken,
            @Nullable Date tokenExpiryTime )
        {
            this.token = token;
            this.refreshToken = refreshToken;
            this.tokenExpiryTime = tokenExpiryTime;
        }

        @AnyThread
        @NonNull
        public Optional<String> getRefreshToken() { return Optional.ofNullable( refreshToken ); }

        @AnyThread
        @NonNull
        public AuthToken getToken() { return token; }

        @AnyThread
        @NonNull
        public Optional<Date> getTokenExpiryTime() { return Optional.ofNullable( tokenExpiryTime ); }
    }

    @AnyThread
    @NonNull
    private static Either<Error, Result> makeResultForCurrentToken() {
        // A Left from getCurrentAuthToken passes through unchanged. Otherwise the refresh token is
        // read only when XLogin reports it can refresh. The expiry, counted in seconds, becomes a
        // Date in milliseconds, so 60 becomes new Date(60000), and the long literal keeps the
        // product in long arithmetic.
        return AuthUtilsPrivonor
            .getCurrentAuthToken()
            .mapRight( (token) ->
                new Result(token,
                    XLogin.canRefreshToken() ?
                        XLogin.getRefreshToken()
                        : null
                    ,
                    Optional.ofNullable( XLogin.getTokenExpireTime() ).map(
                        (timeInSeconds) -> new Date( timeInSeconds * 1000L )
                    ).orElse( null )
                )
            );
    }

    /**
     * Package-level access to the same current-token result, also used by the success callback
     * below.
     */
    static Either<Error, Result> resultForCurrentToken() { return makeResultForCurrentToken(); }

    @AnyThread
    public static void start(
        @NonNull Context context,
        @NonNull Args args,
        @NonNull Consumer<Either<Error, Result>> onResult )
    {
        // The consumer is scheduled onto the main thread once the future completes, whichever
        // thread completed it.
        FutureUtils.ifCompleted(
            LoginPrivonorWidget.startInternal( context, args ),
            (result) -> MainThreadScheduler.schedule( () -> onResult.accept( result ) )
        );
    }

    @AnyThread
    @NonNull
    @SuppressWarnings("UnnecessaryLocalVariable")
    static CompletableFuture<Either<Error, Result>> startInternal( @NonNull Context context, @NonNull Args args ) {
        // Returned at once and completed later, either by the main-thread task or by the widget
        // callbacks.
        final CompletableFuture<Either<Error, Result>> resultFuture = new CompletableFuture<>();

        // XLogin is initialized and used on the main thread.
        MainThreadScheduler.schedule( () -> {
            // Shared by every stage below, including the callbacks; each stage passes its message
            // and Logger::debug to stop.
            final StartStopWatch startStopWatch = new StartStopWatch();

            // The proxy is opened from an Activity, so any other Context completes the future with
            // an error without touching XLogin.
            if( context instanceof Activity ) {
                final Activity activity = (Activity) context;

                try {
                    // XLogin is set up here before the current token is read or the widget
                    // started, and this happens again on every call.
                    XLogin.init( context, args.toLoginConfig() );

                    startStopWatch.stop( false, "Initialized XLogin", Logger::debug );

                    // asRight turns the Either into an Optional, and the filter empties it when
                    // the caller asked for the widget anyway. A readable token with the flag false
                    // completes at once; a Left or a true flag leads to the proxy.
                    Optional<Result> maybeCompleted = makeResultForCurrentToken()
                        .asRight()
                        .filter( (result) -> !args.isShowIfTokenNotExpired() );

                    if( maybeCompleted.isPresent() ) {
                        FutureUtils.completeAsRight( resultFuture, maybeCompleted.get() );
                    } else {
                        // The proxy reports two events: once it is open the widget is started from
                        // it, and once it closes its activity result is passed to XLogin to finish
                        // authentication.
                        ProxyActivity.open(
                            activity,
                            new ProxyActivity.IListener() {
                                @Override
                                public void onProxyActivityOpened( @NonNull Activity activity ) {
                                    startStopWatch.stop( false, "Opened a proxy activity for authentication widget", Logger::debug );

                                    // The widget is started from the proxy activity passed in,
                                    // which shadows the caller's Activity inside this method.
                                    XLogin.startAuthWithPrivonorWidget(
                                        activity,
                                        new StartPrivonorWidgetAuthCallback() {
                                            @Override
                                            public void onAuthStarted() {
                                                Logger.verbose( "Authentication widget has been successfully opened." );

                                                startStopWatch.stop( false, "Opened an authentication widget", Logger::debug );
                                            }

                                            @Override
                                            public void onError(
                                                @Nullable Throwable cause,
                                                @Nullable String errorMessage )
                                            {
                                                // The message embeds errorMessage, and a null
                                                // errorMessage is formatted as the text "null".
                                                FutureUtils.completeAsError(
                                                    resultFuture,
                                                    String.format(
                                                        Locale.getDefault(),
                                                        "Failed to open authentication widget (%s)", errorMessage
                                                    ),
                                                    cause
                                                );
                                            }
                                        },
                                        Optional.ofNullable(args.getLocale()).map( LocaleInfo::toString ).orElse( null )
                                    );
                                }

                                @Override
                                public void onProxyActivityClosed( @Nullable ProxyActivity.Result resultOrNull ) {
                                    startStopWatch.stop( false, "Closed the authentication widget's proxy activity", Logger::debug );

                                    if( resultOrNull != null ) {
                                        // Here activity is the caller's Activity captured from the
                                        // enclosing scope, because the parameter of
                                        // onProxyActivityOpened is not in scope. The request code,
                                        // result code and data come from the proxy's activity
                                        // result.
                                        XLogin.finishAuthWithPrivonorWidget(
                                            activity,
                                            resultOrNull.getRequestCode(),
                                            resultOrNull.getCode(),
                                            resultOrNull.getData(),
                                            new FinishPrivonorWidgetAuthCallback() {
                                                @Override
                                                public void onAuthCancelled() {
                                                    Logger.verbose( "Authentication via the widget has been canceled." );

                                                    startStopWatch.stop( false, "Authentication widget cancelled", Logger::debug );

                                                    FutureUtils.completeAsError( resultFuture, "Authentication using the widget has been canceled." );
                                                }

                                                @Override
                                                public void onAuthSuccess() {
                                                    Logger.verbose( "Authentication using the widget has been successful." );

                                                    startStopWatch.stop( false, "Authentication widget succeeded", Logger::debug );

                                                    // Success reads whatever token XLogin now holds, so
                                                    // the future still gets a Left if no current token
                                                    // can be read.
                                                    resultFuture.complete(
                                                        resultForCurrentToken()
                                                    );
                                                }

                                                @Override
                                                public void onAuthError(
                                                    @Nullable Throwable cause,
                                                    @Nullable String errorMessage )
                                                {
                                                    startStopWatch.stop( false, "Authentication widget failed", Logger::debug );

                                                    FutureUtils.completeAsError(
                                                        resultFuture,
                                                        String.format(
                                                            Locale.getDefault(),
                                                            "Authentication using the widget has failed (%s).", errorMessage
                                                        ),
                                                        cause
                                                    );
                                                }
                                            }
                                        );
                                    } else {
                                        // A null result means the proxy closed without an activity
                                        // result, so there is nothing to hand to
                                        // finishAuthWithPrivonorWidget.
                                        FutureUtils.completeAsError(
                                            resultFuture,
                                            "Privonor Login activity closed unexpectedly."
                                        );
                                    }
                                }
                            }
                        );
                    }
                } catch( Exception cause ) {
                    // This catches exceptions thrown while initializing XLogin, reading the token
                    // or opening the proxy. The callbacks run later, outside this block, so their
                    // exceptions are not caught here.
                    Logger.errorD( "Failed to start a proxy activity for an authentication widget.", cause );

                    FutureUtils.completeAsError( resultFuture, "Failed to open an authentication widget.", cause );
                }
            } else {
                Logger.errorD( "Failed to start a proxy activity for authenticationwidget due to context not being an activity." );

                FutureUtils.completeAsError( resultFuture, "Failed to open an authentication widget." );
            }
        } );

        return resultFuture;
    }
}
