/*
 * Logs swallowed exceptions under one tag, and can set the current thread's StrictMode policy to
 * LAX, which permits everything.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

public class FMApplication extends Application {
  public static void handleSilentException(Exception e) {
    Log.e("FMApplication", "Silent exception", e);
  }

  public static void disableStrictMode() {
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
  }
}
