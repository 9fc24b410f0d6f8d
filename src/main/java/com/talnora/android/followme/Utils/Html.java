/*
 * Escapes plain text as HTML, turns newlines into <br>, and wraps the result in a span of the
 * given pixel size.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.TextUtils;

public class Html {
  public static String convertPlainTextToHtml(Context context, String text, int fontSize) {
    return "<span style=\"font-size:" + fontSize + "px\">" + TextUtils.htmlEncode(text).replace("\n", "<br>") + "</span>";
  }
}
