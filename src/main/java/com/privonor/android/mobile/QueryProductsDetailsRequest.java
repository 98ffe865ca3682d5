/*
 * Tracks one shared product details future together with the number of callers waiting on it. Each
 * count change returns a new instance that shares the same future and has the count adjusted.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A product details query in flight and how many callers wait on it. Immutable.
 */
@AnyThread
final class QueryProductsDetailsRequest {
    @NonNull final CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    final int refCount;

    QueryProductsDetailsRequest(@NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        // A new request starts with its first caller, so the count is 1.
        this(future, 1);
    }

    private QueryProductsDetailsRequest(@NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future, int refCount) {
        this.future = future;
        this.refCount = refCount;
    }

    @NonNull
    QueryProductsDetailsRequest withIncRefCount() { return new QueryProductsDetailsRequest(future, refCount + 1); }

    /**
     * Empty once the last caller is gone.
     */
    @NonNull
    Optional<QueryProductsDetailsRequest> withDecRefCount() {
        // Decrementing from 1 gives empty instead of 0; for example 3 becomes 2, 2 becomes 1, and
        // 1 becomes empty.
        return OptionalUtils.of(refCount > 1, () -> new QueryProductsDetailsRequest(future, refCount - 1));
    }
}
