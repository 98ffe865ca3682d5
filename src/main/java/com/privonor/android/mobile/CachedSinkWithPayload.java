package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * This maintains an internal array of values, which will be emitted en masse when a callback is
 * set. All the values are only emitted once to the set callback, only new values submitted after
 * another callback has been set will be emitted to that callback. If a callback is set and no new
 * values have been submitted, then the callback will not be invoked at all.
 */
@AnyThread
final class CachedSinkWithPayload<A> {

    @Nullable
    private List<A> values = null;

    /**
     * volatile so a callback set on one thread is seen by flush on another without locking.
     */
    @Nullable
    private volatile Consumer<A> callback = null;

    private void flush() {
        // Read once so a concurrent setCallback(null) cannot change it mid-flush.
        final Consumer<A> copyCallback = this.callback;

        // With no callback, values stay queued until one is set.
        if (copyCallback == null) {
            return;
        }

        final Iterable<A> copyValues;

        synchronized (this) {
            if (this.values == null) {
                copyValues = null;
            } else {
                copyValues = ImmutableListFromCollection.unmodifiableListOfCollection(this.values);
                this.values.clear();
            }
        }

        // The consumer runs outside the lock, so the monitor is not held while consumer code runs.
        if (copyValues != null) {
            copyValues.forEach(copyCallback);
        }
    }

    /**
     * Drops queued values without emitting them. The callback is kept.
     */
    public void reset() {
        synchronized (this) {
            if (this.values != null) {
                this.values.clear();
            }
        }
    }

    public void setCallback(@Nullable final Consumer<A> innerCallback) {
        this.callback = innerCallback;
        flush();
    }

    public void submit(@NonNull final A value) {
        synchronized (this) {
            if (this.values == null) {
                this.values = new ArrayList<>();
            }
            this.values.add(value);
        }
        flush();
    }
}
