/*
 * Reads a list in pages by calling the callback with growing offsets, chaining each next request
 * onto the previous future on the given executor. Items are gathered into the first page's list,
 * so the callback must return mutable lists. Fetching ends on an empty, short or item-less page,
 * and the public fetch then exposes the gathered list as an Optional.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class PagedFetcher {
    /**
     * Upper bound for the limit passed to each callback request.
     */
    public static final int MAX_ITEM_COUNT_PER_PAGE = 50;

    /**
     * Holds one page's items or, in Finished, the gathered total; null items mean there are none.
     */
    public static abstract class FetchResult<T> {
        @Nullable
        private final List<T> items;

        protected FetchResult(@Nullable List<T> items) {
            this.items = items;
        }

        @NonNull
        public static <U> FetchResult<U> forContinue(@Nullable List<U> pageItems) {
            return new Continue<>(pageItems);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished(@Nullable List<U> totalItems) {
            return new Finished<>(totalItems);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished() {
            return new Finished<>(null);
        }

        public static final class Continue<U> extends FetchResult<U> {
            Continue(@Nullable List<U> pageItems) {
                super(pageItems);
            }
        }

        public static final class Finished<U> extends FetchResult<U> {
            Finished(@Nullable List<U> totalItems) {
                super(totalItems);
            }
        }

        @NonNull
        public Optional<List<T>> getItems() {
            return Optional.ofNullable(items);
        }
    }

    /**
     * Each call must complete with the items at offset, at most limit of them; a result without
     * items ends fetching.
     */
    public interface ICallback<U> {
        CompletableFuture<FetchResult<U>> onFetch(int offset, int limit);
    }

    @NonNull
    public static <T> CompletableFuture<Optional<List<T>>> fetch(
            int totalLimit,
            @NonNull ExecutorService executor,
            @NonNull ICallback<T> callback) {
        // The page size is the smaller of totalLimit and 50, so totalLimit 20 asks for offset 0,
        // limit 20; the null start total means nothing is gathered yet.
        return FutureUtils.map(
                fetch(0, Math.min(totalLimit, MAX_ITEM_COUNT_PER_PAGE), executor, callback, null),
                FetchResult::getItems,
                executor);
    }

    private static <T> CompletableFuture<FetchResult<T>> fetch(
            int offset, int limit,
            @NonNull ExecutorService executor,
            @NonNull ICallback<T> callback,
            @Nullable List<T> currentTotalItems) {
        return FutureUtils.flatMap(callback.onFetch(offset, limit), result -> {
            final Optional<List<T>> currentTotalOptional = Optional.ofNullable(currentTotalItems);
            // A result without items finishes with what was gathered before it, which is null if
            // it came on the first request.
            return OptionalUtils.fold(result.getItems(), pageItems -> {
                // The first page becomes the total and later pages are appended to it; with limit
                // 50 and pages of 50, 50 and 20 items, requests go to offsets 0, 50 and 100 and
                // finish with 120 items.
                final Optional<List<T>> newTotalOptional = Optional.of(
                        OptionalUtils.fold(currentTotalOptional,
                                total -> { total.addAll(pageItems); return total; },
                                () -> pageItems));
                // A page shorter than the limit, or an empty one, is the last one
                return pageItems.isEmpty() || pageItems.size() < limit
                        ? CompletableFuture.completedFuture(FetchResult.forFinished(newTotalOptional.orElse(null)))
                        : fetch(offset + limit, limit, executor, callback, newTotalOptional.orElse(null));
            }, () -> CompletableFuture.completedFuture(FetchResult.forFinished(currentTotalOptional.orElse(null))));
        }, executor);
    }
}
