/*
 * Logging-in state. On entry it runs the login request on a separate thread and copies the reply's
 * session token, host URL and guest flag into session info, then moves the machine to logged in
 * (3). Any failure counts a retry, reports error code 1 to listeners and moves to logged out (4).
 */
package com.lanneria.android.client.api.fsm;

import com.lanneria.android.client.R;
import com.lanneria.android.client.api.Api;
import com.lanneria.android.client.api.ApiError;
import com.lanneria.android.client.api.Credentials;
import com.lanneria.android.client.soap.login.dto.DomainDTO;
import com.lanneria.android.client.soap.login.dto.ProfileDTO;
import com.lanneria.android.client.soap.login.dto.UserSessionInfoDTO;
import com.lanneria.android.client.util.Debug;
import com.lanneria.android.client.util.Locator;
import com.lanneria.android.client.util.XML;

class LoggingInState extends State {

  LoggingInState(StateMachineSupervisor supervisor, SharedProperties sharedProperties) {
    super(supervisor, sharedProperties);
  }

  @Override
  public void onEnter() {
    // onEnter runs on the main looper, where changeState posts it, so the blocking request goes to
    // a new thread.
    new Thread(this::login, "login-thread").start();
  }

  private void login() {
    Api api = Locator.locate(Api.class);
    try {
      Credentials credentials = api.getCredentials();
      // A null password leaves out the password header, because request skips null values.
      XML reply = api.request("/login", "login", credentials.getLogin(), "password", credentials.getPassword());
      UserSessionInfoDTO userSessionInfo = new UserSessionInfoDTO();
      // node returns null for a missing element, so an incomplete reply ends in a
      // NullPointerException and takes the failure path below.
      userSessionInfo.mSessionToken = reply.node("sessionToken").value();
      userSessionInfo.mDomain = new DomainDTO();
      userSessionInfo.mDomain.mHostUrl = reply.node("domain").node("hostUrl").value();
      userSessionInfo.mProfile = new ProfileDTO();
      userSessionInfo.mProfile.mGuest = Boolean.parseBoolean(reply.node("profile").node("guest").value());
      // Storing the info wakes threads blocked in waitForUserSessionInfo before the state changes.
      getSharedProperties().setUserSessionInfoDTO(userSessionInfo);
      getSupervisor().changeState(3);
    } catch (Exception e) {
      Debug.log(e);
      getSharedProperties().setRetryCount(getSharedProperties().getRetryCount() + 1);
      api.notifyError(new ApiError(1, false, R.string.loginFailed));
      getSupervisor().changeState(4);
    }
  }

  @Override
  public Api.StateType getStateType() {
    return Api.StateType.LOGGING_IN;
  }
}
