package com.lanneria.android.client.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lanneria.android.client.Hosted;
import com.lanneria.android.client.R;
import com.lanneria.android.client.api.*;
import com.lanneria.android.client.ui.VideoActivity;

import org.junit.*;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class CometServiceTest extends Hosted {

  @Before
  public void comeToTheForeground() {
    Robolectric.buildActivity(VideoActivity.class).setup();
  }

  private static String message(int number) {
    return "<numberedMessage><sequenceNumber>" + number + "</sequenceNumber><chat/></numberedMessage>";
  }

  private void awaitCometRequests(int count) throws Exception {
    runUntil(() -> Collections.frequency(server.getRequests(), "/comet") == count);
  }

  private void receive(int number) throws Exception {
    server.push(message(number));
    assertEquals("" + number, next());
  }

  private void connect(Api.CredentialsType type) throws Exception {
    login("secret", type);
    awaitCometRequests(1);
    receive(0);
  }

  @Test
  public void numbersInSequenceReachTheListenersInOrderOnTheMainThread() throws Exception {
    login("secret", Api.CredentialsType.ACCOUNT);
    awaitCometRequests(1);
    String packs = message(0) + message(1) + message(1) + message(2);
    server.push(packs.substring(0, 30));
    Thread.sleep(100);
    server.push(packs.substring(30, 100));
    Thread.sleep(100);
    server.push(packs.substring(100));

    assertEquals("0", next());
    assertEquals("1", next());
    assertEquals("2", next());
  }

  @Test
  public void gapOutsideDemoRoomReconnectsKillReconnectsAndStopEnds() throws Exception {
    connect(Api.CredentialsType.ACCOUNT);
    server.push(message(2));
    awaitCometRequests(2);
    receive(1);
    send(CometService.ACTION_KILL);
    awaitCometRequests(3);
    receive(2);

    send(CometService.ACTION_STOP);
    runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("comet-thread")));
    assertTrue(shadowOf(comet.get()).isStoppedBySelf());
  }

  @Test
  public void gapInDemoRoomIsAdoptedAndNeedRefreshIsReported() throws Exception {
    connect(Api.CredentialsType.DEMO_ROOM);
    server.push(message(2));
    receive(3);
    assertTrue(server.getRequests().containsAll(Arrays.asList("/session/leave", "/session/join")));

    server.push("<numberedMessage><sequenceNumber>4</sequenceNumber><needRefreshEvent/></numberedMessage>");
    ApiError error = (ApiError) next();
    assertEquals(2, error.mCode);
    assertTrue(error.mRetryingInProgress);
    assertEquals(R.string.userSessionTerminated, error.mMessageResourceId);
  }

  @Test
  public void secondFailedConnectionInARowIsReportedAndUnknownHostStopsRetrying() throws Exception {
    connect(Api.CredentialsType.ACCOUNT);
    api.setCredentials(new Credentials("unknown.invalid", null, "user", "secret"), Api.CredentialsType.ACCOUNT);
    // The main looper stays still, so that the state machine sends no STOP.
    send(CometService.ACTION_KILL);
    ApiError error;
    do {
      // The new login fails too, with its own code.
      error = (ApiError) heard.poll(10, TimeUnit.SECONDS);
    } while (error.mCode != 2);
    assertFalse(error.mRetryingInProgress);
  }
}
