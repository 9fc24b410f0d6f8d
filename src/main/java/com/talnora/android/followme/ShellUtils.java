/*
 * Names every preferences file requested through here with the show's abbreviation as a prefix, so
 * each show keeps separate settings.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

public class ShellUtils {
  public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
    return context.getSharedPreferences(SyncEngine.abbreviation(context) + "_" + name, mode);
  }
}
