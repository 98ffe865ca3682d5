/*
 * Pairs a launch Intent with file Uris the launched app must be able to read;
 * launchTrustedWebActivity first grants read permission on each Uri to the intent's target package
 * and only then starts the activity, so the files are readable as soon as it opens.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * A class that contains a custom {@link Intent} and a {@link List} of file {@link Uri}'s that need to be explicitly shared.
 */
public final class CustomTrustedWebActivityIntent {

    @NonNull
    private final Intent intent;

    @NonNull
    private final List<Uri> sharedFileUris;

    /**
     * @param intent          An {@link Intent} that will launch a trusted web activity.
     * @param sharedFileUris  A list of file {@link Uri}'s that need to be explicitly shared.
     */
    public CustomTrustedWebActivityIntent(@NonNull Intent intent, @NonNull List<Uri> sharedFileUris) {
        this.intent = intent;
        this.sharedFileUris = sharedFileUris;
    }

    private void grantUriPermissionToProvider(@NonNull Context context) {
        for (Uri uri : sharedFileUris) {
            // Each grant targets the package set on the intent and gives read access only; an
            // empty list grants nothing and the launch still proceeds.
            context.grantUriPermission(intent.getPackage(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Explicitly grant access to the {@link Uri}'s from {@link #sharedFileUris} and
     * starts an activity with the contained {@link Intent}.
     *
     * @param context {@link Context} used to grant the URI permissions and start
     *                an activity.
     */
    public void launchTrustedWebActivity(@NonNull Context context) {
        grantUriPermissionToProvider(context);
        // Passing null starts the activity with no extra launch options.
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * @return An {@link Intent} that will launch a trusted web activity.
     */
    @NonNull
    public Intent getIntent() {
        return intent;
    }
}
