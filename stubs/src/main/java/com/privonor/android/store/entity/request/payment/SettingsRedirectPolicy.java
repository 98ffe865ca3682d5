/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

/** When and how the payment page sends the user back to the app. */
public final class SettingsRedirectPolicy {
    private final String redirectConditions;
    private final int delay;
    private final String statusForManualRedirection;
    private final String redirectButtonCaption;

    public SettingsRedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection,
            String redirectButtonCaption) {
        this.redirectConditions = redirectConditions;
        this.delay = delay;
        this.statusForManualRedirection = statusForManualRedirection;
        this.redirectButtonCaption = redirectButtonCaption;
    }
}
