package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object that pages reach as "Android". The alert page calls none of its methods.
 */
public class GenericJavascriptInterface {
  public GenericJavascriptInterface(Activity activity, WebView webView) {
  }
}
