package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry here serves: each call is written to
 * android.util.Log with the tag "Crashlytics", so that a run can read what was reported.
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
