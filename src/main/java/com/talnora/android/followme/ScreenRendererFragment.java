/*
 * Declares an empty listener interface that the renderer activity implements.
 */
package com.talnora.android.followme;

public class ScreenRendererFragment {
  public interface RefreshDashboardListener {
  }
}
