/*
 * Runs a single launch through ShowTest's harness. It then builds the recorded
 * ScreenRendererActivity and runs any queued AlertService intents before printing what the user
 * would see.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (README): launches -Durl against stub.ShowServer and prints what it shows; with
 * -Dbadge and -Dlastname it fills the link dialog, taps Link and prints again.
 */
public class RunApp extends ShowTest {
  @Test
  public void run() {
    // Defaults to the assets screen when -Durl is not given.
    Robolectric.buildActivity(LaunchScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "apha2014://assets")))).setup();
    idle();
    // Robolectric only records the activity the launcher started, so it is built here from that
    // recorded intent.
    FragmentActivity activity = Robolectric.buildActivity(ScreenRendererActivity.class,
        shadowApp().getNextStartedActivity()).setup().get();
    idle();
    // Handles every recorded service intent inline, in order, until none remain.
    for (Intent service; (service = shadowApp().getNextStartedService()) != null; )
      Robolectric.buildIntentService(AlertService.class, service).create().get().onHandleIntent(service);
    print(activity);
    if (System.getProperty("badge") != null) {
      tapLink(System.getProperty("badge"), System.getProperty("lastname"));
      print(activity);
    }
  }

  void print(FragmentActivity activity) {
    WebView webView = webView(activity);
    // Skips the page when the screen has no WebView or never loaded any HTML, since page() needs a
    // loaded page.
    if (webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
      // Fires onPageFinished as a device would before the page is read.
      finishLoading(activity);
      System.out.println("Title: " + activity.getTitle() + "\n" + page(activity));
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Checks isShowing because the latest dialog may already have been dismissed.
    if (dialog != null && dialog.isShowing())
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    // Prints every notification still posted, not just id 0.
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
      System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
  }
}
