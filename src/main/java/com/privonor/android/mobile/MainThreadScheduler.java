package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Runs work on the main thread, after what is already queued there.
 */
final class MainThreadScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadScheduler() {
    }

    @AnyThread
    public static void schedule(@NonNull Runnable runnable) {
        handler.post(runnable);
    }
}
