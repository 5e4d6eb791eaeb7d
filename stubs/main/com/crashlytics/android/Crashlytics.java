package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry here serves: logs each call with the tag
 * "Crashlytics".
 */
public final class Crashlytics {

  public static void log(String message) {
    Log.i("Crashlytics", message);
  }

  public static void setString(String key, String value) {
    Log.i("Crashlytics", key + "=" + value);
  }

  public static void setBool(String key, boolean value) {
    Log.i("Crashlytics", key + "=" + value);
  }
}
