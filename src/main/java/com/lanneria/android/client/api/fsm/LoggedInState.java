/*
 * Handles the logged-in state of the state machine. On entry it resets the shared retry count,
 * starts the comet service when the app is in the foreground, increments a stored login counter
 * and tags crash reports with host and guest details. On exit it sends the stop action to the
 * comet service. Logout moves the supervisor to state 4, and a credentials change first clears the
 * cached session info in the shared properties and then moves to state 2.
 */
package com.lanneria.android.client.api.fsm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.lanneria.android.client.api.Api;
import com.lanneria.android.client.service.CometService;
import com.lanneria.android.client.soap.login.dto.UserSessionInfoDTO;
import com.lanneria.android.client.util.ActivityLifecycleManager;
import com.lanneria.android.client.util.Debug;
import com.lanneria.android.client.util.Locator;

class LoggedInState extends State {

    LoggedInState(StateMachineSupervisor supervisor, SharedProperties sharedProperties) {
        super(supervisor, sharedProperties);
    }

    @Override
    public void onEnter() {
        // Reaching this state means login succeeded, so the retry counter shared with the other
        // states starts again from zero.
        getSharedProperties().setRetryCount(0);
        startCometService();
        updatePreferences();
        updateCrashlyticsLog();
        Debug.log(Api.class, "Logged in");
    }

    @Override
    public void onOut() {
        // The stop action is ignored by the service when no comet thread is running, so this is
        // harmless if the comet was never started.
        Application context = Locator.locate(Application.class);
        Intent intent = new Intent(CometService.ACTION_STOP, null, context, CometService.class);
        context.startService(intent);
    }

    @Override
    public void logout() {
        getSupervisor().changeState(4);
    }

    @Override
    public void onCredentialsChanged() {
        // Cleared before the state change, so the next state finds no session info from the old
        // credentials in the shared properties.
        getSharedProperties().setUserSessionInfoDTO(null);
        getSupervisor().changeState(2);
    }

    @Override
    public Api.StateType getStateType() {
        return Api.StateType.LOGGED_IN;
    }

    private void updatePreferences() {
        Context context = Locator.locate(Application.class);
        SharedPreferences sharedPreferences = context.getSharedPreferences("appUpdateAlertHistory", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first successful login stores 1, the next 2, and so on;
        // apply writes the value asynchronously.
        int successfulLoginNumber = sharedPreferences.getInt("loginNumber", 0);
        sharedPreferences.edit()
                .putInt("loginNumber", ++successfulLoginNumber)
                .apply();
    }

    private void startCometService() {
        boolean isAppInBackground = Locator.locate(ActivityLifecycleManager.class).isAppInBackground();
        // While the app is in the background no comet is started here, and nothing else in this
        // class starts it later.
        if (!isAppInBackground) {
            Application context = Locator.locate(Application.class);
            Intent intent = new Intent(CometService.ACTION_START, null, context, CometService.class);
            context.startService(intent);
        }
    }

    private void updateCrashlyticsLog() {
        Crashlytics.log("Logged in");
        // add crashlytics info about connected host
        UserSessionInfoDTO userSessionInfoDTO = getSharedProperties().getUserSessionInfo();
        // With no session info, no crash keys are set at all; a missing domain still records HOST
        // as "unknown", while a missing profile leaves GUEST unset.
        if (userSessionInfoDTO != null) {
            if (userSessionInfoDTO.mDomain != null) {
                Crashlytics.setString("HOST", userSessionInfoDTO.mDomain.mHostUrl);
            } else {
                Crashlytics.setString("HOST", "unknown");
            }
            if (userSessionInfoDTO.mProfile != null) {
                Crashlytics.setBool("GUEST", userSessionInfoDTO.mProfile.mGuest);
            }
        }

    }
}
