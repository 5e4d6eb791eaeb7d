/*
 * Sends session leave and join requests carrying the current session token, and waits for a login
 * if none is stored yet. Failures are only logged, so callers get no result either way.
 */
package com.lanneria.android.client.controller.session;

import com.lanneria.android.client.api.Api;
import com.lanneria.android.client.util.Debug;
import com.lanneria.android.client.util.Locator;

public class SessionController {

  public void leave() {
    send("/session/leave", null);
  }

  public void join(String sessionId) {
    send("/session/join", sessionId);
  }

  private void send(String path, String sessionId) {
    Api api = Locator.locate(Api.class);
    try {
      // For leave, the null sessionId drops that header.
      api.request(path, "session", api.getSessionTokenOrWaitForIt(), "sessionId", sessionId);
    } catch (Exception e) {
      Debug.log(e);
    }
  }
}
