package com.privonor.android.mobile;

import java.util.Collections;
import java.util.function.Supplier;

public final class EmptyListSupplier implements Supplier<Object> {
  /**
   * Returns the shared immutable empty list, typed as Object for Supplier.
   */
  @Override public final Object get() {
    return Collections.emptyList();
  }
}
