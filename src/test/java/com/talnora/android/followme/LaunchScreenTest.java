/*
 * Tests the launch screen and alerts. The first launch syncs, then forwards its URL to
 * ScreenRendererActivity. Later launches sync only when force_sync is set, and still go on when
 * that sync fails. A sync starts AlertService only for alerts it has not seen. The service keeps a
 * notification up while any alert is unread.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchScreenTest extends ShowTest {
  @Test
  public void firstLaunchSyncsThenOpensItsUrl() {
    // No sync() runs first, so the launch finds no local show data.
    LaunchScreen launcher = Robolectric.buildActivity(LaunchScreen.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("apha2014://assets"))).setup().get();
    // Runs the sync queued by the launch. Only after it does the launcher finish and start the
    // next screen.
    idle();

    assertTrue(launcher.isFinishing());
    Intent next = shadowApp().getNextStartedActivity();
    assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("apha2014://assets", next.getDataString());
    // A string from the synced "strings" data shows that the sync's content was stored.
    assertEquals("Come to booth 1200", SyncEngine.localizeString(app, "Visit booth", null, "Alerts"));
  }

  @Test
  public void laterLaunchesSyncOnlyWhenForcedAndGoOnWhenTheSyncFails() {
    sync();
    // Clears the recorded activities so only this launch's start is checked.
    shadowApp().clearNextStartedActivities();
    Robolectric.buildActivity(LaunchScreen.class).setup();
    // Nothing was queued in the background, so this launch started no sync.
    assertTrue(background.isEmpty());
    assertNotNull(shadowApp().getNextStartedActivity());

    setServerUrl("http://no-such-host.invalid");
    Robolectric.buildActivity(LaunchScreen.class, new Intent().putExtra("force_sync", true)).setup();
    // The forced sync was queued. Idling below makes it fail against the unresolvable host.
    assertFalse(background.isEmpty());
    idle();
    // Even after the failed sync, the launcher still starts the renderer.
    assertEquals(ScreenRendererActivity.class.getName(), shadowApp().getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void syncStartsTheAlertServiceForNewAlertsOnlyAndKeepsReadFlags() {
    sync();
    assertEquals(AlertService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
    // A second null confirms the first sync started the service exactly once.
    assertNull(shadowApp().getNextStartedService());

    // Opening an alert is expected to mark it read in the alerts table.
    open("apha2014://alert?alert=a1");
    sync();
    // The re-sync keeps the read flag instead of resetting it to unread.
    assertEquals(1, readFlag("a1"));
    // With no new alerts in the second sync, no service starts.
    assertNull(shadowApp().getNextStartedService());
  }

  @Test
  public void alertServiceNotifiesTheNewestUnreadAlertUntilAllAreRead() {
    sync();
    Intent service = shadowApp().getNextStartedService();
    // Robolectric records started services rather than running them, so the service's work is run
    // here on this thread.
    Robolectric.buildIntentService(AlertService.class, service).create().get().onHandleIntent(service);

    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getNotification(0);
    assertEquals("Expo hall is open", shadowOf(notification).getContentTitle());
    assertEquals("Show this alert at the door.", shadowOf(notification).getContentText());
    // Tapping the notification relaunches LaunchScreen with force_sync, which per the previous
    // test makes it sync again.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(LaunchScreen.class.getName(), tap.getComponent().getClassName());
    assertTrue(tap.getBooleanExtra("force_sync", false));

    open("apha2014://alert?alert=a3&type=geofencedAlert");
    open("apha2014://alert?alert=a2&type=beaconAlert");
    // Reading a3 and a2 leaves a1 unread, so the notification stays.
    assertNotNull(shadowOf(notifications).getNotification(0));
    open("apha2014://alert?alert=a1");
    // Reading the last unread alert cancels notification 0.
    assertNull(shadowOf(notifications).getNotification(0));
  }
}
