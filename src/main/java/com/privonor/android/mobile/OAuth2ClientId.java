package com.privonor.android.mobile;

import androidx.annotation.AnyThread;

/**
 * The OAuth 2.0 client ID of a login project.
 */
public final class OAuth2ClientId {
    private final int value;

    public OAuth2ClientId(int value) { this.value = value; }

    @AnyThread
    public int toInteger() { return value; }
}
