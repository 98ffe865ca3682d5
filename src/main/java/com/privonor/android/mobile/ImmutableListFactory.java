package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListFactory {

    // Copies the elements into an unmodifiable list, rejecting null elements.
    public static <T> List<T> unmodifiableListOfArray(T x[]) {

        // A null array throws here. The copy is separate, so later writes to x do not show in the
        // list.
        final List<T> xs = new ArrayList<>(x.length);
        for(final T e: x) {
            xs.add(Objects.requireNonNull(e));
        }

        return Collections.unmodifiableList(xs);
    }
}
