/*
 * Hands out one shared show database per application context, and works out the show's time zone
 * from the synced show record.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.ShowDatabase;

import java.util.TimeZone;

public class FMDatabase {
  private static ShowDatabase database;
  private static Context databaseContext;

  /** One database for each application, so a new one gets its own. */
  public static synchronized ShowDatabase getDatabase(Context context) {
    // Compared by identity: any other application context replaces the cached helper.
    if (databaseContext != context.getApplicationContext()) {
      databaseContext = context.getApplicationContext();
      database = new ShowDatabase(databaseContext);
    }
    return database;
  }

  public static TimeZone getTimeZone(Context context) {
    // Uses the device's default zone when the show record has no timeZone; TimeZone.getTimeZone
    // turns an unknown ID into GMT.
    return TimeZone.getTimeZone(SyncEngine.getShowRecord(context).optString("timeZone", TimeZone.getDefault().getID()));
  }
}
