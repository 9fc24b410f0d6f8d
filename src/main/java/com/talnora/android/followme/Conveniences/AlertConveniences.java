/*
 * Loads one stored alert from the user database, by the server id and type passed in a bundle, and
 * builds the subclass that matches its type; getAlertType reads an alert's type and accepts null.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.UserDatabase;

import java.util.Date;

public class AlertConveniences {
  public static Alert getAlert(Context context, Bundle args) {
    try (Cursor c = UserDatabase.getDatabase(context).rawQuery(
        "SELECT serverId, type, title, description, date, exhibitorId, dataId, read FROM alerts WHERE serverId = ? AND type = ?",
        new String[] {args.getString("serverid"), args.getString("type")})) {
      // No matching row gives null; the try block closes the cursor on every path.
      if (!c.moveToFirst())
        return null;

      Alert alert;
      // Only the type "conferenceAlert" yields a UserAlert; every other type becomes an
      // IBeaconAlert, with the dataId column as its data's serverId.
      if (c.getString(1).equals("conferenceAlert")) {
        UserAlert userAlert = new UserAlert();
        userAlert.fromExhibitorId = c.getString(5);
        alert = userAlert;
      } else {
        IBeaconAlert beaconAlert = new IBeaconAlert();
        beaconAlert.exhibitorId = c.getString(5);
        beaconAlert.data.serverId = c.getString(6);
        alert = beaconAlert;
      }
      alert.serverId = c.getString(0);
      alert.type = c.getString(1);
      alert.title = c.getString(2);
      alert.description = c.getString(3);
      // Dates are stored as epoch milliseconds; a NULL column leaves date null instead of reading
      // as 0.
      alert.date = c.isNull(4) ? null : new Date(c.getLong(4));
      // Any nonzero value in the read column counts as read.
      alert.read = c.getInt(7) != 0;
      return alert;
    }
  }

  public static String getAlertType(Alert alert) {
    return alert == null ? null : alert.type;
  }
}
