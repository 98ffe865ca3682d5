/*
 * Stand-in for the vendor's payments SDK (no registry serves it): the access token of an order's
 * payment page.
 */
package com.privonor.android.payments.data;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
