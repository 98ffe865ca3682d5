package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The goal of this class is to schedule retrieable asynchronous actions with the selected {@link RetryPolicy retry policy}.
 * Each retry attempt is parameterized by the timeout which should be awaited before the next attempt is performed.
 */
@AnyThread
final class AsyncRetryScheduler {
    /**
     * One scheduler thread is shared by all runs. It only fires delayed retries; the first attempt
     * runs through runAsync on the default async pool.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Attempts are immutable. tryAgain returns the next attempt instead of advancing this one, so
     * a policy object can be reused across runs.
     */
    abstract static class IRetryAttempt {
        /**
         * Returns a timeout which should be awaited before re-executing the {@link AsyncRetryScheduler#run(Supplier function)}.
         */
        abstract float getTimeoutInSecs();

        /**
         * Optionally returns an next {@link IRetryAttempt}.
         */
        @NonNull
        abstract Optional<IRetryAttempt> tryAgain();
    }

    public static abstract class RetryPolicy extends IRetryAttempt {

        /**
         * Constructs a {@code RetryPolicy} which specifies a maximum number of attempts.
         *
         * @param maxNumAttempts Maximum number of attempts to be performed (set to 1 to disable retries).
         */
        @NonNull
        public static RetryPolicy.Constant forConstant(int maxNumAttempts, float delayBetweenAttemptsInSecs) {
            // maxNumAttempts counts every run, including the first. With 3, tryAgain succeeds from
            // indices 0 and 1 only, giving three runs. Values of 1 or less mean a single run.
            return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs);
        }

        /**
         * Constructs a {@code RetryPolicy} which specifies a maximum delay before the next attempt.
         *
         * @param baseDelayInSecs Initial delay between the attempts.
         * @param maxDelayInSecs Maximum delay between the attempts.
         * @param maxRandomExtraDelayInSecs Maximum random extra delay taken into account when checking whether the maximum delay is reached.
         * @param maxNumAttempts Limits the number of attempts to retry.
         */
        @NonNull
        public static RetryPolicy.Exponential forExponential(
                float baseDelayInSecs,
                float maxDelayInSecs,
                float maxRandomExtraDelayInSecs,
                @Nullable Integer maxNumAttempts
        ) {
            // Starts at index 0 with a next delay of 0. The first run is never delayed, so this
            // value is unused.
            return new Exponential(
                    baseDelayInSecs,
                    maxDelayInSecs,
                    maxRandomExtraDelayInSecs,
                    maxNumAttempts,
                    0,
                    0
            );
        }


        public final static class Constant extends RetryPolicy {
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }

            private Constant(int attemptIndex, int maxNumAttempts, float delayBetweenAttemptsInSecs) {
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }

