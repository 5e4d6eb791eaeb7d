/*
 * Tracks whether any activity is visible by counting activity starts minus stops. Only those two
 * callbacks change anything; the rest are empty.
 */
package com.lanneria.android.client.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {

  private int startedActivities;

  public boolean isAppInBackground() {
    // Starting A, starting B, then stopping A leaves 1, so a hand-over between activities doesn't
    // read as background.
    return startedActivities == 0;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    startedActivities++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedActivities--;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
