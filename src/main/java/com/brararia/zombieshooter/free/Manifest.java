/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.brararia.zombieshooter.free;

public final class Manifest {
  public final static class permission {
    /**
     * Value is the package name plus ".permission.C2D_MESSAGE".
     */
    public final static String C2D_MESSAGE = "com.brararia.zombieshooter.free.permission.C2D_MESSAGE";
  }
}
