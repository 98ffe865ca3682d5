/*
 * Copies a collection, in its iteration order, into a new unmodifiable list, so later changes to
 * the source collection do not show in the result.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListFromCollection {

    // Copies the elements into an unmodifiable list, rejecting null elements.
    public static <T> List<T> unmodifiableListOfCollection(Collection<T> xs) {

        // Sized from xs.size() so the copy never regrows; a null xs throws NullPointerException
        // here, before anything is copied.
        final List<T> ys = new ArrayList<>(xs.size());
        for(final T x: xs) {
            ys.add(Objects.requireNonNull(x));
        }

        return Collections.unmodifiableList(ys);
    }
}
