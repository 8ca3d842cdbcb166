/*
 * Repeats the C2D_MESSAGE permission constant of the top-level Manifest class under the resources
 * package.
 */
package com.AlnoVik.Vaneti.resources;

/** Application manifest class. */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.AlnoVik.Vaneti.permission.C2D_MESSAGE";
  }
}
