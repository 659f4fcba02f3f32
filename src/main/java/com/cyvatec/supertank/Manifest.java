/*
 * Declares the app's custom permission name as a string constant for code references.
 */
package com.cyvatec.supertank;

public final class Manifest {
  public static final class permission {
    public static final String supertank="com.cyvatec.supertank";
  }
}
