/*
 * Wraps a cursor unchanged, so show-database query results have their own type.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;
import android.database.CursorWrapper;

public class QueryResults extends CursorWrapper {
  public QueryResults(Cursor cursor) {
    super(cursor);
  }
}
