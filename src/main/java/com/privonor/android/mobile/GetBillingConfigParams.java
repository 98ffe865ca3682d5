package com.privonor.android.mobile;

/**
 * Asks for the billing config; it has no options.
 */
final class GetBillingConfigParams {
}
