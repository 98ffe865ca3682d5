/*
 * Stand-in for the vendor's payments SDK (no registry serves it): the payment status server's
 * invoice statuses, sent as their 1-based position here.
 */
package com.privonor.android.payments.entity.response;

public final class InvoicesDataResponse {
    public enum Status {
        CREATED,
        DONE,
        CANCELED
    }
}
