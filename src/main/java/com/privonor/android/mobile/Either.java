/*
 * Value holding exactly one of two cases: a Left, which in this code carries an Error, or a Right,
 * which carries a successful result. A single untyped field stores the value, and the type tag
 * decides which side it belongs to. The map, flatMap and fold methods branch on that tag and run
 * only the function for the side that is held. A Left therefore passes unchanged through chains of
 * flatMapRight and mapRight until fold or getRightOr unwraps it.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;

public final class Either<A, B> {
    /**
     * Source-retained int constants checked by lint in place of an enum; LEFT and RIGHT are the
     * only valid values of type.
     */
    @IntDef({Type.LEFT, Type.RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
        int LEFT = 0;

        int RIGHT = 1;
    }

    /**
     * Set once at construction; most instance methods branch on it.
     */
    private final int type;
    @NonNull
    private final Object value;

    /**
     * Generic over T only so it can accept a value of either side. The private constructor is
     * called only by left and right, so type always matches the side the value was given as.
     */
    private <T> Either(
        @Type final int type,
        @NonNull final T value
    ) {
        this.type = type;
        this.value = value;
    }

    @AnyThread
    @Contract(pure = true, value = "_ -> new")
    @NonNull
    public static <A, B> Either<A, B> left(@NonNull final A leftValue) {
        return new Either<>(Type.LEFT, leftValue);
    }

    /**
     * Only the supplier for the chosen side is called; e.g. ofBoolean(false, a, b) calls a.get()
     * and returns a Left.
     */
    @AnyThread
    @NonNull
    public static <A, B> Either<A, B> ofBoolean(
        final boolean condition,
        @NonNull final Supplier<? extends A> leftValue,
        @NonNull final Supplier<? extends B> rightValue
    ) {
        return condition ? right(rightValue.get()) : left(leftValue.get());
    }

    @AnyThread
    @NonNull
    public static <A, B> Either<A, B> ofNullable(
        @Nullable final B rightValue,
        @NonNull final Supplier<? extends A> leftValue
    ) {
        // A null rightValue gives a Left from the supplier; any non-null value becomes a Right.
        return rightValue == null ? left(leftValue.get()) : right(rightValue);
    }

    @AnyThread
    @NonNull
    public static <A, B> Either<A, B> ofOptional(
        @NonNull final Optional<B> rightValue,
        @NonNull final Supplier<A> leftValue
    ) {
        return OptionalUtils.fold(
            rightValue,
            Either::<A, B>right,
            () -> Either.left(leftValue.get())
        );
    }

    @AnyThread
    @Contract(pure = true, value = "_ -> new")
    @NonNull
    public static <A, B> Either<A, B> right(@NonNull final B rightValue) {
        return new Either<>(Type.RIGHT, rightValue);
    }

    @AnyThread
    @Contract(pure = true)
    @NonNull
    public Optional<A> asLeft() {
        if (type == Type.LEFT) {
            return Optional.of(getLeft());
        }

        return Optional.empty();
    }

    @AnyThread
    @Contract(pure = true)
    @NonNull
    public Optional<B> asRight() {
        if (type == Type.RIGHT) {
            return Optional.of(getRight());
        }

        return Optional.empty();
    }

    @AnyThread
    @NonNull
    public <A1> Either<A1, B> flatMapLeft(
        @NonNull final Function<A, Either<A1, B>> transformation
    ) {
        if (type == Type.LEFT) {
            return transformation.apply(getLeft());
        }

        return Either.right(getRight());
    }

    @AnyThread
    @NonNull
    public <B1> Either<A, B1> flatMapRight(
        @NonNull final Function<B, Either<A, B1>> transformation
    ) {
        if (type == Type.RIGHT) {
            return transformation.apply(getRight());
        }

        return Either.left(getLeft());
    }

    @AnyThread
    public <U> U fold(
        @NonNull final Function<A, ? extends U> leftTransformation,
        @NonNull final Function<B, ? extends U> rightTransformation
    ) {
        if (type == Type.LEFT) {
            return leftTransformation.apply(getLeft());
        }

        return rightTransformation.apply(getRight());
    }

    @AnyThread
    @Contract(pure = true)
    @NonNull
    public A getLeft() {
        // The cast is unchecked, so on a Right it hands back the right value typed as A; check
        // isLeft or use asLeft first.
        return (A) this.value;
    }

    @AnyThread
    @NonNull
    public A getLeftOr(@NonNull final Function<B, A> orFailure) {
        return fold(
            leftValue -> leftValue,
            orFailure
        );
    }

    @AnyThread
    @Contract(pure = true)
    @NonNull
    public B getRight() {
        return (B) this.value;
    }

    @AnyThread
    @NonNull
    public B getRightOr(@Nullable final B rightValue) {
        return fold(
            failure -> rightValue,
            success -> success
        );
    }

    /**
     * Derives the fallback from the Left value. Example: e -> "" on a Left returns "", and on a
     * Right the function is never called.
     */
    @AnyThread
    @NonNull
    public B getRightOr(@NonNull final Function<A, B> orFailure) {
        return fold(
            orFailure,
            rightValue -> rightValue
        );
    }

    @AnyThread
    public void ifLeft(@NonNull final Consumer<? super A> consumer) {
        if (type == Type.LEFT) {
            consumer.accept(getLeft());
        }
    }

    @AnyThread
    public void ifRight(@NonNull final Consumer<? super B> consumer) {
        if (type == Type.RIGHT) {
            consumer.accept(getRight());
        }
    }

    @AnyThread
    public boolean isLeft() {
        return type == Type.LEFT;
    }

    @AnyThread
    public boolean isRight() {
        return type == Type.RIGHT;
    }

    @AnyThread
    @NonNull
    public <A1, B1> Either<A1, B1> mapBoth(
        @NonNull final Function<A, A1> leftMapping,
        @NonNull final Function<B, B1> rightMapping
    ) {
        // Maps whichever side is present with its own function, changing both type parameters at
        // once.
        if (type == Type.LEFT) {
            return Either.left(leftMapping.apply(getLeft()));
        }

        return Either.right(rightMapping.apply(getRight()));
    }

    @AnyThread
    @NonNull
    public <A1> Either<A1, B> mapLeft(
        @NonNull final Function<A, A1> transformation
    ) {
        if (type == Type.LEFT) {
            return Either.left(transformation.apply(getLeft()));
        }

        return Either.right(getRight());
    }

    @AnyThread
    @NonNull
    public <B1> Either<A, B1> mapRight(
        @NonNull final Function<B, B1> transformation
    ) {
        if (type == Type.RIGHT) {
            return Either.right(transformation.apply(getRight()));
        }

        return Either.left(getLeft());
    }

    /**
     * Like fold but for side effects: exactly one of the two consumers runs.
     */
    @AnyThread
    public void voidFold(
        @NonNull final Consumer<? super A> consumeLeft,
        @NonNull final Consumer<? super B> consumeRight
    ) {
        if (type == Type.LEFT) {
            consumeLeft.accept(getLeft());
        } else {
            consumeRight.accept(getRight());
        }
    }
}
