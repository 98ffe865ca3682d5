/*
 * Builds an unmodifiable two-element list in argument order through ImmutableListFactory; a null
 * element throws NullPointerException.
 */
package com.privonor.android.mobile;

import java.util.List;

public abstract class ListOfTwo {
    public static <T> List<T> listOf(T element1, T element2) {
        //noinspection unchecked
        return ImmutableListFactory.unmodifiableListOfArray(
          (T[])new Object[]{
            element1,
            element2
          }
        );
    }
}
