/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code that needs it.
 */
package com.welneza.gnomes;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.welneza.gnomes.permission.C2D_MESSAGE";
  }
}
