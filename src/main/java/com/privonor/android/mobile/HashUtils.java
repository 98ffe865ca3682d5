/*
 * Computes optional hash codes and returns empty when the input is null. The list variant first
 * hashes each non-null element with a mapper the caller supplies, then hashes the list of those
 * values.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {
    public static <T> Optional<Integer> computeHashIfNotNull(@Nullable T source) {
        // Uses the object's own hashCode, so any non-null source gives a present value.
        return computeHashIfNotNull(source, v -> Optional.of(v.hashCode()));
    }

    public static <T> Optional<Integer> computeHashIfNotNullList(
        @Nullable final List<T> source, @NonNull final Function<T, Optional<Integer>> mapper) {
        return computeHashIfNotNull(source, list -> {
            // Null elements are dropped, and so are elements the mapper maps to empty. The reduce
            // then copies the hashes gathered so far into a list one slot larger, or starts a new
            // list, and appends the next hash, keeping encounter order. If no hash is left, the
            // result stays Optional.empty().
            final Optional<List<Integer>> hashCodesOption = list.stream().filter(Objects::nonNull).map(mapper)
                .map(hash -> hash.orElse(null)).filter(Objects::nonNull).reduce(Optional.<List<Integer>>empty(), (accumulated, hash) -> {
                    return OptionalUtils.<List<Integer>, Optional<List<Integer>>>fold(accumulated, hashes -> {
                        final ArrayList<Integer> copy = new ArrayList<>(hashes.size() + 1);
                        copy.addAll(hashes);
                        return Optional.of(copy);
                    }, () -> Optional.of(new ArrayList<>(1))).map(hashes -> {
                        hashes.add(hash);
                        return hashes;
                    });
                }, (left, right) -> OptionalUtils.fold(left, leftHashes -> {
                    return OptionalUtils.fold(right, rightHashes -> {
                        return Optional.of(Collections.singletonList(Pair.create(leftHashes, rightHashes).hashCode()));
                    }, () -> left);
                }, () -> right));
            // Uses List.hashCode. For example, the hashes [1, 2] give 31 * (31 * 1 + 1) + 2 = 994.
            return hashCodesOption.map(hashes -> hashes.hashCode());
        });
    }

    public static <T> Optional<Integer> computeHashIfNotNull(
        @Nullable final T source, @NonNull final Function<T, Optional<Integer>> mapper) {
        return Optional.ofNullable(source).flatMap(mapper);
    }
}
