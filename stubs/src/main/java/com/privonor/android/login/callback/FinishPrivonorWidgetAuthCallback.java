/*
 * Stand-in for the vendor's login SDK (no registry serves it).
 */
package com.privonor.android.login.callback;

public interface FinishPrivonorWidgetAuthCallback {
    void onAuthSuccess();

    void onAuthCancelled();

    void onAuthError(Throwable error, String message);
}
