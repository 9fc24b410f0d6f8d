package com.talnora.android.followme.Template;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XTemplate-style: blocks <!-- BEGIN: name -->...<!-- END: name --> are named by their dotted path
 * from "main". Parsing a block fills in its {VARIABLES} and the text parsed so far for each
 * sub-block (then cleared), and appends the result to the block's own parsed text.
 */
public class Template {
  private static final Pattern BLOCK = Pattern.compile("<!--\\s*BEGIN:\\s*(\\w+)\\s*-->(.*?)<!--\\s*END:\\s*\\1\\s*-->", Pattern.DOTALL);
  // A sub-block stands in its parent's text as {path}; only paths hold a dot.
  private static final Pattern TOKEN = Pattern.compile("\\{([\\w.]+)\\}");

  private final HashMap<String, String> blocks = new HashMap<String, String>();
  private final HashMap<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
  private final HashMap<String, String> variables = new HashMap<String, String>();

  public Template(String text) {
    split(text, "");
  }

  private String split(String text, String parent) {
    Matcher m = BLOCK.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String path = parent.isEmpty() ? m.group(1) : parent + "." + m.group(1);
      blocks.put(path, split(m.group(2), path));
      m.appendReplacement(out, Matcher.quoteReplacement("{" + path + "}"));
    }
    m.appendTail(out);
    return out.toString();
  }

  public void assign(String name, String value) {
    variables.put(name, value);
  }

  public void parse(String path) {
    String text = blocks.get(path);
    if (text == null)
      return;

    Matcher m = TOKEN.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String value = m.group(1).contains(".") ? toString(parsed.remove(m.group(1))) : variables.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
    }
    m.appendTail(out);
    if (!parsed.containsKey(path))
      parsed.put(path, new StringBuilder());
    parsed.get(path).append(out);
  }

  public String out() {
    return toString(parsed.get("main"));
  }

  private static String toString(StringBuilder text) {
    return text == null ? "" : text.toString();
  }
}
