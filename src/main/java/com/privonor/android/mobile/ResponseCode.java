/*
 * Maps numeric billing response codes to names by a linear search over the constants, with UNKNOWN
 * for anything that has no name.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The names of BillingClient.BillingResponseCode values.
 */
enum ResponseCode {
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    NETWORK_ERROR(12),
    /**
     * UNKNOWN's own code is Integer.MIN_VALUE, so a lookup of that value also returns UNKNOWN, the
     * same as any unnamed code.
     */
    UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    ResponseCode(int code) { this.code = code; }

    /**
     * UNKNOWN for a code that has no name.
     */
    @AnyThread
    @NonNull
    static ResponseCode fromResponseCode(int code) {
        // The codes 9, 10 and 11 have no constant, so a lookup of 10, for example, reaches the
        // fallback and returns UNKNOWN.
        for (ResponseCode responseCode : values())
            if (responseCode.code == code)
                return responseCode;
        return UNKNOWN;
    }
}
