/*
 * Holds one alert's fields as stored in the user database. Marking it read updates its row, keyed
 * by server id and type, and then sets the in-memory flag.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

import java.util.Date;

public class Alert {
  public String serverId;
  public String type;
  public String title;
  public String description;
  public Date date;
  public boolean read;

  public void markAsRead(Context context) {
    UserDatabase.getDatabase(context).execSQL("UPDATE alerts SET read = 1 WHERE serverId = ? AND type = ?",
        new Object[] {serverId, type});
    read = true;
  }
}
