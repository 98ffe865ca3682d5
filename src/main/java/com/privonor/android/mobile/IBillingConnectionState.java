package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Where a billing client's connection stands.
 */
@AnyThread
interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    /** Connected, authenticated or not. */
    boolean isConnected();

    boolean isAuthenticated();

    boolean isClosed();

    default void ifNotClosed(@NonNull Runnable action) {
        if (!isClosed())
            action.run();
    }
}
