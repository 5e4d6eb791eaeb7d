/*
 * Holds data that outlives any one state: a retry count, and the current user session info. The
 * session info is guarded by this object's monitor so that readers can block until a login stores
 * it.
 */
package com.lanneria.android.client.api.fsm;

import com.lanneria.android.client.soap.login.dto.UserSessionInfoDTO;

public class SharedProperties {

  private volatile int retryCount;
  private UserSessionInfoDTO userSessionInfo;

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public synchronized UserSessionInfoDTO getUserSessionInfo() {
    return userSessionInfo;
  }

  public synchronized void setUserSessionInfoDTO(UserSessionInfoDTO userSessionInfo) {
    this.userSessionInfo = userSessionInfo;
    notifyAll();
  }

  public synchronized UserSessionInfoDTO waitForUserSessionInfo() throws InterruptedException {
    // A loop rather than an if: a wakeup caused by storing null, as on logout, sends the caller
    // back to waiting.
    while (userSessionInfo == null) {
      wait();
    }
    return userSessionInfo;
  }
}
