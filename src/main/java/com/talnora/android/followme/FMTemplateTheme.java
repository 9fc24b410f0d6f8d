/*
 * Loads HTML templates bundled as assets, and replaces double-brace references in page text.
 * Resource references become asset URLs; other names become variable values or show-record fields.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FMTemplateTheme {
  /**
   * Group 1 is the optional resource: prefix and group 2 is the name; a name may hold any
   * character except a closing brace.
   */
  private static final Pattern REFERENCE = Pattern.compile("\\{\\{(resource:)?([^}]+)\\}\\}");

  public static Template getTemplate(Context context, String captionContext, String name, String objectId) {
    // Opens templates/NAME.html, or the file named after the caption context when name is null;
    // the \A delimiter reads the whole file as one token.
    try (Scanner scanner = new Scanner(context.getAssets().open("templates/" + (name != null ? name : captionContext) + ".html"), "UTF-8")) {
      return new Template(scanner.useDelimiter("\\A").next());
    } catch (IOException e) {
      // A missing or unreadable asset is rethrown as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * {{resource:FILE}} becomes the bundled asset's URL; {{NAME}} the variable, else the show record's
   * field, else nothing.
   */
  public static String replaceResourceAndVariables(Context context, String html, HashMap<String, String> variables) {
    JSONObject showRecord = SyncEngine.getShowRecord(context);
    Matcher m = REFERENCE.matcher(html);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String name = m.group(2);
      String value;
      if (m.group(1) != null)
        value = "file:///android_asset/" + name;
      else if (variables != null && variables.containsKey(name))
        value = variables.get(name);
      else
        value = showRecord.optString(name, "");
      // quoteReplacement stops dollar signs and backslashes in values from being read as group
      // references.
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    m.appendTail(out);
    return out.toString();
  }
}
