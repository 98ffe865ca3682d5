/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

/** The payment page's settings for an order. */
public final class PaymentProjectSettings {
    private final UiProjectSetting ui;
    private final String paymentMethod;
    private final String returnUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalId;
    private final String currency;

    public PaymentProjectSettings(UiProjectSetting ui, String paymentMethod, String returnUrl,
            SettingsRedirectPolicy redirectPolicy, String externalId, String currency) {
        this.ui = ui;
        this.paymentMethod = paymentMethod;
        this.returnUrl = returnUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalId = externalId;
        this.currency = currency;
    }
}
