/*
 * Pairs a billing response code with a debug message and classifies the result: isSuccessful is
 * true only for the OK code, isRecoverable is its negation, and isAnyOf tests the code against any
 * list. Instances are immutable and are made through the builder, either directly or through the
 * create factories, one of which appends a throwable's text to the message.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

@AnyThread
public final class BillingResult {

    /**
     * The two response codes grouped as recoverable, kept as a list so they can be passed to
     * isAnyOf.
     */
    @NonNull
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES = ListOfTwo.listOf(
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.NETWORK_ERROR
    );

    /**
     * Holds only OK; isSuccessful tests membership in this list.
     */
    @NonNull
    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = ListOfOne.listOf(
            BillingClient.BillingResponseCode.OK
    );

    @NonNull
    public static BillingResult create(@BillingClient.BillingResponseCode final int code,
                                       @NonNull final String message) {
        // Sets both fields through the builder; the message is stored as given, with no prefix.
        return newBuilder()
                .setResponseCode(code)
                .setDebugMessage(message)
                .build();
    }

    /**
     * Creates an error result for an operation attempted in the wrong connection state.
     */
    @NonNull
    static BillingResult forWrongState(
            @NonNull final String operationName,
            @NonNull final String requiredState,
            @NonNull final IBillingConnectionState state
    ) {
        // Always uses ERROR. The message is prefixed with the operation name.
        return BillingResult.create(
                BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage(
                        operationName + ": Failed due to the wrong",
                        requiredState,
                        state
                )
        );
    }

    @BillingClient.BillingResponseCode
    private final int responseCode;
    @NonNull
    private final String debugMessage;

    @NonNull
    public static BillingResult create(@BillingClient.BillingResponseCode final int code,
                                       @NonNull final String message,
                                       @Nullable final Throwable thrown) {
        // Appends ":\n" and the throwable's toString only when thrown is non-null; for example,
        // "Load failed" with an IllegalStateException("boom") gives "Load
        // failed:\njava.lang.IllegalStateException: boom".
        return BillingResult.create(
                code,
                String.format(
                        "%s%s",
                        message,
                        thrown != null ? ":\n" + thrown : ""
                )
        );
    }

    @NonNull
    public static BillingResult.Builder newBuilder() {
        return new Builder();
    }

    private BillingResult(@BillingClient.BillingResponseCode final int responseCode, @NonNull final String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /**
     * Determines whether this [BillingResult.getResponseCode] is one of the supplied [Integer]s.
     */
    @AnyThread
    public boolean isAnyOf(@NonNull final List<Integer> candidates) {
        // Each Integer candidate is unboxed and compared by value, so boxed identity does not
        // matter; an empty list gives false.
        return candidates.stream().anyMatch(code -> code == this.getResponseCode());
    }

    @AnyThread
    public boolean isRecoverable() {
        // Every code other than OK counts as recoverable.
        return !isSuccessful();
    }

    /**
     * Whether the response code is one of the successful response codes.
     */
    @AnyThread
    public boolean isSuccessful() {
        // True only when the code is OK, since that is the single entry in the list.
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @Override
    @NonNull
    public String toString() {
        // The debug message is appended as is, so an empty message leaves the text ending in
        // "Debug Message: ".
        return "Response Code: " + ResponseCode.fromResponseCode(this.responseCode).toString() + ", Debug Message: " + this.debugMessage;
    }

    @NonNull
    public String getDebugMessage() {
        return this.debugMessage;
    }

    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * No field is required: without setResponseCode the code is the int default 0, and without
     * setDebugMessage the message is "".
     */
    public static class Builder {

        @BillingClient.BillingResponseCode
        private int responseCode;
        private String debugMessage;

        private Builder() {
            this.debugMessage = "";
        }

        @NonNull
        public BillingResult build() {
            return new BillingResult(this.responseCode, this.debugMessage);
        }

        @NonNull
        public Builder setDebugMessage(@NonNull final String message) {
            this.debugMessage = message;
            return this;
        }

        @NonNull
        public Builder setResponseCode(@BillingClient.BillingResponseCode final int code) {
            this.responseCode = code;
            return this;
        }

    }
}
