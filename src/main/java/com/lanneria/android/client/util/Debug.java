/*
 * Thin wrappers over android.util.Log: debug messages tagged with the source class's simple name,
 * and throwables logged as warnings under the tag "Debug".
 */
package com.lanneria.android.client.util;

import android.util.Log;

public final class Debug {

  public static void log(Class<?> source, String message) {
    Log.d(source.getSimpleName(), message);
  }

  public static void log(Throwable e) {
    Log.w("Debug", e);
  }
}
