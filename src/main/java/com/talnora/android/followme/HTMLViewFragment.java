/*
 * A timed fragment that inflates a layout holding a JavaScript-enabled web view. It passes each
 * finished page load to an overridable hook, and fills an optional action-bar container with views
 * that subclasses supply. The attached activity is kept so the title can be set on it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.apha2014.R;

import java.util.ArrayList;
import java.util.List;

public class HTMLViewFragment extends TimedFragment {
  protected Activity activity;
  protected WebView webView;
  protected View parentView;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return onCreateView(inflater, container, savedInstanceState, R.layout.html_view);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
    parentView = inflater.inflate(layoutId, container, false);
    webView = parentView.findViewById(R.id.webview);
    webView.getSettings().setJavaScriptEnabled(true);
    // Sends page-finished events to onLoadFinished, so a subclass can react to loads without
    // installing its own client.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        onLoadFinished(view, url);
      }
    });

    ViewGroup actionBarItems = parentView.findViewById(R.id.action_bar_items);
    // A layout without an action_bar_items group skips the menu items entirely.
    if (actionBarItems != null) {
      List<View> menuItems = new ArrayList<View>();
      populateActionBarMenuItems(menuItems);
      for (View item : menuItems)
        actionBarItems.addView(item);
    }
    return parentView;
  }

  public void onLoadFinished(WebView view, String url) {
  }

  protected void populateActionBarMenuItems(List<View> menuItems) {
  }

  public void setActionBarTitle(String title) {
    activity.setTitle(title);
  }
}
