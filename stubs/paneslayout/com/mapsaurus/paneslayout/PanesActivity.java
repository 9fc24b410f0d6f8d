/*
 * Stand-in for the PanesLayout multi-pane library, which no package registry serves: a single
 * pane, the activity's content view, where each added fragment replaces the one shown.
 */
package com.mapsaurus.paneslayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PanesActivity extends FragmentActivity {
  public void addFragment(Fragment previous, Fragment fragment) {
    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, fragment)
        .addToBackStack(null)
        .commit();
  }
}
