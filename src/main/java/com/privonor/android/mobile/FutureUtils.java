/*
 * Helpers for building and chaining CompletableFuture values, most of them carrying an Either or
 * an Optional. The completeAs* methods finish a future the caller already holds, and the
 * completedAs* methods return futures that are already done. The map, flatMap, fold and if*
 * helpers attach further async stages. An overload without a pool argument passes null to its
 * twin, and a null pool makes map, flatMap, ifCompleted, ifLeft and ifRight use
 * CompletableFuture's default async executor. Several Either and Optional helpers go through map
 * or flatMap, so they share that executor choice.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;

final class FutureUtils {
    /**
     * A shared, already-completed future returned by completedAsTrue, so that call allocates
     * nothing and every caller receives the same instance.
     */
    @NonNull
    private final static CompletableFuture<Boolean> COMPLETABLE_FUTURE_TRUE = CompletableFuture.completedFuture(true);
    /**
     * The shared instance behind completedAsFalse, kept for the same reason as
     * COMPLETABLE_FUTURE_TRUE.
     */
    @NonNull
    private final static CompletableFuture<Boolean> COMPLETABLE_FUTURE_FALSE = CompletableFuture.completedFuture(false);

    @AnyThread
    public static <B> void completeAsError(
        @NonNull final CompletableFuture<Either<Error, B>> future,
        @NonNull final String errorMessage) {
        // The message is wrapped by Error.forMessage and stored as the left value, so the same
        // first-completion rule as completeEither applies.
        completeAsLeft(future, Error.forMessage(errorMessage));
    }

    @AnyThread
    public static <A, B> void completeEither(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Either<A, B> either) {
        // CompletableFuture.complete only has an effect on the first completion. If the future is
        // already done, normally or exceptionally, this call changes nothing, and the false it
        // returns is ignored.
        future.complete(either);
    }

    @AnyThread
    public static <A, B> void completeAsLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final A left) {
        // The Either is built before complete checks the future's state, so a call on a finished
        // future still allocates it and then drops it.
        future.complete(Either.left(left));
    }

    @AnyThread
    public static <A, B> void completeAsRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final B right) {
        future.complete(Either.right(right));
    }

    @NonNull
    @AnyThread
    public static CompletableFuture<Boolean> completedAsFalse() {
        // Returns the shared COMPLETABLE_FUTURE_FALSE, not a new future.
        return COMPLETABLE_FUTURE_FALSE;
    }

    @NonNull
    @AnyThread
    @Contract("_ -> new")
    public static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(
        @NonNull final A left) {
        // Each call creates a fresh completed future. flatMapRight also uses this method as the
        // function that passes left values through unchanged.
        return CompletableFuture.completedFuture(Either.left(left));
    }

    @NonNull
    @AnyThread
    @Contract("_ -> new")
    public static <A, B> CompletableFuture<Either<A, B>> completedAsRight(
        @NonNull final B right) {
        // flatMapLeft uses this method to carry right values through without running its mapper.
        return CompletableFuture.completedFuture(Either.right(right));
    }

    @NonNull
    @AnyThread
    public static CompletableFuture<Boolean> completedAsTrue() {
        return COMPLETABLE_FUTURE_TRUE;
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<U> flatMap(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Function<T, CompletableFuture<U>> mapper, @Nullable final ExecutorService threadPool) {
        // The mapper runs asynchronously once the source completes, and the future it returns is
        // flattened, so the result only finishes when that inner future does. If the source fails,
        // the mapper is skipped and the exception carries on to the result.
        if (threadPool != null) {
            return future.thenComposeAsync(mapper, threadPool);
        }
        return future.thenComposeAsync(mapper);
    }

    @NonNull
    @AnyThread
    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, CompletableFuture<Either<A1, B>>> mapper, @Nullable final ExecutorService threadPool) {
        // Only left values reach the mapper. A right value is rewrapped by completedAsRight and
        // left unchanged; for example, Right(5) yields an already completed future holding
        // Right(5), and no further async work starts.
        return flatMap(future, either -> either.fold(mapper, FutureUtils::completedAsRight), threadPool);
    }

    @NonNull
    @AnyThread
    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, CompletableFuture<Either<A, B1>>> mapper, @Nullable final ExecutorService threadPool) {
        // Mirror of flatMapLeft: right values go through the mapper, and a left value comes back
        // at once inside a completed future.
        return flatMap(future, either -> either.fold(FutureUtils::completedAsLeft, mapper), threadPool);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<Optional<U>> flatMapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, CompletableFuture<Optional<U>>> mapper) {
        return flatMapT(future, mapper, null);
    }

    @AnyThread
    public static <A, B, U> CompletableFuture<U> fold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, ? extends U> leftMapper,
        @NonNull final Function<B, ? extends U> rightMapper, @Nullable final ExecutorService threadPool) {
        // Collapses either side of the Either into one type U by running the matching mapper
        // inside map, on the chosen pool or the default executor.
        return map(future, either -> either.fold(leftMapper, rightMapper), threadPool);
    }

    @AnyThread
    public static <T> void ifCompleted(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Consumer<? super T> action, @Nullable final ExecutorService threadPool) {
        // The stage returned by thenAcceptAsync is not kept, so a caller cannot wait for the
        // action or see an exception it throws. If the source completes exceptionally, the action
        // does not run.
        if (threadPool != null) {
            future.thenAcceptAsync(action, threadPool);
        } else {
            future.thenAcceptAsync(action);
        }
    }

    @AnyThread
    public static <A, B> void ifLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> action) {
        ifLeft(future, action, null);
    }

    @AnyThread
    public static <A, B> void ifRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super B> action) {
        ifRight(future, action, null);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<U> map(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Function<T, U> mapper, @Nullable final ExecutorService threadPool) {
        // The mapper's return value becomes the new future's value. If the source fails, the
        // mapper is skipped and the result completes exceptionally as well.
        if (threadPool != null) {
            return future.thenApplyAsync(mapper, threadPool);
        }
        return future.thenApplyAsync(mapper);
    }

    @NonNull
    @AnyThread
    public static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, A1> leftMapper,
        @NonNull final Function<B, B1> rightMapper, @NonNull final ExecutorService threadPool) {
        // Unlike map, this method takes a pool that must not be null and calls thenApplyAsync on
        // it directly, with no fallback to the default executor.
        return future.thenApplyAsync(either -> either.mapBoth(leftMapper, rightMapper), threadPool);
    }

    @NonNull
    @AnyThread
    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, A1> mapper, @NonNull final ExecutorService threadPool) {
        // Only the left side is transformed. A right value keeps its content, and only its left
        // type parameter changes to A1.
        return future.thenApplyAsync(either -> either.mapLeft(mapper), threadPool);
    }

    @NonNull
    @AnyThread
    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, B1> mapper, @NonNull final ExecutorService threadPool) {
        // Only the right side is transformed. A left value keeps its content under the new right
        // type B1.
        return future.thenApplyAsync(either -> either.mapRight(mapper), threadPool);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<Optional<U>> mapT(
        @NonNull final CompletableFuture<Optional<T>> future, @NonNull final Function<T, U> mapper) {
        return mapT(future, mapper, null);
    }

    @NonNull
    @AnyThread
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(
        @NonNull final CompletableFuture<A> future,
        @NonNull final Function<? super A, Boolean> predicate,
        @NonNull final Supplier<? extends B> rightSupplier, @Nullable final ExecutorService threadPool) {
        // The predicate picks the side. When it returns true, the value itself becomes the left,
        // and rightSupplier is only called otherwise. For example, with v -> v > 0, a value of 3
        // gives Left(3), and -1 gives Right(rightSupplier.get()).
        return map(future, (value) -> {
            if (predicate.apply(value)) {
                return Either.left(value);
            }
            return Either.right(rightSupplier.get());
        }, threadPool);
    }

    @NonNull
    @AnyThread
    public static <A, B> CompletableFuture<Either<A, B>> toRight(
        @NonNull final CompletableFuture<B> future,
        @NonNull final Function<? super B, Boolean> predicate,
        @NonNull final Supplier<? extends A> leftSupplier, @Nullable final ExecutorService threadPool) {
        // Mirror of toLeft: a value that passes the predicate becomes the right, and leftSupplier
        // is only called for a value that fails it.
        return map(future, (value) -> {
            if (predicate.apply(value)) {
                return Either.right(value);
            }
            return Either.left(leftSupplier.get());
        }, threadPool);
    }

    @AnyThread
    public static <A, B> void voidFold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> leftConsumer,
        @NonNull final Consumer<? super B> rightConsumer, @NonNull final ExecutorService threadPool) {
        // Requires a pool, and as in ifCompleted the stage it creates is discarded, so nothing
        // reports when the consumer has run.
        future.thenAcceptAsync(either -> either.voidFold(leftConsumer, rightConsumer), threadPool);
    }

    @AnyThread
    public static <B> void completeAsError(
        @NonNull final CompletableFuture<Either<Error, B>> future,
        @NonNull final String errorMessage, @Nullable final Throwable throwable) {
        // The throwable may be null and is passed as is to Error.forThrowable along with the
        // message.
        completeAsLeft(future, Error.forThrowable(errorMessage, throwable));
    }

    @NonNull
    @AnyThread
    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, CompletableFuture<Either<A1, B>>> mapper) {
        return flatMapLeft(future, mapper, null);
    }

    @NonNull
    @AnyThread
    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, CompletableFuture<Either<A, B1>>> mapper) {
        return flatMapRight(future, mapper, null);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<Optional<U>> flatMapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, CompletableFuture<Optional<U>>> mapper, @Nullable final ExecutorService threadPool) {
        // An empty Optional short-circuits to an already completed future of Optional.empty(), so
        // the mapper only runs for a present value. For example, Optional.of(2) with a mapper
        // returning a future of Optional.of("2") gives that future's result.
        return flatMap(future, value -> OptionalUtils.fold(
            value, mapper, () -> CompletableFuture.completedFuture(Optional.empty())), threadPool);
    }

    @AnyThread
    public static <A, B, U> CompletableFuture<U> fold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, ? extends U> leftMapper,
        @NonNull final Function<B, ? extends U> rightMapper) {
        return fold(future, leftMapper, rightMapper, null);
    }

    @AnyThread
    public static <A, B> void ifLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> action, @Nullable final ExecutorService threadPool) {
        if (threadPool != null) {
            // Runs the action only when the Either is a left, after the source completes. As in
            // ifCompleted, the resulting stage is dropped.
            future.thenAcceptAsync(either -> either.ifLeft(action), threadPool);
        } else {
            future.thenAcceptAsync(either -> either.ifLeft(action));
        }
    }

    @AnyThread
    public static <A, B> void ifRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super B> action, @Nullable final ExecutorService threadPool) {
        if (threadPool != null) {
            // Same as ifLeft, except the action only sees right values.
            future.thenAcceptAsync(either -> either.ifRight(action), threadPool);
        } else {
            future.thenAcceptAsync(either -> either.ifRight(action));
        }
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<Optional<U>> mapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, U> mapper, @Nullable final ExecutorService threadPool) {
        // Built on flatMapT: the plain mapper result is wrapped in Optional.of and in an already
        // completed future. Optional.of rejects null, so a mapper that returns null makes the
        // result complete exceptionally with a NullPointerException.
        return flatMapT(future, value -> CompletableFuture.completedFuture(Optional.of(mapper.apply(value))), threadPool);
    }

    @NonNull
    @AnyThread
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(
        @NonNull final CompletableFuture<A> future,
        @NonNull final Function<? super A, Boolean> predicate,
        @NonNull final Supplier<? extends B> rightSupplier) {
        return toLeft(future, predicate, rightSupplier, null);
    }

    @NonNull
    @AnyThread
    public static <A, B> CompletableFuture<Either<A, B>> toRight(
        @NonNull final CompletableFuture<B> future,
        @NonNull final Function<? super B, Boolean> predicate,
        @NonNull final Supplier<? extends A> leftSupplier) {
        return toRight(future, predicate, leftSupplier, null);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<U> flatMap(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Function<T, CompletableFuture<U>> mapper) {
        return flatMap(future, mapper, null);
    }

    @AnyThread
    public static <T> void ifCompleted(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Consumer<? super T> action) {
        ifCompleted(future, action, null);
    }

    @NonNull
    @AnyThread
    public static <T, U> CompletableFuture<U> map(
        @NonNull final CompletableFuture<T> future, @NonNull final Function<T, U> mapper) {
        // A null pool is passed, so the mapper runs on the default async executor.
        return map(future, mapper, null);
    }
}
