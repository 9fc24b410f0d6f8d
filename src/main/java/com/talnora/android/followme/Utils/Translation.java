/*
 * Looks up an object's attribute value for one exact locale in the show database. It returns the
 * default when no row matches; unlike localizeString, it never falls back to a blank locale.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

public class Translation {
  public static String getTranslation(Context context, String name, String defaultValue, String language, String objectId) {
    try (QueryResults results = FMDatabase.getDatabase(context).rawQuery(
        "SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND locale = ?",
        new String[] {objectId, name, language})) {
      return results.moveToFirst() ? results.getString(0) : defaultValue;
    }
  }
}
