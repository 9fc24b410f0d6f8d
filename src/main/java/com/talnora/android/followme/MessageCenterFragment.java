/*
 * Selects the message center's alerts tab by saving that choice in the app's preferences.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

public class MessageCenterFragment {
  public static void openAlertsTab(Activity activity) {
    ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit()
        .putString("messageCenterTab", "alerts").apply();
  }
}
