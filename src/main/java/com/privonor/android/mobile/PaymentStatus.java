package com.privonor.android.mobile;

/**
 * Where a store order's payment stands.
 */
public enum PaymentStatus {
    NEW,
    DONE
}
