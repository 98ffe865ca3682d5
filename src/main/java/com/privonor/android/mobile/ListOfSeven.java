/*
 * Builds an unmodifiable seven-element list through ImmutableListFactory.
 */
package com.privonor.android.mobile;

import java.util.List;

public abstract class ListOfSeven {
    /**
     * Elements keep their argument order and duplicates are kept; any null argument makes
     * ImmutableListFactory throw NullPointerException before a list is returned.
     */
    public static <T>
    List<T> listOf(
      T element1,
      T element2,
      T element3,
      T element4,
      T element5,
      T element6,
      T element7
    ) {
        //noinspection unchecked
        return ImmutableListFactory.unmodifiableListOfArray(
          (T[])new Object[]{
            element1,
            element2,
            element3,
            element4,
            element5,
            element6,
            element7
          }
        );
    }
}
