/*
 * Holds the full name of the app's own C2D_MESSAGE permission as a constant.
 */
package com.lanneria.android.client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.business.lanneria.android.client.permission.C2D_MESSAGE";
  }
}
