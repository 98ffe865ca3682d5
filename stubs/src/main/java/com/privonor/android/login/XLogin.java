/*
 * Stand-in for the vendor's login SDK and its sign-in service (not rebuilt): it holds no token,
 * and every sign-in through it reports that the service is not available. The app signs in with
 * a JWT from the login server instead (AutoJWT), which does not come here.
 */
package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.privonor.android.login.callback.AuthViaDeviceIdCallback;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

public final class XLogin {
    private static final String UNAVAILABLE = "The login service is not available";

    public static void init(Context context, LoginConfig config) {
    }

    public static String getToken() {
        return null;
    }

    public static boolean isTokenExpired() {
        return true;
    }

    public static boolean canRefreshToken() {
        return false;
    }

    public static String getRefreshToken() {
        return null;
    }

    public static Long getTokenExpireTime() {
        return null;
    }

    public static void authenticateViaDeviceId(AuthViaDeviceIdCallback callback, String payload) {
        callback.onError(null, UNAVAILABLE);
    }

    public static void refreshToken(RefreshTokenCallback callback) {
        callback.onError(null, UNAVAILABLE);
    }

    public static void startAuthWithPrivonorWidget(Activity activity, StartPrivonorWidgetAuthCallback callback, String locale) {
        callback.onError(null, UNAVAILABLE);
    }

    public static void finishAuthWithPrivonorWidget(Activity activity, int requestCode, int resultCode, Intent data,
            FinishPrivonorWidgetAuthCallback callback) {
        callback.onAuthError(null, UNAVAILABLE);
    }
}
