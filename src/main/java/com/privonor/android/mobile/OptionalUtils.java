/*
 * Static helpers that branch on an Optional or a condition, calling only one of the two supplied
 * functions so that the unused one never runs.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {
     /**
      * The supplier runs only when condition is true, and if it then returns null the result is
      * still empty.
      */
     public static <T> Optional<T> of(boolean condition, @NonNull Supplier<? extends T> supplier) {
          return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
     }

     /**
      * Like map followed by orElseGet, but absent is only evaluated when the optional is empty.
      */
     public static <T, U> U fold(
             @NonNull Optional<T> optional,
             @NonNull Function<T, ? extends U> present,
             @NonNull Supplier<? extends U> absent) {
          return optional.isPresent() ? present.apply(optional.get()) : absent.get();
     }

     public static <T> void voidFold(
             @NonNull Optional<T> optional,
             @NonNull Consumer<T> present,
             @NonNull Runnable absent) {
          if (optional.isPresent()) {
               present.accept(optional.get());
          } else {
               absent.run();
          }
     }

     @NonNull
     @SuppressWarnings("unchecked")
     public static <T> Optional<T> or(
             @NonNull Optional<T> optional,
             @NonNull Supplier<? extends Optional<? extends T>> supplier) {
          // A present optional is returned as is without calling supplier; otherwise supplier must
          // give a non-null Optional, or requireNonNull throws NullPointerException.
          return optional.isPresent() ? optional : (Optional<T>) Objects.requireNonNull(supplier.get());
     }
}
