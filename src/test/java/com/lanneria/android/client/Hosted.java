/*
 * Robolectric base for the client tests and for the runner. Each test gets a fresh HTTPS server
 * with the account user/secret and listens on the app's Api, and it drives the main looper and
 * CometService by hand through runUntil. Errors and comet texts that reach the listener queue up
 * in heard, and next takes them off one at a time. Every service intent that the app starts is
 * recorded in sentActions.
 */
package com.lanneria.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.okhttp.HttpsHandler;
import com.lanneria.android.client.api.*;
import com.lanneria.android.client.service.*;
import com.lanneria.android.client.stub.StandInServer;
import com.lanneria.android.client.util.Locator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.net.URL;
import java.util.List;
import java.util.concurrent.*;

/**
 * Plays the host's part; queues the ApiErrors and the text of the comets that reach Api's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted implements Api.Listener {

  static {
    // Android's HTTP stack: the JDK's can't close a stream that another thread reads.
    URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
  }

  protected final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
  protected final List<String> sentActions = new CopyOnWriteArrayList<>();
  protected StandInServer server;
  protected Api api;
  /**
   * Null until the app first starts CometService.
   */
  protected ServiceController<CometService> comet;

  @Before
  public void startHost() throws Exception {
    server = new StandInServer();
    server.addAccount("user", "secret");
    // Taken from Locator, so the test listens to the same Api instance that the app's code uses.
    api = Locator.locate(Api.class);
    api.addListener(this);
  }

  @After
  public void stopHost() {
    if (comet != null) {
      send(CometService.ACTION_STOP);
    }
    server.stop();
  }

  @Override
  public void onApiError(ApiError error) {
    heard.add(error);
  }

  @Override
  public void onCometArrived(Comet comet) {
    // Records the comet's text only when it arrives on the main thread, so a delivery from any
    // other thread shows up as a wrong value.
    heard.add(Looper.myLooper() == Looper.getMainLooper() ? comet.getXml().value() : "off the main thread");
  }

  protected void login(String password, Api.CredentialsType type) {
    api.setCredentials(new Credentials("localhost", server.getPort(), "user", password), type);
  }

  protected void send(String action) {
    // Hands the intent straight to the existing service instance, so comet must already be set.
    comet.withIntent(new Intent(action)).startCommand(0, 0);
  }

  /** Runs the main looper and hands on CometService intents until the condition holds. */
  protected void runUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      // Robolectric only records started services; this loop replays each intent against one
      // service instance and creates it on the first.
      while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        sentActions.add(intent.getAction());
        comet = comet == null ? Robolectric.buildService(CometService.class, intent).create() : comet.withIntent(intent);
        comet.startCommand(0, 0);
      }
      // Lets the login and comet threads make progress between polls.
      Thread.sleep(10);
    }
  }

  protected Object next() throws Exception {
    // A one-element array, because the lambda may only capture effectively final locals.
    Object[] next = new Object[1];
    runUntil(() -> (next[0] = heard.poll()) != null);
    return next[0];
  }
}
