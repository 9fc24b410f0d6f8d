/*
 * Posts a system notification for the newest alert from SyncEngine, using its title and
 * description; tapping it opens LaunchScreen with force_sync set. It runs on the IntentService
 * worker thread and does nothing when there is no alert.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.apha2014.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService
{

  public AlertService() {
    super("Follow Me Alerter");
  }

  @Override
  protected void onHandleIntent(Intent handledIntent) {
    JSONObject alert = SyncEngine.getNewestAlert(this);
    if (alert != null) {
      // Package up an intent to fire off the LaunchScreen activity.
      NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      Intent intent = new Intent(this, LaunchScreen.class);
      // Tells LaunchScreen to force a sync when it is opened from this notification.
      intent.putExtra("force_sync", true);
      
      // If the alert JSON lacks a title or a description, getString throws and no notification is
      // posted.
      try {
        // notify that an alert has been received.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.icon)
                .setContentTitle(alert.getString("title"))
                .setContentText(alert.getString("description"));

        // Create a PendingIntent that launches LaunchScreen, replacing any existing one.
        PendingIntent notIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(notIntent);

        Notification notification = builder.build();

        notification.defaults = Notification.DEFAULT_ALL;
        // Assigning replaces any other flags, leaving only auto-cancel on tap.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // The fixed id 0 makes each new alert replace the previous notification rather than stack
        // beside it.
        nm.notify(0, notification);
      } catch (JSONException e) {
        return;
      }
    }    
    
  }

}
