/*
 * Central client facade that keeps the current credentials and hands login and logout to a state
 * machine whose current state picks each transition. It sends errors and comet messages out to
 * registered listeners and performs HTTPS requests whose XML replies come back as XML nodes.
 * Setting credentials is what starts a login. request needs credentials to be set first and throws
 * ApiException otherwise.
 */
package com.lanneria.android.client.api;

import com.lanneria.android.client.api.fsm.StateMachineSupervisor;
import com.lanneria.android.client.service.Comet;
import com.lanneria.android.client.util.XML;
import com.lanneria.android.client.util.XmlPackParser;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

public class Api {

  public enum CredentialsType { ACCOUNT, DEMO_ROOM }

  public enum StateType { LOGGED_OUT, LOGGING_IN, LOGGED_IN }

  public interface Listener {
    void onApiError(ApiError error);

    void onCometArrived(Comet comet);
  }

  final StateMachineSupervisor supervisor = new StateMachineSupervisor();
  /**
   * Copy-on-write, so a listener can be added while another thread is iterating in notifyError or
   * notifyCometArrived.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private volatile Credentials credentials;
  private volatile CredentialsType credentialsType;

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void setCredentials(Credentials credentials, CredentialsType credentialsType) {
    this.credentials = credentials;
    this.credentialsType = credentialsType;
    // The fields are assigned before the state is told, so the login thread that the resulting
    // transition starts reads the new values.
    supervisor.getState().onCredentialsChanged();
  }

  public Credentials getCredentials() throws ApiException {
    if (credentials == null) {
      throw new ApiException();
    }
    return credentials;
  }

  public CredentialsType getCredentialsType() {
    return credentialsType;
  }

  public void logout() {
    supervisor.getState().logout();
  }

  public StateType getStateType() {
    return supervisor.getState().getStateType();
  }

  public String getSessionTokenOrWaitForIt() throws ApiException, InterruptedException {
    // Blocks until a login has stored session info. After a logout clears it, callers wait for the
    // next login.
    return supervisor.getSharedProperties().waitForUserSessionInfo().mSessionToken;
  }

  public void notifyError(ApiError error) {
    for (Listener listener : listeners) {
      listener.onApiError(error);
    }
  }

  public void notifyCometArrived(Comet comet) {
    for (Listener listener : listeners) {
      listener.onCometArrived(comet);
    }
  }

  public XML request(String path, String... headers) throws ApiException, IOException {
    Credentials credentials = getCredentials();
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https", credentials.getServer(), credentials.getPortSafe(), path).openConnection();
    try {
      // Headers come as name/value pairs, and a pair whose value is null is skipped; e.g.
      // ("session", t, "sessionId", null) sends only session. An odd count fails at headers[i +
      // 1].
      for (int i = 0; i < headers.length; i += 2) {
        if (headers[i + 1] != null) {
          connection.setRequestProperty(headers[i], headers[i + 1]);
        }
      }
      // The \A delimiter makes the whole body a single token; an empty body has no token and
      // next() throws.
      String reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
      // Only the reply's first top-level element is returned; a reply with no element fails at
      // get(0).
      return new XmlPackParser().parse(reply).get(0);
    } finally {
      // Disconnects on every path, including a failed read.
      connection.disconnect();
    }
  }
}
