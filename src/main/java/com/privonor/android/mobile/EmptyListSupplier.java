package com.privonor.android.mobile;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class EmptyListSupplier<T> implements Supplier<List<T>> {
  /**
   * Returns the shared immutable empty list, as a list of the element type asked for.
   */
  @Override public final List<T> get() {
    return Collections.emptyList();
  }
}
