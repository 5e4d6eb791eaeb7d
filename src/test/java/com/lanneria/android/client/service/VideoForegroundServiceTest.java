/*
 * Checks VideoForegroundService. A start intent carrying a session name and id puts the service in
 * the foreground with an ongoing notification, titled with the name, that opens VideoActivity with
 * the id. A stop intent then leaves the foreground and removes the notification.
 */
package com.lanneria.android.client.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.lanneria.android.client.R;
import com.lanneria.android.client.ui.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class VideoForegroundServiceTest {

  @Test
  public void startShowsOngoingNotificationOpeningTheVideoAndStopRemovesIt() {
    Intent start = new Intent(VideoForegroundService.ACTION_START)
            .putExtra("conference_session_name", "Weekly").putExtra("conference_session_id", "42");
    ServiceController<VideoForegroundService> controller =
            Robolectric.buildService(VideoForegroundService.class, start).create().startCommand(0, 1);
    ShadowService service = shadowOf(controller.get());

    Notification notification = service.getLastForegroundNotification();
    assertEquals("Weekly", notification.extras.getString(Notification.EXTRA_TITLE));
    // The text comes from the started string resource, and the icon is the status bar drawable.
    assertEquals(controller.get().getString(R.string.started), notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_statusbar, notification.icon);
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The saved intent shows where a tap on the notification leads.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("42", open.getStringExtra("conference_session_id"));

    controller.withIntent(new Intent(VideoForegroundService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(service.isForegroundStopped());
    assertTrue(service.getNotificationShouldRemoved());
  }
}
