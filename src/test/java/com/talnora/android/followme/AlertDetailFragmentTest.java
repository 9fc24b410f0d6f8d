/*
 * Robolectric tests of the alert detail screen, each run after sync(). They open alert URIs and
 * check the rendered page, the read flag, one-time help tips, custom section order with a fallback
 * for bad JSON, notification cancelling, and leaving the screen for an unknown alert.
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

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AlertDetailFragmentTest extends ShowTest {
  @Before
  public void syncShow() {
    sync();
  }

  @Test
  public void conferenceAlertShowsItsDetailMarksItReadAndTipsOnce() {
    FragmentActivity activity = open("apha2014://alert?alert=a1");
    String page = page(activity);

    assertTrue(page.contains("<h1 class=\"alert\">Welcome to APhA 2014</h1>"));
    // 16:00 UTC in the show's time zone
    assertTrue(page.contains("Sent at Monday Mar 31 <br> at 9:00 AM"));
    // The sender's exhibitor name links to its exhibitor URI.
    assertTrue(page.contains("href=\"apha2014://exhibitor?exhibitor=ex1\">Acme Pharma Inc.</a>"));
    assertTrue(page.contains("Doors open at 8 am.<br>Bring your badge &amp; ID."));
    // The plain-text description comes before the HTML welcome paragraph on the page.
    assertTrue(page.indexOf("Bring your badge") < page.indexOf("<p>Welcome to the annual meeting</p>"));
    assertEquals(1, readFlag("a1"));

    // Two finished loads but only one dialog: the help tip shows only the first time.
    finishLoading(activity);
    finishLoading(activity);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals("Tap the exhibitor button to see their booth.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void customDetailFollowsItsOrderAndBadJsonFallsBackToTheDefault() {
    String page = page(open("apha2014://alert?alert=a3&type=geofencedAlert"));
    assertTrue(page.contains("<img src=\"file:///android_asset/logo.png\"><p>Come to booth 1200 - APhA 2014</p>"));
    assertTrue(page.indexOf("section promo") < page.indexOf("section-header"));
    assertTrue(page.indexOf("section-header") < page.indexOf("section-description"));

    // Truncated JSON saved as a1's custom_detail, with a blank locale, must make the page fall
    // back to the default section order.
    FMDatabase.getDatabase(app).getWritableDatabase().execSQL(
        "INSERT INTO objectAttributes VALUES ('a1', 'custom_detail', '', '[{\"name\":')");
    page = page(open("apha2014://alert?alert=a1"));
    assertTrue(page.indexOf("section-header") < page.indexOf("section-description"));
    assertTrue(page.contains("Acme Pharma Inc."));
  }

  @Test
  public void beaconAlertCancelsItsNotificationUnlessOpenedFromIt() {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The cast keeps the low 32 bits of the long as the notification id that is checked below.
    int id = (int) 1396285200000L;
    notifications.notify(id, new Notification());

    String page = page(open("apha2014://alert?alert=a2&type=beaconAlert&fromNotification=1"));
    assertTrue(page.contains("href=\"apha2014://exhibitor?exhibitor=ex2\">Beacon Labs</a>"));
    // Opened from its notification, the alert leaves that notification in place.
    assertNotNull(shadowOf(notifications).getNotification(id));

    open("apha2014://alert?alert=a2&type=beaconAlert");
    // Opened any other way, the beacon alert cancels it.
    assertNull(shadowOf(notifications).getNotification(id));
  }

  @Test
  public void unknownAlertLeavesTheScreen() {
    // An unknown alert id leaves no fragment in the manager.
    assertTrue(open("apha2014://alert?alert=nope").getSupportFragmentManager().getFragments().isEmpty());

    // outside the sidebar there is no navbar to go back with
    ScreenRendererActivity activity = (ScreenRendererActivity) open("apha2014://assets");
    TimedFragment fragment = AlertDetailFragment.handleAlertFragmentAction(new HashMap<>(Map.of("alert", "nope")));
    // The argument is changed after the fragment is built but before it is added, so the fragment
    // takes its not-in-sidebar path.
    fragment.getArguments().putBoolean("inSidebar", false);
    activity.addFragment(null, fragment);
    idle();
    assertFalse(fragment.isAdded());
  }
}
