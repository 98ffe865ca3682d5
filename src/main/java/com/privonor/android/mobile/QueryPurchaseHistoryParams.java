package com.privonor.android.mobile;

/**
 * Asks for the purchase history; it has no options.
 */
final class QueryPurchaseHistoryParams {
}
