/*
 * Sets up a message-center navigation bar: it shows the title, hides the back button on the root
 * screen, and makes back behave like the system back press of the fragment's activity.
 */
package com.talnora.android.followme;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.apha2014.R;

public class MessageCenterNav {
  private final Fragment fragment;

  public MessageCenterNav(Fragment fragment, View navbar, String title, boolean isRoot) {
    this.fragment = fragment;
    ((TextView) navbar.findViewById(R.id.message_center_title)).setText(title);
    View backButton = navbar.findViewById(R.id.message_center_back);
    // GONE rather than INVISIBLE, so the hidden button takes up no space.
    backButton.setVisibility(isRoot ? View.GONE : View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        back();
      }
    });
  }

  public void back() {
    fragment.getActivity().onBackPressed();
  }
}
