/*
 * Checks the registration screen against stub.ShowServer. Each test drives the app through
 * ShowTest's sync, open and tapLink helpers, then inspects the BadgeId preference, the alert
 * dialog, or the HTML the screen last loaded into its WebView. Image URLs are checked both as
 * server URLs and as local cache URLs from ImageCaching.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.apha2014.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AssetsFragmentTest extends ShowTest {
  String files() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
  }

  String badgeId() {
    // Null when no badge has been linked, because the default is null.
    return ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).getString("BadgeId", null);
  }

  /**
   * Opening the linkBadge URL is expected to show the link dialog, which tapLink then fills and
   * submits.
   */
  FragmentActivity link(String badge, String lastName) {
    FragmentActivity activity = open("apha2014://linkBadge");
    tapLink(badge, lastName);
    return activity;
  }

  @Test
  public void linkingABadgeShowsOnlyThatAttendeesRegistration() {
    // The show data must be synced locally before a badge can be linked.
    sync();
    link("1002", "Garcia");
    // The second link must replace the first. The lowercase name passes because the stub compares
    // last names with equalsIgnoreCase.
    FragmentActivity activity = link("1001", "smith");

    assertEquals("1001", badgeId());
    assertEquals("Registration", activity.getTitle());
    String page = page(activity);
    assertTrue(page.contains("<img class=\"checkin\" src=\"" + files() + "checkin-1001.png\">"));
    assertTrue(page.contains("<h2>Your documents</h2><img class=\"asset\" src=\"" + files() + "hotel-1001.png\">"
        + "<img class=\"asset\" src=\"" + files() + "receipt-1001.png\">"));
    // Equal first and last positions mean the check-in image appears exactly once.
    assertEquals(page.indexOf("checkin-1001"), page.lastIndexOf("checkin-1001"));
    assertFalse(page.contains("1002"));
  }

  @Test
  public void failedLinksSayWhy() {
    sync();
    link("1001", "Jones");
    // The stub answers {"error":true} when no attendee has this badge and last name, and BadgeId
    // must stay unset.
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The badge and last name do not match."));
    assertNull(badgeId());

    // Names under the reserved .invalid domain never resolve, so the link request fails at the
    // network level.
    setServerUrl("http://no-such-host.invalid");
    link("1001", "Smith");
    assertEquals("A network connection is required. Please connect and try again.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void refreshDownloadsTheCheckinImageAgainAndRendersThePage() {
    // Seeds BadgeId directly, skipping the dialog, so the sync is expected to bring this
    // attendee's check-in image and documents.
    ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("BadgeId", "1001").commit();
    sync();
    String checkin = files() + "checkin-1001.png";
    // The first visit shows the server's image while it is downloaded.
    assertTrue(page(open("apha2014://assets")).contains("src=\"" + checkin + "\""));

    // The first visit's idle ran the queued downloads, so this visit should point at the cached
    // copies.
    FragmentActivity activity = open("apha2014://assets");
    String local = ImageCaching.localURLForURL(app, checkin, false).toString();
    assertTrue(page(activity).contains("src=\"" + local + "\""));
    assertTrue(page(activity).contains("src=\"" + ImageCaching.localURLForURL(app, files() + "receipt-1001.png", false) + "\""));

    Object shown = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
    ((ViewGroup) activity.findViewById(R.id.action_bar_items)).getChildAt(0).performClick();
    // Tapping the first action-bar item, before any idle, drops the cached check-in image at once.
    assertNull(ImageCaching.localURLForURL(app, checkin, false));
    // Runs the queued re-download and the re-render that follows it.
    idle();
    assertNotSame(shown, shadowOf(webView(activity)).getLastLoadDataWithBaseURL());
    assertTrue(page(activity).contains("src=\"" + local + "\""));
  }
}
