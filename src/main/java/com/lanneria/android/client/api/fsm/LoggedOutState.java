/*
 * Logged-out state: entering it clears the shared session info, so callers waiting for a session
 * token block until a later login.
 */
package com.lanneria.android.client.api.fsm;

import com.lanneria.android.client.api.Api;

class LoggedOutState extends State {

  LoggedOutState(StateMachineSupervisor supervisor, SharedProperties sharedProperties) {
    super(supervisor, sharedProperties);
  }

  @Override
  public void onEnter() {
    getSharedProperties().setUserSessionInfoDTO(null);
  }

  @Override
  public Api.StateType getStateType() {
    return Api.StateType.LOGGED_OUT;
  }
}
