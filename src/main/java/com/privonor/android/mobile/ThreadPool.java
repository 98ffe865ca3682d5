package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads of one billing client; endConnection shuts them down.
 */
@AnyThread
final class ThreadPool {
    @NonNull private final ExecutorService executorService = Executors.newCachedThreadPool();

    @NonNull
    public ExecutorService getExecutorService() { return executorService; }
}
