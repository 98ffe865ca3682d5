package com.privonor.android.mobile;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * How a step that was handed over ended: done, or done by opening an activity for a result. The
 * party that handed the step over overrides what it needs to hear.
 */
public class CallbackStatus {
    public void success() {
    }

    /**
     * A null intent means that there is nothing to open.
     */
    public void success(int requestCode, @Nullable Intent intent) {
    }
}
