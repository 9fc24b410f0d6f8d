/*
 * Fetches the show's data from the server, stores it, and answers lookups against it: settings and
 * the show record from preferences, localized strings and templates from the show database, and
 * the newest unread alert from the user database. sync is skipped once a show record is saved,
 * unless forced. Otherwise it downloads a JSON answer in the background, refills the show tables,
 * adds user rows, and starts the alert service when an alert row was new. The delegate is then
 * called on the main thread, or straight away when no sync is needed.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import com.talnora.android.followme.apha2014.R;

import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {
  public interface Delegate {
    void syncDone();
  }

  /**
   * Non-greedy, so "[[Hi]] and [[Bye]]" gives the two keys Hi and Bye, not one key spanning both.
   */
  private static final Pattern LOCALIZED_WORDS = Pattern.compile("\\[\\[(.+?)\\]\\]");

  private static SharedPreferences prefs(Context context) {
    return ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
  }

  public static String getServerUrl(Context context) {
    // A serverUrl saved in preferences overrides the built-in server URL resource.
    return prefs(context).getString("serverUrl", context.getString(R.string.server_url));
  }

  public static String abbreviation(Context context) {
    return context.getString(R.string.abbreviation);
  }

  public static String urlscheme(Context context) {
    return context.getString(R.string.urlscheme);
  }

  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getLanguage(Context context) {
    return Locale.getDefault().getLanguage();
  }

  public static JSONObject getShowRecord(Context context) {
    try {
      // With no record stored, or with corrupt stored JSON (which is logged), callers get an empty
      // object, so their optString defaults apply.
      return new JSONObject(prefs(context).getString("showRecord", "{}"));
    } catch (JSONException e) {
      FMApplication.handleSilentException(e);
      return new JSONObject();
    }
  }

  public static String localizeString(Context context, String key) {
    // With no default given, a missing key shows the key itself.
    return localizeString(context, key, key);
  }

  public static String localizeString(Context context, String key, String defaultValue) {
    return localizeString(context, key, defaultValue, null);
  }

  /**
   * The show's text for the key in the device language or in none, and in the given context or in
   * none; the exact context wins, then the exact language.
   */
  public static String localizeString(Context context, String key, String defaultValue, String stringContext) {
    // Rows match the device language or no locale, and the given context or no context. ORDER BY
    // ranks exact-context rows first, then exact-language rows. For language fr and context alert,
    // a row (alert, blank locale) beats (blank context, fr), which beats (blank, blank).
    String language = getLanguage(context);
    // A null context becomes the empty string, so only blank-context rows win first place in the
    // ordering.
    String captionContext = stringContext == null ? "" : stringContext;
    try (Cursor c = FMDatabase.getDatabase(context).rawQuery(
        "SELECT value FROM strings WHERE key = ? AND (locale = ? OR locale IS NULL OR locale = '') "
            + "AND (context = ? OR context IS NULL OR context = '') ORDER BY context = ? DESC, locale = ? DESC LIMIT 1",
        new String[] {key, language, captionContext, captionContext, language})) {
      return c.moveToFirst() ? c.getString(0) : defaultValue;
    }
  }

  public static String localizeTemplate(Context context, String text, String stringContext) {
    Matcher m = LOCALIZED_WORDS.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find())
      m.appendReplacement(out, Matcher.quoteReplacement(localizeString(context, m.group(1), m.group(1), stringContext)));
    m.appendTail(out);
    return out.toString();
  }

  public static JSONObject getNewestAlert(Context context) {
    try (Cursor c = UserDatabase.getDatabase(context).rawQuery(
        "SELECT title, description FROM alerts WHERE read = 0 ORDER BY date DESC LIMIT 1", null)) {
      return c.moveToFirst() ? new JSONObject().put("title", c.getString(0)).put("description", c.getString(1)) : null;
    } catch (JSONException e) {
      return null;
    }
  }

  /** The delegate hears on the main thread when it is over, whether it worked or not. */
  public static void sync(final Context context, final Delegate delegate, boolean force) {
    // Already synced and not forced: the delegate hears at once, on the caller's thread, and the
    // network is not touched.
    if (!force && prefs(context).contains("showRecord")) {
      delegate.syncDone();
      return;
    }

    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // An empty badge when none is saved; Uri.encode escapes it for the query string.
        String badge = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE).getString("BadgeId", "");
        String url = getServerUrl(context) + "/" + abbreviation(context) + "/android/sync?device_id=" + getDeviceId(context)
            + "&install_id=" + Installation.id(context) + "&badge=" + Uri.encode(badge);
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
          // The \A delimiter reads the whole response as one token; any failure, whether network
          // or JSON, is logged and counts as no new alerts.
          return store(context, new JSONObject(scanner.useDelimiter("\\A").next()));
        } catch (Exception e) {
          FMApplication.handleSilentException(e);
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean newAlerts) {
        // The alert service starts only when store inserted at least one alert row that was not
        // already there.
        if (newAlerts)
          context.startService(new Intent(context, AlertService.class));
        // Called after success and failure alike, so callers are not left waiting.
        delegate.syncDone();
      }
    }.execute();
  }

  /**
   * Each array is the rows of the table it is named after. The show's tables are refilled; the
   * user's rows are added unless stored, so alerts keep their read flag. True if an alert was new.
   */
  private static boolean store(Context context, JSONObject answer) throws JSONException {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (answer.has("show"))
      editor.putString("showRecord", answer.getJSONObject("show").toString());
    if (answer.has("quickCheckinImage"))
      editor.putString("QuickCheckinImage", answer.getString("quickCheckinImage"));
    // commit writes synchronously, so the show record is saved before the tables are filled and
    // before onPostExecute runs.
    editor.commit();

    boolean newAlerts = false;
    for (Iterator<String> tables = answer.keys(); tables.hasNext(); ) {
      String table = tables.next();
      JSONArray rows = answer.optJSONArray(table);
      // Keys whose value is not an array, such as show, are skipped.
      if (rows == null)
        continue;

      SQLiteDatabase db;
      // alerts and userAssets go to the user database and keep their existing rows; every other
      // table in the show database is emptied first, so the server's array replaces it.
      if (table.equals("alerts") || table.equals("userAssets")) {
        db = UserDatabase.getDatabase(context);
      } else {
        db = FMDatabase.getDatabase(context).getWritableDatabase();
        db.delete(table, null, null);
      }
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        ContentValues values = new ContentValues();
        for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
          String column = columns.next();
          // Each value is stored as text or NULL; SQLite's INTEGER affinity turns numeric text
          // into a number in columns such as date.
          values.put(column, row.isNull(column) ? null : row.getString(column));
        }
        // CONFLICT_IGNORE returns -1 when the primary key already exists. So an alert already
        // stored with the same serverId and type keeps its read flag and is not counted as new.
        if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1 && table.equals("alerts"))
          newAlerts = true;
      }
    }
    return newAlerts;
  }
}
