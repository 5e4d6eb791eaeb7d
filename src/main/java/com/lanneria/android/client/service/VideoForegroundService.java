/*
 * Keeps a foreground notification up during a video conference. The start action builds an ongoing
 * notification titled with the session name and moves the service to the foreground; any other
 * intent, a null one included, removes the notification and stops the service. Tapping the
 * notification reopens VideoActivity with the same session name and id extras.
 */
package com.lanneria.android.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.lanneria.android.client.R;
import com.lanneria.android.client.ui.VideoActivity;

public class VideoForegroundService extends Service {

  public static final String ACTION_START = "com.business.lanneria.android.client.action.BE_FOREGROUND";
  public static final String ACTION_STOP = "com.business.lanneria.android.client.action.LEAVE_FOREGROUND";

  private static final int NOTIFICATION_ID = 777;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      enterForeground(intent.getStringExtra("conference_session_name"), intent.getStringExtra("conference_session_id"));
      // If the system recreates the sticky service it passes a null intent, which takes the else
      // branch and stops the service.
      return START_STICKY;
    } else {
      leaveForeground();
      return START_NOT_STICKY;
    }
  }

  private void enterForeground(String title, String event) {
    Notification notification = new NotificationCompat.Builder(this)
            .setContentTitle(title)
            .setContentText(getString(R.string.started))
            .setAutoCancel(false)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_statusbar)
            .setContentIntent(createPendingIntent(title, event))
            .build();
    // The fixed id means a repeated start updates the same notification.
    startForeground(NOTIFICATION_ID, notification);
  }

  private PendingIntent createPendingIntent(String title, String event) {
    Intent intent = new Intent().setClass(this, VideoActivity.class);
    // A random action makes each intent distinct, so the PendingIntent under request code 0 is not
    // matched with an earlier one.
    intent.setAction("" + Math.random());
    // An existing VideoActivity has the activities above it cleared and receives this intent
    // instead of a new instance being created.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("conference_session_name", title);
    intent.putExtra("conference_session_id", event);
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void leaveForeground() {
    // true also removes the notification before the service stops itself.
    stopForeground(true);
    stopSelf();
  }
}
