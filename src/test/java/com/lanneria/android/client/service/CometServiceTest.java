/*
 * Tests the comet stream end to end with the app in the foreground: ordered delivery on the main
 * thread, and reconnects after a sequence gap or a kill. It also covers how a demo room adopts a
 * gap and handles a refresh event, and which connection failures are reported.
 */
package com.lanneria.android.client.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lanneria.android.client.Hosted;
import com.lanneria.android.client.R;
import com.lanneria.android.client.api.*;
import com.lanneria.android.client.ui.VideoActivity;

import org.junit.*;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CometServiceTest extends Hosted {

  @Before
  public void comeToTheForeground() {
    Robolectric.buildActivity(VideoActivity.class).setup();
  }

  private static String message(int number) {
    // Its text content is just the number, so message(3) reads as "3" and receive can compare that
    // with next().
    return "<numberedMessage><sequenceNumber>" + number + "</sequenceNumber><chat/></numberedMessage>";
  }

  private void awaitCometRequests(int count) throws Exception {
    // Each comet connection the server accepts adds one stream.
    runUntil(() -> server.streams.size() == count);
  }

  private void receive(int number) throws Exception {
    server.push(message(number));
    assertEquals("" + number, next());
  }

  /** A closed stream's reset fails a write. */
  private boolean closed(int stream) {
    try {
      server.write(stream, new byte[] {' '});
      return false;
    } catch (IOException e) {
      return true;
    }
  }

  private void awaitTheCometThreadsEnd() throws Exception {
    runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("comet-thread")));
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
    // Messages 0, 1 with an é, a repeated 1, and 2, cut into three writes so that parsing must
    // span chunks.
    byte[] packs = (message(0) + message(1).replace("<chat/>", "<chat>\u00e9</chat>") + message(1) + message(2))
            .getBytes(StandardCharsets.UTF_8);
    // 134 falls inside the accented letter.
    server.write(0, Arrays.copyOfRange(packs, 0, 30));
    // Pauses so that each write reaches the client on its own.
    Thread.sleep(100);
    server.write(0, Arrays.copyOfRange(packs, 30, 134));
    Thread.sleep(100);
    server.write(0, Arrays.copyOfRange(packs, 134, packs.length));

    assertEquals("0", next());
    assertEquals("1\u00e9", next());
    // The repeated 1 is expected to be dropped, so 2 comes next.
    assertEquals("2", next());
  }

  @Test
  public void gapOutsideDemoRoomReconnectsKillReconnectsAndStopEnds() throws Exception {
    connect(Api.CredentialsType.ACCOUNT);
    // Skipping 1 is a gap and should cause a reconnect: a second stream opens and the first is
    // closed.
    server.push(message(2));
    awaitCometRequests(2);
    runUntil(() -> closed(0));
    receive(1);
    // A kill should open a third connection.
    send(CometService.ACTION_KILL);
    awaitCometRequests(3);
    receive(2);

    send(CometService.ACTION_STOP);
    awaitTheCometThreadsEnd();
    // The service should have stopped itself.
    assertTrue(shadowOf(comet.get()).isStoppedBySelf());
  }

  @Test
  public void gapInDemoRoomIsAdoptedAndNeedRefreshIsReported() throws Exception {
    connect(Api.CredentialsType.DEMO_ROOM);
    // In a demo room the gap is accepted and numbering goes on from 3, after the client leaves and
    // rejoins the session.
    server.push(message(2));
    receive(3);
    assertTrue(server.getRequests().containsAll(Arrays.asList("/session/leave", "/session/join")));

    server.push("<numberedMessage><sequenceNumber>4</sequenceNumber><needRefreshEvent/></numberedMessage>");
    ApiError error = (ApiError) next();
    assertEquals(2, error.mCode);
    assertTrue(error.mRetryingInProgress);
    assertEquals(R.string.userSessionTerminated, error.mMessageResourceId);
    // After the refresh event the comet threads end and no new connection is opened.
    awaitTheCometThreadsEnd();
    assertEquals(1, server.streams.size());
    runUntil(() -> closed(0));
  }

  @Test
  public void secondFailedConnectionInARowIsReportedAndUnknownHostStopsRetrying() throws Exception {
    connect(Api.CredentialsType.ACCOUNT);
    // Credentials for a host that can't be resolved, so the next login fails.
    api.setCredentials(new Credentials("unknown.invalid", null, "user", "secret"), Api.CredentialsType.ACCOUNT);
    // The main looper stays still, so that the state machine sends no STOP.
    send(CometService.ACTION_KILL);
    ApiError error;
    do {
      // The new login fails too, with its own code.
      error = (ApiError) heard.poll(10, TimeUnit.SECONDS);
    } while (error.mCode != 2);
    // An unknown host leaves no retry under way.
    assertFalse(error.mRetryingInProgress);
  }
}
