/*
 * Error value carried in the Left of Either: a message and an optional cause, with factories for
 * common cases and conversions to text and to a BillingResult.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@AnyThread
public final class Error {
    @NonNull
    public String message;
    @Nullable
    public Throwable throwable;

    public Error(
        @NonNull final String message,
        @Nullable final Throwable throwable
    ) {
        this.message = message;
        this.throwable = throwable;
    }

    @AnyThread
    @NonNull
    public static Error forMessage(@NonNull final String message) {
        return new Error(message, null);
    }

    /**
     * A failed call of the store's API.
     */
    @AnyThread
    @NonNull
    public static Error forApiException(@NonNull final Throwable throwable) {
        return forThrowable("Store request failed", throwable);
    }

    /**
     * The error that a failed result tells of.
     */
    @AnyThread
    @NonNull
    public static Error forErrorInfo(@NonNull final BillingResult errorInfo) {
        return forMessage(errorInfo.getDebugMessage());
    }

    @AnyThread
    @NonNull
    public static Error forNotImplemented() {
        // Returns one shared instance, created on the first call through the holder class's lazy
        // initialisation.
        return NotImplementedInstanceHolder.instance;
    }

    @AnyThread
    @NonNull
    public static Error forThrowable(
        @NonNull final String message,
        @Nullable final Throwable throwable
    ) {
        return new Error(message, throwable);
    }

    @AnyThread
    @NonNull
    public BillingResult toBillingResult() {
        // Uses toString's text, so the cause's message is included, paired with the ERROR response
        // code.
        return BillingResult.create(BillingClient.BillingResponseCode.ERROR, toString());
    }

    @AnyThread
    @NonNull
    @Override
    public String toString() {
        // Appends the cause's message in parentheses. E.g. "Failed" with a cause whose message is
        // "bad input" gives "Failed (bad input)", and a cause with a null message gives "Failed
        // (null)".
        return String.format(
            "%s%s",
            message,
            throwable != null ? " (" + throwable.getMessage() + ")" : ""
        );
    }

    @AnyThread
    @NonNull
    public Error withPrefix(@NonNull final String prefix) {
        // Returns a new Error and leaves this one unchanged. The prefix is joined with no
        // separator, so callers supply their own, as in "Sync: ".
        return new Error(prefix + message, throwable);
    }

    @AnyThread
    private static final class NotImplementedInstanceHolder {
        @NonNull
        public static final Error instance = Error.forMessage("Not implemented");
    }
}
