/*
 * Picks the first pane from the launch URI's host. An alert URI opens the alert detail built from
 * its query parameters, a linkBadge URI starts badge registration, and anything else shows the
 * assets screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;

import com.mapsaurus.paneslayout.PanesActivity;

import java.util.HashMap;

public class ScreenRendererActivity extends PanesActivity implements ScreenRendererFragment.RefreshDashboardListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri uri = getIntent().getData();
    // No URI counts as an empty host, which falls through to the assets screen.
    String host = uri == null ? "" : uri.getHost();
    if ("alert".equals(host)) {
      HashMap<String, String> params = new HashMap<String, String>();
      // Each query parameter keeps only its first value.
      for (String name : uri.getQueryParameterNames())
        params.put(name, uri.getQueryParameter(name));
      addFragment(null, AlertDetailFragment.handleAlertFragmentAction(params));
    } else if ("linkBadge".equals(host)) {
      AssetsFragment.handleRegistration(this, null);
    } else {
      addFragment(null, new AssetsFragment());
    }
  }

  public static void updateNotifications(Activity activity) {
    // Clears notification 0 only when no unread alert remains.
    if (SyncEngine.getNewestAlert(activity) == null)
      ((NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE)).cancel(0);
  }
}
