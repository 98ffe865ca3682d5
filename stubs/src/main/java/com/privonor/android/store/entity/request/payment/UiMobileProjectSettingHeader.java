/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

/** The payment page's header on phones. */
public final class UiMobileProjectSettingHeader {
    private final boolean closeButton;
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButton, String closeButtonIcon) {
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
