/*
 * Checks the login state machine through the app's Api against the local server. A foreground
 * login starts the comet service and counts logins, a wrong password is counted and reported, and
 * a background login starts nothing.
 */
package com.lanneria.android.client.api;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanneria.android.client.Hosted;
import com.lanneria.android.client.R;
import com.lanneria.android.client.api.fsm.SharedProperties;
import com.lanneria.android.client.service.CometService;
import com.lanneria.android.client.ui.VideoActivity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

public class LoginTest extends Hosted {

  private SharedProperties sharedProperties() {
    return api.supervisor.getSharedProperties();
  }

  private int loginNumber() {
    // Login count that the app keeps in shared preferences; 0 before any login.
    return RuntimeEnvironment.getApplication().getSharedPreferences("appUpdateAlertHistory", Context.MODE_PRIVATE).getInt("loginNumber", 0);
  }

  private void login(String password) throws Exception {
    login(password, Api.CredentialsType.ACCOUNT);
    runUntil(() -> api.getStateType() == Api.StateType.LOGGED_IN);
  }

  @Test
  public void loginInTheForegroundEntersLoggedInStateAndStartsTheComet() throws Exception {
    Robolectric.buildActivity(VideoActivity.class).setup();
    login("secret");
    assertEquals(0, sharedProperties().getRetryCount());
    assertEquals(Arrays.asList(CometService.ACTION_START), sentActions);
    assertEquals(1, loginNumber());

    // A null password sends no password header, which the server answers as a guest login.
    login(null, Api.CredentialsType.ACCOUNT);
    assertNull(sharedProperties().getUserSessionInfo());
    runUntil(() -> loginNumber() == 2);
    // Switching credentials stops the first comet before the second login starts another.
    assertEquals(Arrays.asList(CometService.ACTION_START, CometService.ACTION_STOP, CometService.ACTION_START), sentActions);
    String host = "HOST=https://localhost:" + server.getPort();
    // Each login logs a line, the host URL and the guest flag: false for the account, true for the
    // guest.
    assertEquals(Arrays.asList("Logged in", host, "GUEST=false", "Logged in", host, "GUEST=true"),
            ShadowLog.getLogsForTag("Crashlytics").stream().map(item -> item.msg).collect(Collectors.toList()));
  }

  @Test
  public void inTheBackgroundWrongPasswordIsCountedThenNothingStartsAndLogoutStops() throws Exception {
    // No activity was started, so the app counts as in the background.
    login("wrong", Api.CredentialsType.ACCOUNT);
    assertEquals(R.string.loginFailed, ((ApiError) next()).mMessageResourceId);
    assertEquals(1, sharedProperties().getRetryCount());
    runUntil(() -> api.getStateType() == Api.StateType.LOGGED_OUT);

    // A successful login brings the retry count back to 0, yet nothing starts in the background.
    login("secret");
    assertEquals(0, sharedProperties().getRetryCount());
    assertTrue(sentActions.isEmpty());

    api.logout();
    runUntil(() -> api.getStateType() == Api.StateType.LOGGED_OUT);
    // Logout still sends a stop.
    assertEquals(Arrays.asList(CometService.ACTION_STOP), sentActions);
    assertNull(sharedProperties().getUserSessionInfo());
  }
}
