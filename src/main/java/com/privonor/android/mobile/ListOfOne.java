/*
 * Wraps one element in an unmodifiable single-element list through ImmutableListFactory, so a null
 * element throws NullPointerException.
 */
package com.privonor.android.mobile;

import java.util.List;

public abstract class ListOfOne {
    public static <T> List<T> listOf(T element) {
        //noinspection unchecked
        return ImmutableListFactory.unmodifiableListOfArray(
            (T[])new Object[]{
                element
            }
        );
    }
}
