/*
 * Talks to the vendor's HTTP endpoints: getOrderStatusAsync fetches a payment's status with an
 * access token, and requestJWTAsync posts the device identity to obtain a JWT. Both build an
 * HttpUrl, let atServer redirect it when the privonor.server property is set, and hand the request
 * to sendRequest, which enqueues it on one lazily created shared OkHttpClient and completes a
 * future from OkHttp's callback. The callers then chain parseResponseBody and their own
 * status-code checks with flatMapRight, so transport and parse failures come back as a left Error
 * in the future instead of being thrown.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.val;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class Server {

    /** @noinspection SameParameterValue*/
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(
        @NonNull AccessToken accessToken,
        boolean useSandbox,
        @NonNull ThreadPool threadPool
    ) {
        // The sandbox flag only prefixes the host. For example, true gives
        // "sandbox-secure.privonor.com" and false gives "secure.privonor.com".
        val baseUrl = (useSandbox ? "sandbox-" : "") + "secure.privonor.com";

        // The builder encodes the token as a query parameter, so a token with reserved characters
        // still forms a valid URL.
        val url = new HttpUrl.Builder()
            .scheme("https")
            .host(baseUrl)
            .addPathSegments("paystation2/api/payments/status")
            .addQueryParameter("access_token", accessToken.getToken())
            .build();

        // GET is the Request.Builder default, so no method is set; atServer may swap scheme, host
        // and port for the override server.
        val request = new Request.Builder()
            .url(atServer(url))
            .build();

        // The result chains three steps: the transport result, the JSON parse of the body, then
        // status decoding, with the thread pool's executor passed to FutureUtils.map. Any code
        // other than 404, including a 5xx with a JSON body, goes to OrderStatusInfo.parse, which
        // returns a left Error when invoices_data is absent.
        return FutureUtils.map(
            sendRequest(request, "GetOrderStatusAsync"),
            e -> e.flatMapRight(
                response -> parseResponseBody(response, "GetOrderStatusAsync")
                    .flatMapRight(json -> {
                        // This branch runs only after the 404 body has parsed as JSON. A missing
                        // order has no completed order id.
                        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND)
                            // A missing order is reported as a cancelled one.
                            return Either.right(
                                new OrderStatusInfo(
                                    InvoicesDataResponse.Status.CANCELED,
                                    -1L,
                                    null
                                )
                            );
                        else
                            return OrderStatusInfo.parse(json);
                    })
            ),
            threadPool.getExecutorService()
        );
    }

    /**
     * Posts the device name and id as JSON to the login service's Android device endpoint, with
     * the project id from loginUuid and a with_logout flag of 1 or 0 in the query, and resolves to
     * the parsed JWT on HTTP 200 or to an Error built from the body otherwise.
     */
    @SuppressLint("HardwareIds")
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
        @NonNull RequestJWTIdentity identity,
        @NonNull LoginUuid loginUuid,
        boolean withLogout,
        @Nullable String payload,
        @NonNull ThreadPool threadPool
    ) {

        final RequestBody requestBody;
        // The body is built before the URL, so a JSONException ends the call with an already
        // completed left future and no request is sent.
        try {
            requestBody = RequestBody.create(
                new JSONObject()
                    .put("device", identity.deviceName.name)
                    .put("device_id", identity.deviceId.id)
                    .toString(),
                MediaType.parse("application/json")
            );
        } catch (JSONException e) {
            return FutureUtils.completedAsLeft(Error.forThrowable("Failed to request a JWT", e));
        }

        final HttpUrl url;
        // The Optional chain only threads one builder through the steps and is never empty, so the
        // final get() cannot throw. A non-null payload is cut to its first 499 characters, e.g. a
        // 600-character payload is sent as characters 0 to 498, and a null payload adds no
        // parameter.
        url = Optional.of(new HttpUrl.Builder())
            .map(
                builder -> builder
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/login/device/android")
                    .addQueryParameter("projectId", loginUuid.toUuid().toString())
                    .addQueryParameter("with_logout", withLogout ? "1" : "0")
            )
            .map(
                builder -> Optional.ofNullable(payload)
                    .map(value -> builder.addQueryParameter("payload", value.substring(0, Math.min(value.length(), 499))))
                    .orElse(builder)
            )
            .map(
                builder -> builder.build()
            )
            .get();
        // Logged before atServer runs, so the output shows the production host even when the
        // property redirects the request.
        Logger.debug("JWT request url: " + url);

        // post() makes this a POST carrying the JSON body; the server override applies here as
        // well.
        val request = new Request.Builder()
            .url(atServer(url))
            .post(requestBody)
            .build();

        // Unlike the status request, only HTTP 200 counts as success here; any other code whose
        // body is JSON becomes an Error through parseErrorResponse, while a non-JSON body already
        // fails in parseResponseBody.
        return FutureUtils.map(
            sendRequest(request, "RequestJWTAsync"),
            e -> e.flatMapRight(
                response -> parseResponseBody(response, "RequestJWTAsync")
                    .flatMapRight(json -> {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            // optString does not throw when token is absent; judging the value is
                            // left to JWT.parse.
                            val jwtString = json.optString("token");
                            return JWT.parse(jwtString);
                        } else {
                            // Example: status 401 with body {"error":{"code":"E1"}} gives "JWT
                            // request failed (code=401)" followed by lines for code=E1 and n/a for
                            // description and details.
                            return Either.left(parseErrorResponse(json, "JWT request failed", response.code()));
                        }
                    })
            ),
            threadPool.getExecutorService()
        );
    }

    /**
     * Where the vendor's hosts are reached. With the system property privonor.server set to a base
     * URL (e.g. http://127.0.0.1:8080), every request goes to that server, with the same path and
     * query; unset, to the host that the URL names.
     */
    @AnyThread
    @NonNull
    private static HttpUrl atServer(@NonNull HttpUrl url) {
        // Read on every call, so a change to the property applies from the next request on.
        val server = System.getProperty("privonor.server");
        if (server == null)
            return url;
        // HttpUrl.get throws IllegalArgumentException for a value that is not an http or https
        // URL; that exception leaves the calling method directly rather than through its future.
        val base = HttpUrl.get(server);
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * Adapts OkHttp's callback API to a CompletableFuture: the call is enqueued without blocking
     * and the future is completed on OkHttp's dispatcher thread. Every HTTP status, including 4xx
     * and 5xx, completes as a right Response; only an IOException such as a refused connection or
     * a timeout becomes a left Error. The caller takes over the Response and its body.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<Error, Response>> sendRequest(
        @NonNull Request request,
        @NonNull String logTag
    ) {

        val result = new CompletableFuture<Either<Error, Response>>();

        // All requests share the one client from getImpl, so its connection pool and dispatcher
        // are reused across calls.
        getImpl().getHttpClient()
            .newCall(request)
            .enqueue(new Callback() {

                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Logger.errorD(
                        String.format(
                            Locale.getDefault(),
                            "[%s] Sending a request has failed:\n%s",
                            logTag,
                            e
                        )
                    );
                    // The future completes normally with a left value rather than exceptionally,
                    // so callers handle transport errors the same way as parse errors.
                    result.complete(Either.left(Error.forThrowable("Sending a request has failed", e)));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    Logger.debug(
                        String.format(
                            Locale.getDefault(),
                            "[%s] Request has succeeded (code=%d)",
                            logTag,
                            response.code()
                        )
                    );
                    // The body is not read here; parseResponseBody consumes it later on the
                    // mapping step.
                    result.complete(Either.right(response));
                }
            });

        return result;
    }

    /**
     * Reads the whole body as a string and parses it as one JSON object; a missing body, an
     * IOException while reading, or text that is not a JSON object, such as an HTML error page or
     * a JSON array, comes back as a left Error instead of being thrown.
     */
    @AnyThread
    @NonNull
    private static Either<Error, JSONObject> parseResponseBody(
        @NonNull Response response,
        @NonNull String logTag
    ) {
        try {
            val responseBody = response.body();
            if (responseBody == null) {
                Logger.errorD(
                    String.format(
                        Locale.getDefault(),
                        "[%s] Response is empty",
                        logTag
                    )
                );
                return Either.left(Error.forMessage("Response body is missing"));
            }

            // string() reads the body fully and closes it, so the body cannot be read a second
            // time.
            val responseBodyString = responseBody.string();
            Logger.debug(
                String.format(
                    Locale.getDefault(),
                    "[%s] Response body: %d characters",
                    logTag,
                    responseBodyString.length()
                )
            );

            val responseJson = new JSONObject(responseBodyString);

            return Either.right(responseJson);
        } catch (Exception e) {
            Logger.errorD(
                String.format(
                    Locale.getDefault(),
                    "[%s] Failed to parse response body:\n%s",
                    logTag,
                    e
                )
            );
            return Either.left(Error.forThrowable("Failed to parse response body", e));
        }
    }

    /**
     * Builds one message from baseMessage, the HTTP code and, when the body has an error object,
     * its code, description and details, each defaulting to n/a. Without an error object the
     * suffix is empty, e.g. "JWT request failed (code=500)".
     */
    @AnyThread
    @NonNull
    private static Error parseErrorResponse(
        @NonNull JSONObject json,
        @NonNull String baseMessage,
        int responseCode
    ) {
        val errorDetails = Optional.ofNullable(json.optJSONObject("error"))
            .map(
                errorJson -> String.format(
                    Locale.getDefault(),
                    ":\n  code=%s\n  description=%s\n  details=%s\n",
                    errorJson.optString("code", "n/a"),
                    errorJson.optString("description", "n/a"),
                    errorJson.optString("details", "n/a")
                )
            )
            .orElse("");

        return Error.forMessage(
            String.format(
                Locale.getDefault(),
                "%s (code=%d)%s",
                baseMessage,
                responseCode,
                errorDetails
            )
        );
    }

    @NonNull
    private static Impl getImpl () {
        // The JVM initializes static fields only when a given class is first used.
        // So, here we use a static inner class in order to make the impl instance initialization lazy.
        return InstanceHolder.impl;
    }

    // Lazy holder idiom
    //
    private static class InstanceHolder {

        /**
         * JVM class initialization is thread-safe, so concurrent first calls still create exactly
         * one client.
         */
        @NonNull
        public static final Impl impl = new Impl();
    }

    private static class Impl {

        @NonNull
        public OkHttpClient getHttpClient() {

            return httpClient;
        }

        @NonNull
        private final OkHttpClient httpClient;

        public Impl() {

            // Default builder settings, so OkHttp's standard timeouts apply and no interceptors
            // are added.
            httpClient = new OkHttpClient.Builder().build();
        }
    }

    /**
     * Immutable result of a status request: the status, the invoice id and the optional id of the
     * completed order. The 404 path in getOrderStatusAsync builds one with invoice id -1 and no
     * order id.
     */
    public static final class OrderStatusInfo {

        @NonNull
        public InvoicesDataResponse.Status getStatus() {

            return status;
        }

        public long getInvoiceId() {

            return invoiceId;
        }

        @NonNull
        public Optional<Long> getCompletedOrderId() {

            // A null field is exposed as an empty Optional, so callers of this getter never see
            // null.
            return Optional.ofNullable(completedOrderId);
        }

        @NonNull
        private final InvoicesDataResponse.Status status;

        private final long invoiceId;

        @Nullable
        private final Long completedOrderId;

        public OrderStatusInfo(
            @NonNull InvoicesDataResponse.Status status,
            long invoiceId,
            @Nullable Long completedOrderId
        ) {
            this.status = status;
            this.invoiceId = invoiceId;
            this.completedOrderId = completedOrderId;
        }

        /**
         * Reads only the first entry of invoices_data and ignores any further invoices. Any
         * exception, such as a first entry that is not a JSON object, becomes a left Error.
         */
        public static @NonNull Either<Error, OrderStatusInfo> parse(@NonNull org.json.JSONObject jsonObject) {
            try {
                val invoicesData = jsonObject.optJSONArray("invoices_data");
                if (invoicesData == null || invoicesData.length() == 0) {
                    return Either.left(Error.forMessage("No invoices found in the response."));
                }

                val firstInvoiceData = invoicesData.getJSONObject(0);

                // optLong returns -1 both when invoice_id is absent and when it is not a number,
                // so a real id of -1 is rejected the same way.
                val invoiceId = firstInvoiceData.optLong("invoice_id", -1);
                if (invoiceId == -1) {
                    return Either.left(Error.forMessage("Missing or invalid `invoice_id`."));
                }

                val statusOrdinal = firstInvoiceData.optInt("status", -1);
                // The status field is 1-based: with N enum constants, 1 maps to values()[0] and N
                // to values()[N-1]; 0, N+1 or a missing field (-1) give null and an error.
                final InvoicesDataResponse.Status status = statusOrdinal >= 1 && statusOrdinal <= InvoicesDataResponse.Status.values().length
                    ? InvoicesDataResponse.Status.values()[statusOrdinal - 1]
                    : null;
                if (status == null) {
                    return Either.left(Error.forMessage("Invalid or missing status value: " + statusOrdinal));
                }

                // A negative or absent order_id becomes null, so 0 counts as a real order id.
                val completedOrderId = firstInvoiceData.optLong("order_id", -1);

                return Either.right(new OrderStatusInfo(
                    status,
                    invoiceId,
                    completedOrderId >= 0 ? completedOrderId : null
                ));
            } catch (Exception e) {
                return Either.left(Error.forThrowable("Error parsing OrderStatusInfo", e));
            }
        }
    }
}
