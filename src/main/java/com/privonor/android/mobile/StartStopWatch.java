/*
 * Measures elapsed wall-clock milliseconds since startTime; the constructor's stop() sets
 * startTime to now, and each resetting stop returns the time since the last one, giving lap times.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

import lombok.val;

final class StartStopWatch {

    @SuppressLint("DefaultLocale")
    public void stop(
        boolean shouldReset,
        @NonNull String tag,
        @NonNull Consumer<String> logWriter
    ) {
        logWriter.accept(String.format("%s: %dms", tag, stop(shouldReset)));
    }

    public void stop(
        @NonNull String tag,
        @NonNull Consumer<String> logWriter
    ) {
        stop(true, tag, logWriter);
    }

    public long stop(boolean shouldReset) {

        val currentTime = System.currentTimeMillis();
        // Example: startTime 1000 and now 1250 give 250; with reset, the next lap starts at 1250.
        val elapsedTime = currentTime - startTime;

        if (shouldReset) {
            startTime = currentTime;
        }

        return elapsedTime;
    }

    public long stop() {

        return stop(true);
    }

    public long startTime;

    public StartStopWatch() {

        stop();
    }
}
