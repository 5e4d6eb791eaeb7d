/*
 * Base of the login state machine's states. It gives each state access to the supervisor and
 * shared data, empty enter and exit hooks, and default transitions: logout goes to logged out (4),
 * and new credentials start a login (2) from any state that keeps these defaults.
 */
package com.lanneria.android.client.api.fsm;

import com.lanneria.android.client.api.Api;

public abstract class State {

  private final StateMachineSupervisor supervisor;
  private final SharedProperties sharedProperties;

  State(StateMachineSupervisor supervisor, SharedProperties sharedProperties) {
    this.supervisor = supervisor;
    this.sharedProperties = sharedProperties;
  }

  StateMachineSupervisor getSupervisor() {
    return supervisor;
  }

  SharedProperties getSharedProperties() {
    return sharedProperties;
  }

  public void onEnter() {
  }

  public void onOut() {
  }

  public void logout() {
    getSupervisor().changeState(4);
  }

  public void onCredentialsChanged() {
    getSupervisor().changeState(2);
  }

  public abstract Api.StateType getStateType();
}
