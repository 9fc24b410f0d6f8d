/*
 * Opens the show's SQLite file and creates its three tables: localized strings, exhibitors, and
 * per-object attribute values by locale. Queries run on the readable database and come back
 * wrapped.
 */
package com.talnora.android.followme.DataClasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShowDatabase extends SQLiteOpenHelper {
  public ShowDatabase(Context context) {
    super(context, "show.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Sync empties these tables and refills them, using the names of the arrays in the server's
    // answer as table names.
    db.execSQL("CREATE TABLE strings (key TEXT, context TEXT, locale TEXT, value TEXT)");
    db.execSQL("CREATE TABLE exhibitors (serverId TEXT PRIMARY KEY, name TEXT)");
    db.execSQL("CREATE TABLE objectAttributes (objectId TEXT, name TEXT, locale TEXT, value TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public QueryResults rawQuery(String sql, String[] args) {
    return new QueryResults(getReadableDatabase().rawQuery(sql, args));
  }
}
