/*
 * Keeps a long-lived HTTPS comet connection open on a worker thread, reads XML packs from it and
 * passes each in-order numbered message to the Api on the main thread. onStartCommand maps the
 * start action to a fresh worker, the stop action to stopping it, and the kill action to closing
 * only the current stream so the worker reconnects. The worker and the stop and close paths share
 * the volatile thread, connection and stream fields. The thread field marks the current worker,
 * and a worker that finds another value there exits without reporting. Other failures reach the
 * Api as an error.
 */
package com.lanneria.android.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.StringRes;

import com.lanneria.android.client.BuildConfig;
import com.lanneria.android.client.R;
import com.lanneria.android.client.api.Api;
import com.lanneria.android.client.api.ApiError;
import com.lanneria.android.client.api.ApiException;
import com.lanneria.android.client.controller.session.SessionController;
import com.lanneria.android.client.util.Debug;
import com.lanneria.android.client.util.Locator;
import com.lanneria.android.client.util.XML;
import com.lanneria.android.client.util.XmlPackParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class CometService extends Service implements Runnable {

  public static final String ACTION_START = "com.business.lanneria.android.client.action.START_COMETTING";
  public static final String ACTION_STOP = "com.business.lanneria.android.client.action.STOP_COMETTING";
  public static final String ACTION_KILL = "com.business.lanneria.android.client.action.KILL_COMETTING";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      Thread thread = this.thread;
      String action = intent.getAction();
      // Start is ignored while a worker exists and stop or kill while none exists, so repeated
      // actions never create a second worker.
      if (thread == null && ACTION_START.equals(action)) {
        startCometting();
      } else if (thread != null && ACTION_STOP.equals(action)) {
        stopCometting();
        stopSelf();
      } else if (thread != null && ACTION_KILL.equals(action)) {
        killComet();
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Closing the stream makes the worker's blocked read fail; the thread field stays set, so the
   * loop treats it as a dropped connection and reconnects.
   */
  private void killComet() {
    Debug.log(Api.class, "Comet kill request");
    postCloseStreamAndConnection();
  }

  /**
   * Thrown from handleXml inside the read loop and caught on its own in run, so a refresh request
   * is always reported rather than retried silently.
   */
  private static class NeedRefreshException extends RuntimeException {

    private NeedRefreshException(String detailMessage) {
      super(detailMessage);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void startCometting() {
    Debug.log(Api.class, "Comet start request");
    // Stopping first detaches any previous worker; -1 makes 0 the first sequence number accepted.
    stopCometting();
    mIsStopped = false;
    previousMessageNumber = -1;
    thread = new Thread(this, "comet-thread");
    thread.start();
  }

  private void stopCometting() {
    if (thread != null) {
      // Clearing the thread field below is what makes the old worker exit quietly; interrupt only
      // ends the loop check, while a read already blocked needs its stream closed.
      mIsStopped = true;
      Debug.log(Api.class, "Comet stop request");
      thread.interrupt();
      if (stream != null || connection != null) {
        postCloseStreamAndConnection();
      }
      thread = null;
    }
  }

  /**
   * onStartCommand runs on the main thread and closing a stream or connection can block, so the
   * close runs on a short-lived thread.
   */
  private void postCloseStreamAndConnection() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        closeStreamAndConnection();
      }
    }).start();
  }

  private void closeStreamAndConnection() {
    // Local copies, taken together, because the volatile fields can be cleared or replaced from
    // another thread meanwhile.
    InputStream stream = this.stream;
    HttpsURLConnection connection = this.connection;
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception ignore) {
        Debug.log(CometService.class, "Failed to close comet stream when shutdown");
      }
    }
    if (connection != null) {
      connection.disconnect();
    }
    // What a reconnect put there stays.
    if (this.stream == stream) {
      this.stream = null;
    }
    if (this.connection == connection) {
      this.connection = null;
    }
  }

  /**
   * Filled with the OS release, maker and model, and BuildConfig's version name 4.9.0 and code
   * 11074.
   */
  private static final String userAgent = String.format(Locale.ENGLISH, "Mozilla/5.0 (Android; Android OS %s; %s) MindMeeting/%s (%d)", Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

  private volatile HttpsURLConnection connection;
  private volatile Thread thread;
  private volatile InputStream stream;
  private final XmlPackParser packParser = new XmlPackParser();
  private final Handler guiThreadHandler = new Handler(Looper.getMainLooper());
  /**
   * Last accepted sequence number; -1 before any message.
   */
  private volatile int previousMessageNumber = -1;
  private volatile boolean mIsStopped;

  private static final int CONNECTION_TIMEOUT = 10 * 1000;
  /**
   * Both are in milliseconds; 30 s without data makes the read throw, which counts as a dropped
   * connection.
   */
  private static final int RECEIVE_TIMEOUT = 30 * 1000;

  @Override
  public void run() {
    Api api = Locator.locate(Api.class);
    String sessionToken;
    try {
      // An interrupt from a stop request lands in handleException, which stays quiet once the
      // thread field has been replaced.
      sessionToken = api.getSessionTokenOrWaitForIt();
    } catch (ApiException | InterruptedException e) {
      handleException(e);
      return;
    }

    // Counts connection attempts since the last valid pack. From a cold start, a failed first
    // attempt is silent and a failed second one is reported; after messages arrive the count
    // returns to 0, so up to three connections are tried before reporting.
    int reconnectAttemptNumber = 0;
    while (!mIsStopped && reconnectAttemptNumber < 2 && thread == Thread.currentThread()) {
      reconnectAttemptNumber++;

      URL url;
      try {
        int port = api.getCredentials().getPortSafe();
        String server = api.getCredentials().getServer();
        url = new URL("https", server, port, "/comet?engine=MobileDevice");
      } catch (ApiException | MalformedURLException e) {
        Debug.log(e);
        return;
      }

      try {
        connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(RECEIVE_TIMEOUT);
        connection.setRequestProperty("session", sessionToken);
        connection.setRequestProperty("User-Agent", userAgent);
        InputStream inputStream = connection.getInputStream();
        // Kept in the field so a close from another thread can unblock the read.
        stream = inputStream;
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

        // Chunks pile up here until the parser accepts them, e.g. a pack split over two 4096-char
        // reads is parsed only after the second read.
        String prevPack = "";
        char[] buf = new char[4096];
        int len;
        while (!Thread.currentThread().isInterrupted() && thread != null) {
          len = reader.read(buf);
          // read returns -1 at end of stream; it is turned into a failure so the loop reconnects.
          if (len <= 0) {
            Debug.log(Api.class, "Nothing was returned from stream");
            throw new RuntimeException("Nothing was returned from stream");
          }
          String thisPack = prevPack + new String(buf, 0, len);
          if (packParser.isValid(thisPack)) {
            Debug.log(CometService.class, "Comet arrived: " + thisPack);
            prevPack = "";
            parseXmlPack(thisPack);
            reconnectAttemptNumber = 0; //reset if comet was restored
          } else {
            prevPack = thisPack;
          }
        }
      } catch (NeedRefreshException e) {
        Debug.log(Api.class, "Need refresh event");
        handleException(e);
      } catch (Exception e) {
        // A replaced worker, or a failure within the first attempt since the last message, is
        // swallowed and the loop retries.
        if (thread != Thread.currentThread() || reconnectAttemptNumber <= 1) {
          Debug.log(Api.class, "Don't tell anybody about comet died");
        } else {
          handleException(e);
        }
      } finally {
        // A newer worker owns the fields by now, so only the current worker, or one with no
        // successor, closes them.
        if (thread == null || thread == Thread.currentThread()) {
          closeStreamAndConnection();
        }
      }
    }
    Debug.log(Api.class, "Comet has been shutdown intentionally");
  }

  private void handleException(Throwable e) {
    // Only the current worker reports; clearing the field also ends the while loop in run.
    if (thread == Thread.currentThread()) {
      thread = null;
      Debug.log(Api.class, "Comet died unintentionally");
      Debug.log(e);
      // An unknown host is reported with retrying false; any other failure with retrying true.
      if (e instanceof UnknownHostException) {
        notifyApiAboutWeDied(false, R.string.userSessionTerminated);
      } else {
        notifyApiAboutWeDied(true, R.string.userSessionTerminated);
      }
    } else {
      Debug.log(Api.class, "Comet has been shutdown intentionally");
    }
  }

  private static void notifyApiAboutWeDied(boolean retryingInProgress, @StringRes int messageResourceId) {
    Locator.locate(Api.class).notifyError(new ApiError(2, retryingInProgress, messageResourceId));
  }

  private void parseXmlPack(String xmlString) {
    for (final XML xml : packParser.parse(xmlString)) {
      handleXml(xml);
    }
  }

  private void handleXml(XML xml) {
    // Other root names are dropped; an exception from the number check escapes into run's catch
    // and causes a reconnect.
    if ("numberedMessage".equals(xml.root().name()) && checkGoodCometNumber(xml)) {
      final Comet comet = new Comet(xml);
      // Thrown before posting, so a refresh message is never delivered to the Api.
      if (comet.hasMessagesStartsWith("needRefreshEvent")) {
        throw new NeedRefreshException("Started by comet message");
      }
      guiThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          Locator.locate(Api.class).notifyCometArrived(comet);
        }
      });

    }
  }

  private boolean checkGoodCometNumber(XML xml) {
    // With previous 4: arrival 5 is accepted; 3 is old and dropped; 7 is logged, and outside a
    // demo room it throws so run reconnects. In a demo room, 7 becomes the previous number, the
    // session is left and rejoined, and false keeps 7 from being delivered. A non-numeric value
    // throws NumberFormatException.
    int arrivedMessageNumber = Integer.valueOf(xml.root().node("sequenceNumber").value());

    boolean messageIsOld = arrivedMessageNumber < previousMessageNumber + 1;

    if (messageIsOld) {
      return false;
    }

    boolean messageNumberIsNext = arrivedMessageNumber == previousMessageNumber + 1;

    if (!messageNumberIsNext) {
      Debug.log(Api.class, "Comet number is wrong. Expected: " + (previousMessageNumber + 1) + ". Arrived: " + arrivedMessageNumber);
    }

    if (!messageNumberIsNext && Locator.locate(Api.class).getCredentialsType() != Api.CredentialsType.DEMO_ROOM) {
      throw new RuntimeException("Restart!");
    }

    previousMessageNumber = arrivedMessageNumber;

    if (!messageNumberIsNext) {
      Locator.locate(SessionController.class).leave();
      Locator.locate(SessionController.class).join(null);
    }

    return messageNumberIsNext;
  }
}
