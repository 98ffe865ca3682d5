/*
 * Preallocated BillingResult values that the billing client can return instead of building new
 * ones. Each pairs a response code with a fixed debug message. A caller can branch on the code and
 * read the message for which case it was.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The fixed results of the billing client.
 */
final class BillingResultHelper {
    /**
     * The success result carries an empty message.
     */
    @NonNull static final BillingResult OK = BillingResult.create(BillingClient.BillingResponseCode.OK, "");
    @NonNull static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "The client is disconnected");
    /**
     * A second connect while a connection is under way is reported as DEVELOPER_ERROR, a caller
     * error, not a service error.
     */
    @NonNull static final BillingResult ALREADY_CONNECTING = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
    @NonNull static final BillingResult INTERNAL_ERROR = BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Internal error");
    /**
     * An empty product list is likewise reported as DEVELOPER_ERROR.
     */
    @NonNull static final BillingResult EMPTY_SKU_LIST = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "No product was given");
    @NonNull static final BillingResult UNKNOWN_FEATURE = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
    /**
     * From here on each result uses FEATURE_NOT_SUPPORTED. Callers can treat every one of them
     * alike by code, while the message names the feature.
     */
    @NonNull static final BillingResult NOT_SUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported");
    @NonNull static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Buying several products at once is not supported");
    @NonNull static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported");
    @NonNull static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported");
    @NonNull static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "In-app messages are not supported");
    @NonNull static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing config is not supported");
    @NonNull static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Alternative billing is not supported");
    @NonNull static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Price change confirmation is not supported");

    /**
     * Private constructor: no instances can be made outside this class.
     */
    private BillingResultHelper() {
    }
}
