/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

/** The payment page on phones; the defaults are the page's own. */
public final class MobileSettings {
    private final String mode;
    private final UiMobileProjectSettingHeader header;
    private final String footer;

    public MobileSettings() {
        this(null, null, null);
    }

    public MobileSettings(String mode, UiMobileProjectSettingHeader header, String footer) {
        this.mode = mode;
        this.header = header;
        this.footer = footer;
    }

    public String getMode() {
        return mode;
    }

    public String getFooter() {
        return footer;
    }
}
