/*
 * Shows a localized help tip at most once per key, and records each shown key in a private
 * preferences file.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class HelpManager {
  private final Activity activity;

  public HelpManager(Activity activity) {
    this.activity = activity;
  }

  public void trigger(String key) {
    String text = SyncEngine.localizeString(activity, key, "");
    SharedPreferences seen = ShellUtils.getSharedPreferences(activity, "Help", Context.MODE_PRIVATE);
    // A key with no localized text (the default here is empty) shows nothing and is not recorded,
    // so the tip can still appear once its text exists.
    if (text.length() == 0 || seen.contains(key))
      return;

    // The key is recorded before the dialog is shown.
    seen.edit().putBoolean(key, true).apply();
    new AlertDialog.Builder(activity)
        .setMessage(text)
        .setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
        .show();
  }
}
