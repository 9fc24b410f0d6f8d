/*
 * Holds the user's own data, alerts and user assets, in a database file separate from the show's,
 * which sync only adds to. One helper is kept per application context, and callers get its
 * writable database.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabase extends SQLiteOpenHelper {
  private static UserDatabase database;
  private static Context databaseContext;

  private UserDatabase(Context context) {
    super(context, "user.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE alerts (serverId TEXT, type TEXT, title TEXT, description TEXT, date INTEGER, "
        + "exhibitorId TEXT, dataId TEXT, read INTEGER DEFAULT 0, PRIMARY KEY (serverId, type))");
    db.execSQL("CREATE TABLE userAssets (url TEXT PRIMARY KEY, name TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public static synchronized SQLiteDatabase getDatabase(Context context) {
    if (databaseContext != context.getApplicationContext()) {
      databaseContext = context.getApplicationContext();
      database = new UserDatabase(databaseContext);
    }
    // Each call returns the helper's open writable database, creating the tables on first use.
    return database.getWritableDatabase();
  }
}
