/*
 * Holds a permission name as a string constant.
 */
package com.evremex.simplesolfeggio;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.evremex.simplesolfeggio.permission.C2D_MESSAGE";
  }
}
