/*
 * Immutable holder for an account id string and a profile id string, either of which may be null.
 * The constructor stores them as given, without checking for empty strings, and the getters return
 * them unchanged.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

final class AccountIdentifiers {
    @Nullable private final String obfuscatedAccountId;
    @Nullable private final String obfuscatedProfileId;

    AccountIdentifiers(@Nullable final String obfuscatedAccountId,
                       @Nullable final String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    @Nullable
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    @Nullable
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
