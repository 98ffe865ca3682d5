/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

/** How an order is to be paid. */
public final class PaymentOptions {
    private final String currency;
    private final String locale;
    private final String country;
    private final boolean isSandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;

    public PaymentOptions(String currency, String locale, String country, boolean isSandbox,
            PaymentProjectSettings settings, CustomParameters customParameters) {
        this.currency = currency;
        this.locale = locale;
        this.country = country;
        this.isSandbox = isSandbox;
        this.settings = settings;
        this.customParameters = customParameters;
    }
}
