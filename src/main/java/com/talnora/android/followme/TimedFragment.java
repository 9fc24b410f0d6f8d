/*
 * Measures how long a fragment stays active after startTiming, and logs the action, ids and whole
 * seconds when it pauses.
 */
package com.talnora.android.followme;

import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class TimedFragment extends Fragment {
  /**
   * -1 means no timing is running; onPause logs only after startTiming and then resets it, so each
   * start logs once.
   */
  private long startTime = -1;
  private String timedAction;
  private String timedId;
  private String timedSubId;

  public void startTiming() {
    startTime = SystemClock.elapsedRealtime();
  }

  public void setTimedAction(String timedAction) {
    this.timedAction = timedAction;
  }

  public void setTimedId(String timedId) {
    this.timedId = timedId;
  }

  public void setTimedSubId(String timedSubId) {
    this.timedSubId = timedSubId;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (startTime >= 0) {
      Log.i("TimedFragment", timedAction + " id=" + timedId + " subId=" + timedSubId + " seconds="
          + (SystemClock.elapsedRealtime() - startTime) / 1000);
      startTime = -1;
    }
  }
}
