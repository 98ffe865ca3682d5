/*
 * Answers installation and support questions: whether the app was installed by the Google Play
 * Store, whether the store app is present and enabled, and, through a callback, whether an
 * integration type is supported. Both package checks go through PackageManager and turn any
 * exception into false. A private holder keeps the store package name and shared do-nothing
 * billing listeners. A helper maps a billing-client future to a Boolean and shuts the client down
 * after it has shown that support exists.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class IntegrationUtils {
    /**
     * Each getInstance returns the same lambda every time, and that lambda ignores its arguments.
     */
    private static final class GooglePlayBillingDetails {
        @NonNull
        public static final String STORE_PACKAGE_NAME = "com.android.vending";

        public static final class PurchasesUpdatedListener {
            @NonNull
            private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE =
                (iapBillingResult, purchases) -> { /* empty */ };

            @AnyThread
            @NonNull
            public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
                return INSTANCE;
            }
        }

        public static final class UserChoiceBillingListener {
            @NonNull
            private static final com.android.billingclient.api.UserChoiceBillingListener INSTANCE =
                (userChoiceDetails) -> { /* empty */ };

            @AnyThread
            @NonNull
            public static com.android.billingclient.api.UserChoiceBillingListener getInstance() {
                return INSTANCE;
            }
        }
    }

    public interface IIsSupportedCallback {
        @AnyThread
        void onResult( @IntegrationType int integrationType, boolean isSupported );
    }

    @AnyThread
    public static boolean isInstalledFromGooglePlayStore( @NonNull Context context ) {
        try
        {
            // When no installer is recorded the lookup yields null, and TextUtils.equals then
            // returns false against the non-null store name.
            return TextUtils.equals(
                context.getPackageManager().getInstallerPackageName( context.getPackageName() ),
                GooglePlayBillingDetails.STORE_PACKAGE_NAME
            );
        }
        catch( Exception ignored )
        {
            return false;
        }
    }

    @AnyThread
    public static boolean isGooglePlayStoreInstalled( @NonNull Context context )
    {
        try
        {
            // A missing store package makes getApplicationInfo throw, which becomes false; a
            // present but disabled store also gives false through its enabled flag.
            return context.getPackageManager().getApplicationInfo( GooglePlayBillingDetails.STORE_PACKAGE_NAME, PackageManager.GET_META_DATA ).enabled;
        }
        catch( Exception ignored ) {
            return false;
        }
    }

    @AnyThread
    @NonNull
    private static CompletableFuture<Boolean> convGooglePlayToBooleanFutureWithDisposing( @NonNull CompletableFuture<Either<BillingResult, GooglePlayBillingClient>> future,
                                                                                          @NonNull String usageType )
    {
        // A Left billing result is logged at debug level with the usage type and maps to false; a
        // Right client is shut down before mapping to true.
        return FutureUtils.map(future, billingResultOrIAPClient ->
            billingResultOrIAPClient.fold( billingResult -> {
                Logger.debug(String.format(Locale.getDefault(), "Google Play with %s is unsupported: %s", usageType, billingResult.toString()));
                return false;
            }, iapClient -> {
                iapClient.shutdown();
                return true;
            } )
        );
    }

    @AnyThread
    public static void isSupportedAsync(
        @NonNull Context context,
        @IntegrationType int integrationType,
        @NonNull IIsSupportedCallback callback )
    {
        final CompletableFuture<Boolean> isSupportedFuture;

        // Only integration type 0 is reported as supported.
        switch(integrationType)
        {
            case 0:
                isSupportedFuture = FutureUtils.completedAsTrue();
                break;

            default:
                isSupportedFuture = FutureUtils.completedAsFalse();
                break;
        }

        // With no executor given, thenAcceptAsync runs the callback on CompletableFuture's default
        // asynchronous executor rather than inline on the calling thread, even though the future
        // is already complete.
        isSupportedFuture.thenAcceptAsync( (isSupported) -> callback.onResult( integrationType, isSupported ) );
    }
}
