/*
 * Opens a web URL for the user and reports how the page was left. openUrl wraps openUrlInternal,
 * which on the main thread opens a ProxyActivity from the caller's Activity; once the proxy is up,
 * the query parameters are appended to the URL and CustomTrustedWebActivity launches it with the
 * cached session. The returned future completes when the proxy closes, with its result if it
 * produced one, and openUrl then delivers that result or an Error to the listeners on the main
 * thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.caching.PayStationCache;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lombok.val;

public final class WebUtils {

    /**
     * Callable from any thread; both listeners are scheduled onto the main thread. The success
     * listener gets null when the proxy closed without a result, and with no errorListener an
     * error is ignored.
     */
    @AnyThread
    public static void openUrl(
        @NonNull Context context,
        @NonNull String url,
        @Nullable List<QueryParam> queryParams,
        @NonNull Consumer<QueryResult> successListener,
        @Nullable Consumer<Error> errorListener
    ) {
        val result = openUrlInternal(context, url, queryParams);
        FutureUtils.ifCompleted(
            result,
            r -> r.voidFold(
                error -> {
                    if (errorListener != null) {
                        MainThreadScheduler.schedule(
                            () -> {
                                errorListener.accept(error);
                            }
                        );
                    }
                },
                maybeQr -> {
                    MainThreadScheduler.schedule(
                        () -> {
                            successListener.accept(maybeQr.orElse(null));
                        }
                    );
                }
            )
        );
    }

    /**
     * Returns at once; the future completes later, from the proxy's close callback or from the
     * catch below, and stays pending while the proxy is open.
     */
    @AnyThread
    static @NonNull CompletableFuture<Either<Error, Optional<QueryResult>>> openUrlInternal(
        @NonNull Context context,
        @NonNull String url,
        @Nullable List<QueryParam> queryParams
    ) {
        final CompletableFuture<Either<Error, Optional<QueryResult>>> result = new CompletableFuture<>();
        // The Activity work runs on the main thread; a non-Activity context, such as an
        // application context, fails there with IllegalArgumentException and completes the future
        // with an error.
        MainThreadScheduler.schedule(
            () -> {
                try {
                    if (!(context instanceof Activity)) {
                        throw new IllegalArgumentException("Context is not an activity");
                    }

                    ProxyActivity.open((Activity) context, new ProxyActivity.IListener() {
                        @Override
                        public void onProxyActivityOpened(@NonNull Activity activity) {
                            // Parameters are appended in list order after any query already in
                            // url, and Uri.Builder encodes names and values; a repeated name is
                            // appended again, not replaced.
                            val uriBuilder = Uri.parse(url).buildUpon();
                            if (queryParams != null) {
                                for (val queryParam: queryParams) {
                                    uriBuilder.appendQueryParameter(
                                        queryParam.getName().toString(),
                                        queryParam.getValue()
                                    );
                                }
                            }
                            final String preparedUrl = uriBuilder.build().toString();

                            Logger.debug(
                                "[WebUtils] Opening URL='"
                                    + preparedUrl
                                    + "' (query_params=["
                                    + queryParamsToString(queryParams).orElse("")
                                    + "])"
                            );
                            CustomTrustedWebActivity.getInstance().launch(
                                new CustomTrustedWebActivity.Request(
                                    activity,
                                    preparedUrl,
                                    7,
                                    new CustomTrustedWebActivity.SplashScreen(
                                        CustomTrustedWebActivityImageRef.getEmpty(),
                                        ImageView.ScaleType.CENTER,
                                        R.color.privonor_open_url_background,
                                        100
                                    )
                                ),
                                PayStationCache.Companion.getInstance(activity).getCachedSession()
                            );
                        }

                        @Override
                        public void onProxyActivityClosed(@Nullable ProxyActivity.Result activityResult) {
                            // The only success path: a null activityResult gives an empty
                            // Optional, which openUrl turns into a null QueryResult for the
                            // listener.
                            result.complete(
                                Either.right(
                                    Optional.ofNullable(activityResult)
                                        .map(r -> new QueryResult(r))
                                )
                            );
                        }
                    });
                } catch (Exception e) {
                    Logger.error("[WebUtils] Failed to open an URL", e);
                    // Exceptions thrown while checking the context or calling ProxyActivity.open
                    // land here; the message repeats the url and parameters for the error
                    // listener.
                    FutureUtils.completeAsError(
                        result,
                        "Failed to open an URL (url='" + url + "', query_params=["
                            + queryParamsToString(queryParams).orElse("")
                            + "])", e);
                }
            }
        );
        return result;
    }

    /**
     * Read-only view of the proxy activity's result: its result code and the optional data Intent
     * it returned.
     */
    public static final class QueryResult {

        @NonNull
        private final ProxyActivity.Result result;

        QueryResult(@NonNull ProxyActivity.Result result) {
            this.result = result;
        }

        public int getCode() {
            return result.getCode();
        }

        public @Nullable Intent getData() {
            return result.getData();
        }
    }

    /**
     * One name/value pair to append to the URL. The name is a NonEmptyString while the value may
     * be empty, and instances come only from the two create factories because the constructor is
     * private.
     */
    public static final class QueryParam {
        @NonNull
        private final NonEmptyString nameNE;

        @NonNull
        private final String value;

        private QueryParam(
            @NonNull NonEmptyString name,
            @NonNull String value
        ) {
            this.nameNE = name;
            this.value = value;
        }

        /**
         * When NonEmptyString.of gives no value, the result is a left Error with the empty-name
         * message rather than an exception.
         */
        public static Either<Error, QueryParam> create(
            @NonNull String name,
            @NonNull String value
        ) {
            return Either.ofOptional(
                NonEmptyString.of(name)
                    .map(n -> create(n, value)),
                () -> Error.forMessage("Query parameter name is empty.")
            );
        }

        /**
         * No check is needed here because the NonEmptyString type already carries the name.
         */
        public static QueryParam create(
            @NonNull NonEmptyString name,
            @NonNull String value
        ) {
            return new QueryParam(
                name,
                value
            );
        }

        public @NonNull
        NonEmptyString getName() {
            return nameNE;
        }

        public @NonNull
        String getValue() {
            return value;
        }
    }

    /**
     * Used only for log and error text; a null list gives an empty Optional, printed as empty
     * brackets, and each parameter is rendered with its own toString through
     * ListUtils.reduceToString.
     */
    static @NonNull
    private Optional<String> queryParamsToString(@Nullable List<QueryParam> queryParams) {
        return Optional.ofNullable(queryParams)
            .map(params -> ListUtils.reduceToString(params, Object::toString));
    }
}
