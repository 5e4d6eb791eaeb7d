/*
 * Sets up the process-wide objects when the application is created: an activity lifecycle tracker
 * is registered for callbacks, and the Application, that tracker, an Api and a SessionController
 * go into Locator so other code can look them up by class.
 */
package com.lanneria.android.client;

import android.app.Application;

import com.lanneria.android.client.api.Api;
import com.lanneria.android.client.controller.session.SessionController;
import com.lanneria.android.client.util.ActivityLifecycleManager;
import com.lanneria.android.client.util.Locator;

public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    ActivityLifecycleManager activityLifecycleManager = new ActivityLifecycleManager();
    registerActivityLifecycleCallbacks(activityLifecycleManager);
    Locator.register(Application.class, this);
    Locator.register(ActivityLifecycleManager.class, activityLifecycleManager);
    Locator.register(Api.class, new Api());
    Locator.register(SessionController.class, new SessionController());
  }
}
