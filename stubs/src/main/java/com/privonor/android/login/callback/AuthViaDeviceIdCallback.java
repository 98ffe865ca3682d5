/*
 * Stand-in for the vendor's login SDK (no registry serves it).
 */
package com.privonor.android.login.callback;

public interface AuthViaDeviceIdCallback {
    void onSuccess();

    void onError(Throwable error, String message);
}
