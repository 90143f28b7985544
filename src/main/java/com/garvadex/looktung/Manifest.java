/*
 * Holds one permission name string inside a nested permission class.
 */
package com.garvadex.looktung;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.garvadex.looktung.permission.C2D_MESSAGE";
  }
}
