package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The fixed results of the billing client.
 */
final class BillingResultHelper {
    @NonNull static final BillingResult OK = BillingResult.create(0, "");
    @NonNull static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(-1, "The client is disconnected");
    @NonNull static final BillingResult ALREADY_CONNECTING = BillingResult.create(5, "The client is already connecting");
    @NonNull static final BillingResult INTERNAL_ERROR = BillingResult.create(6, "Internal error");
    @NonNull static final BillingResult EMPTY_SKU_LIST = BillingResult.create(5, "No product was given");
    @NonNull static final BillingResult UNKNOWN_FEATURE = BillingResult.create(5, "Unknown feature");
    @NonNull static final BillingResult NOT_SUPPORTED = BillingResult.create(-2, "Not supported");
    @NonNull static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(-2, "Buying several products at once is not supported");
    @NonNull static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(-2, "Subscriptions are not supported");
    @NonNull static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(-2, "Subscription updates are not supported");
    @NonNull static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(-2, "In-app messages are not supported");
    @NonNull static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(-2, "Billing config is not supported");
    @NonNull static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(-2, "Alternative billing is not supported");
    @NonNull static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(-2, "Price change confirmation is not supported");

    private BillingResultHelper() {
    }
}
