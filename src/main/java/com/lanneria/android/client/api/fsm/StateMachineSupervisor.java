/*
 * Owns the current state and the shared data and performs every transition on the main looper.
 * changeState posts a task that runs the old state's onOut, builds the new state and runs its
 * onEnter.
 */
package com.lanneria.android.client.api.fsm;

import android.os.Handler;
import android.os.Looper;

public class StateMachineSupervisor {

  private final SharedProperties sharedProperties = new SharedProperties();
  /**
   * Built when the supervisor is created, which needs the main looper to exist by then.
   */
  private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
  private volatile State state = new LoggedOutState(this, sharedProperties);

  public State getState() {
    return state;
  }

  public SharedProperties getSharedProperties() {
    return sharedProperties;
  }

  /** On the main thread: 2 logging in, 3 logged in, 4 logged out. */
  public void changeState(final int stateNumber) {
    // Posting serialises transitions requested from any thread, but getState keeps returning the
    // old state until the main looper runs the task.
    mainThreadHandler.post(() -> {
      state.onOut();
      state = createState(stateNumber);
      state.onEnter();
    });
  }

  private State createState(int stateNumber) {
    // Any number other than 2 or 3 yields logged out.
    return stateNumber == 2 ? new LoggingInState(this, sharedProperties)
            : stateNumber == 3 ? new LoggedInState(this, sharedProperties) : new LoggedOutState(this, sharedProperties);
  }
}