            @Override
            @NonNull
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        Constant.class.getSimpleName(),
                        attemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs
                );
            }

            @Override
            @NonNull
            Optional<IRetryAttempt> tryAgain() {
                // With maxNumAttempts 3, index 2 gives nextAttemptIndex 3, which is not below 3,
                // so no fourth run happens.
                final int nextAttemptIndex = attemptIndex + 1;
                final boolean hasMoreAttempts = nextAttemptIndex < maxNumAttempts;
                return OptionalUtils.of(
                        hasMoreAttempts,
                        () -> new Constant(
                                nextAttemptIndex,
                                maxNumAttempts,
                                delayBetweenAttemptsInSecs
                        )
                );
            }
        }

        public final static class Exponential extends RetryPolicy {
            private final float baseDelayInSecs;
            private final float maxDelayInSecs;
            private final float maxRandomExtraDelayInSecs;
            @Nullable private final Integer maxNumAttempts;

            private final int attemptIndex;
            private final float nextDelayInSecs;

            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }

            private Exponential(
                    float baseDelayInSecs,
                    float maxDelayInSecs,
                    float maxRandomExtraDelayInSecs,
                    @Nullable Integer maxNumAttempts,
                    int attemptIndex,
                    float nextDelayInSecs
            ) {
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttempts;
                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }

            @Override
            @NonNull
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                        Exponential.class.getSimpleName(),
                        attemptIndex,
                        nextDelayInSecs,
                        ((maxNumAttempts != null) ? String.valueOf(maxNumAttempts) : "<unlimited>"),
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs
                );
            }

            @Override
            @NonNull
            Optional<IRetryAttempt> tryAgain() {
                final int nextAttemptIndex = attemptIndex + 1;
                // A null limit means unlimited retries. Unlike Constant, the limit counts retries
                // after the first run: with 3, indices 1..3 are allowed, giving four runs in
                // total.
                if ((maxNumAttempts != null) && (nextAttemptIndex > maxNumAttempts)) {
                    return Optional.empty();
                }

                final float nextDelayInSecs;

                final double baseNextDelayInSecs = this.nextDelayInSecs;
                // The random extra only decides whether the cap is reached. It is never added to
                // the delay itself.
                final double randomExtraDelayInSecs = Math.random() * maxRandomExtraDelayInSecs;

                // The exponent is the current index, not the next one. With the defaults,
                // successive delays are 0.5*e^0 = 0.5, 0.5*e^1 ≈ 1.36, and 0.5*e^2 ≈ 3.69, which
                // is clamped to 3.0. Once the current delay plus the random extra reaches the max,
                // the delay stays at the max.
                if (baseNextDelayInSecs + randomExtraDelayInSecs < maxDelayInSecs) {
                    nextDelayInSecs = (float) (baseDelayInSecs * (Math.exp(attemptIndex)));
                } else {
                    nextDelayInSecs = maxDelayInSecs;
                }

                // Clamps exponential growth to maxDelayInSecs.
                return Optional.of(new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        nextAttemptIndex,
                        (float) (Math.min(nextDelayInSecs, maxDelayInSecs))
                ));
            }
        }
    }

    /**
     * Holder class, so the default policy is built on first use of run(asyncAction). It gives
     * three retries after roughly 0.5, 1.36 and 3.0 seconds.
     */
    private static final class DefaultRetryPolicyHolder {
        public static final RetryPolicy instance = RetryPolicy.forExponential(
                0.5f,  // .. start with 0.5 sec
                3.0f,  // .. go up to 3 seconds in between each attempt
                .1f,   // .. random extra delay of up to 0.1 sec
                3      // .. up to 3 retries
        );
    }

    /**
     * Signals returned on the left of an action's result. TryAgain asks for a retry under the
     * policy; any other Action ends the run with an empty result.
     */
    public static abstract class Action {

        /**
         * A single shared instance. Callers test the type with instanceof, not by identity.
         */
        public final static class Terminate extends AsyncRetryScheduler.Action {
            private static final Terminate INSTANCE = new Terminate();

            @NonNull
            public static Terminate getInstance() {
                return INSTANCE;
            }
        }

        public final static class TryAgain extends AsyncRetryScheduler.Action {
            private static final TryAgain INSTANCE = new TryAgain();

            @NonNull
            public static TryAgain getInstance() {
                return INSTANCE;
            }
        }

        @NonNull
        public static TryAgain forTryAgain() {
            return TryAgain.getInstance();
        }

        @NonNull
        public static Terminate forTerminate() {
            return Terminate.getInstance();
        }
    }


    /**
     * The returned future completes with the right-hand data on success. It completes empty when
     * the action terminates, throws or fails, or the policy has no attempts left.
     */
    @NonNull
    static <T> CompletableFuture<Optional<T>> runImpl(
            @NonNull IRetryAttempt retryPolicy,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> asyncAction
    ) {
        final CompletableFuture<Optional<T>> future = new CompletableFuture<>();

        CompletableFuture
                .supplyAsync(() -> asyncAction
                        .get()
                        .thenAcceptAsync(result -> result.voidFold(
                                action -> {
                                    if (action instanceof AsyncRetryScheduler.Action.TryAgain) {
                                        OptionalUtils.voidFold(
                                                retryPolicy.tryAgain(),
                                                nextRetryPolicy ->
                                                {
                                                    Logger.debug(String.format(
                                                            Locale.getDefault(),
                                                            "[AsyncRetryScheduler] Re-scheduling [%s]",
                                                            nextRetryPolicy.toString()
                                                    ));
                                                    // Each retry builds a fresh future whose result is
                                                    // forwarded to this one, so however deep the retries
                                                    // go, the caller's original future receives the
                                                    // outcome. The delay is truncated to whole
                                                    // milliseconds: 1.3591 s becomes 1359 ms.
                                                    scheduledExecutorService.schedule(
                                                            () -> runImpl(nextRetryPolicy, asyncAction)
                                                                    .thenAcceptAsync(future::complete),
                                                            (long) (1000f * nextRetryPolicy.getTimeoutInSecs()),
                                                            TimeUnit.MILLISECONDS
                                                    );
                                                },
                                                () -> future.complete(Optional.empty())
                                        );
                                    } else {
                                        future.complete(Optional.empty());
                                    }
                                },
                                data -> future.complete(Optional.of(data))
                        ))
                )
                // One stage for the action's throw, its failed future and a failing handler above.
                .thenCompose(handled -> handled)
                .exceptionally(ex -> { future.complete(Optional.empty()); return null; });

        return future;
    }

    /**
     * Runs the specified {@link Supplier function} and optionally re-schedules future retries based on the result.
     *
     * @param asyncAction  An action function to be executed.
     *
     * @return  Returns a future completed with the data of a successful result, or with an empty {@link Optional}.
     */
    @NonNull
    public static <T> CompletableFuture<Optional<T>> run(
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> asyncAction
    ) {
        return run(DefaultRetryPolicyHolder.instance, asyncAction);
    }

    /**
     * Runs the specified {@link Supplier function} and optionally re-schedules future retries based on the result.
     *
     * @param retryPolicy  Specifies a retry-strategy.
     * @param asyncAction  An action function to be executed.
     *
     * @return  Returns a future completed with the data of a successful result, or with an empty {@link Optional}.
     */
    @NonNull
    public static <T> CompletableFuture<Optional<T>> run(
            @NonNull RetryPolicy retryPolicy,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> asyncAction
    ) {
        return runImpl(retryPolicy, asyncAction);
    }
}
