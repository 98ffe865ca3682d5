/*
 * Carries a Play Billing UserChoiceDetails object unchanged and returns it through a single
 * getter, without checking or copying it.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.android.billingclient.api.UserChoiceDetails;

final class GooglePlayUserChoiceDetailsPayload {
    @NonNull
    private final UserChoiceDetails userChoiceDetails;

    GooglePlayUserChoiceDetailsPayload(@NonNull final UserChoiceDetails userChoiceDetails) {
        this.userChoiceDetails = userChoiceDetails;
    }

    @NonNull
    public UserChoiceDetails getUserChoiceDetails() {
        return userChoiceDetails;
    }
}
