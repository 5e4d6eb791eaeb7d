/*
 * Runs the client once against a local server. It starts an activity, logs in with the login and
 * password system properties, and pushes a comet pack if nothing was heard. Two seconds later it
 * prints everything heard, the state and the Crashlytics log, then logs out and prints the state
 * again.
 */
package com.lanneria.android.client;

import com.lanneria.android.client.api.*;
import com.lanneria.android.client.ui.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The program's start, not a test: see README. */
public class Start extends Hosted {

  @Test
  public void run() throws Exception {
    Robolectric.buildActivity(VideoActivity.class).setup();
    api.setCredentials(new Credentials("localhost", server.getPort(), System.getProperty("login", "user"),
            System.getProperty("password", "secret")), Api.CredentialsType.ACCOUNT);
    // Stops at the first comet request or the first error, whichever comes first.
    runUntil(() -> server.getRequests().contains("/comet") || !heard.isEmpty());
    if (heard.isEmpty()) {
      server.push(System.getProperty("packs", "<numberedMessage><sequenceNumber>0</sequenceNumber><chat/></numberedMessage>"));
    }
    long end = System.currentTimeMillis() + 2000;
    // Keeps the looper running for two seconds so a pushed pack can arrive.
    runUntil(() -> System.currentTimeMillis() > end);
    heard.forEach(item -> System.out.println(item instanceof ApiError ? "Error " + ((ApiError) item).mCode : "Comet " + item));
    System.out.println("State: " + api.getStateType());
    ShadowLog.getLogsForTag("Crashlytics").forEach(item -> System.out.println("Crashlytics: " + item.msg));
    api.logout();
    runUntil(() -> api.getStateType() == Api.StateType.LOGGED_OUT);
    System.out.println("State: " + api.getStateType());
  }
}
