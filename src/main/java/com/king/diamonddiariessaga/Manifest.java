/*
 * Exposes one permission-name string for code to reference as Manifest.permission.C2D_MESSAGE.
 */
package com.king.diamonddiariessaga;

/* Wrapper class for Manifest constants */
public final class Manifest {
  /**
   * Both operands of C2D_MESSAGE are literals, so it is a compile-time constant that callers may
   * inline.
   */
  public static final class permission {
    /*  The value of the constant is the application
        package name followed by .permission.C2D_MESSAGE. */
    public static final String C2D_MESSAGE = "com.king.diamonddiariessaga" + ".permission.C2D_MESSAGE";
  }
}
