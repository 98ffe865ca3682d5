package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Hears the answer to a store API call.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    void onFailure(@NonNull Throwable exc);
}
