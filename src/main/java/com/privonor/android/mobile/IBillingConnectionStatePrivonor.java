package com.privonor.android.mobile;

/**
 * A connection state of the Privonor billing client.
 */
interface IBillingConnectionStatePrivonor extends IBillingConnectionState {
}
