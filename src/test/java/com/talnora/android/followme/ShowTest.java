/*
 * Base for every app test. Before each test it starts a ShowServer on a free port, points the
 * app's serverUrl preference at it, and routes AsyncTask work into a queue. That queue runs only
 * when idle() is called, interleaved with the main looper. The helpers build screens from URLs,
 * fill the link dialog, and read back the HTML the WebView last loaded.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.apha2014.R;

import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.ShowServer;

/**
 * Runs the app against stub.ShowServer on a free port. Background tasks wait until the test idles,
 * as on a device they finish after the screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShowTest {
  /**
   * Static so the static helpers can reach it. Tasks wait here in order until idle() polls them.
   */
  static final ArrayDeque<Runnable> background = new ArrayDeque<Runnable>();
  Context app = RuntimeEnvironment.getApplication();
  HttpServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the OS pick a free port.
    server = ShowServer.start(0);
    setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    // Queues each AsyncTask instead of running it, so tests see the screen before background work
    // completes.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
  }

  @After
  public void stopServer() {
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }

  ShadowApplication shadowApp() {
    return shadowOf((Application) app);
  }

  void setServerUrl(String url) {
    // commit() writes synchronously, so the very next request already uses the new URL.
    ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("serverUrl", url).commit();
  }

  void sync() {
    SyncEngine.sync(app, () -> { }, true);
    // Runs the sync queued in the background and whatever it posts back.
    idle();
  }

  long readFlag(String alertId) {
    // Returns the first column of the first row. It throws if no alert has this serverId.
    return DatabaseUtils.longForQuery(UserDatabase.getDatabase(app), "SELECT read FROM alerts WHERE serverId = ?", new String[] {alertId});
  }

  static void idle() {
    // A background task may post to the main looper, and looper work may queue more tasks, so both
    // are drained until neither has any left.
    do {
      while (!background.isEmpty())
        background.poll().run();
      shadowOf(Looper.getMainLooper()).idle();
    } while (!background.isEmpty());
  }

  static FragmentActivity open(String url) {
    FragmentActivity activity = Robolectric.buildActivity(ScreenRendererActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    idle();
    return activity;
  }

  static WebView webView(FragmentActivity activity) {
    // May be null on a screen without this view, as RunApp checks.
    return (WebView) activity.findViewById(R.id.webview);
  }

  static String page(FragmentActivity activity) {
    // Needs a page already loaded; with none, the shadow returns null and this throws.
    return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
  }

  /** Fills the shown link dialog and taps Link. */
  static void tapLink(String badge, String lastName) {
    // Takes the most recently created dialog, so call this only after the link dialog is shown.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.email_address)).setText(badge);
    ((EditText) dialog.findViewById(R.id.password)).setText(lastName);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the link request and the screen's response to it run.
    idle();
  }

  /** What the WebView does once it has drawn the page. */
  static void finishLoading(FragmentActivity activity) {
    // Passes a null URL because the client is only told that loading finished.
    shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), null);
  }
}
