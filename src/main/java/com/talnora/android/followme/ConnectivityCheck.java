/*
 * Shows a one-button dialog saying a network connection is needed, with the title, message and
 * button text all taken from the show's localized strings.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;

public class ConnectivityCheck {
  public static void showConnectivityRequiredDialog(Activity activity) {
    new AlertDialog.Builder(activity)
        .setTitle(SyncEngine.localizeString(activity, "No Connection"))
        .setMessage(SyncEngine.localizeString(activity, "connectionRequiredMessage",
            "A network connection is required. Please connect and try again."))
        .setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
        .show();
  }
}
