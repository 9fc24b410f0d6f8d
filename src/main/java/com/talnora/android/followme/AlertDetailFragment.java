/*
 * Shows one alert's detail screen in a web view. The static factory turns action parameters into
 * fragment arguments. Once the activity exists, a background task loads the alert, then on the
 * main thread fills a Template and loads the HTML. The Template is filled from a per-alert
 * custom_detail JSON layout if one is stored, or else from a default heading-plus-description
 * layout, and the show's theme block is appended. The task writes the alert, alertType and
 * language fields that the section builders read, so those builders depend on onPreExecute and
 * doInBackground having run first. Rendering also marks the alert read, may cancel its system
 * notification, and sets the timing action and ids.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.apha2014.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDetailFragment extends FMTemplateFragment
{

  /**
   * Built in onPreExecute only when the fragment is in the sidebar; the sidebar fallback in
   * onPostExecute relies on it.
   */
  private MessageCenterNav messageCenterNav;
  public static final String TAG = "AlertDetailFragment";
  /**
   * Caption context used both for the template lookup and for every localized string on this
   * screen.
   */
  public static final String CAPTION_CONTEXT = "Alerts";

  /**
   * Set in doInBackground and read by the section builders; null until the task has run.
   */
  private Alert alert;
  private String alertType;
  /**
   * Read in onPreExecute and used to filter custom_detail rows by locale and to translate
   * exhibitor names.
   */
  private String language;

  /**
   * Stays null if the host activity does not implement the listener, because the failed cast in
   * onAttach is only logged.
   */
  ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;

  public AlertDetailFragment()
  {
    fragmentTag = TAG;
    useActionBar = false;
  }

  /**
   * Example: {alert: "42"} gives serverid "42" and type "conferenceAlert". If "alert" is absent,
   * serverid is stored as null. fromNotification becomes true whenever the key exists, whatever
   * its value.
   */
  public static TimedFragment handleAlertFragmentAction(HashMap<String, String> params)
  {
    AlertDetailFragment fragment = new AlertDetailFragment();
    Bundle args = new Bundle();
    args.putString("serverid", params.get("alert"));
    if (params.containsKey("type"))
      args.putString("type", params.get("type"));
    else
      args.putString("type", "conferenceAlert");

    if(params.containsKey("fromNotification"))
      args.putBoolean("fromNotification", true);

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Runs after the page has loaded, so the notification counts are refreshed after the alert may
   * have been marked read.
   */
  @Override
  public void onLoadFinished(WebView view, String url)
  {
    ScreenRendererActivity.updateNotifications(activity);

    helpManager.trigger("ch_tmpl_alert");
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // get a reference to the dashboard refresh listener
    try
    {
      refreshDashboardListener =
              (ScreenRendererFragment.RefreshDashboardListener) activity;
    }
    catch (ClassCastException e)
    {
      Log.d("debug", "Exception: " + activity.toString() +
              " does not implement " +
              "ScreenRendererFragment.RefreshDashboardListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Every alert detail uses the shared message-center detail layout.
    return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    init();
  }

  private void init()
  {
    // Each call starts a new task, so the screen is rebuilt whenever the activity is created
    // again.
    new InitializeAlertDetailTask().execute();
  }

  /**
   * The theme block is added only when features holds a themeBlock with content and also a
   * non-empty themeSettings object. A JSON error, such as a show record without features, is
   * printed and the template is returned as it was.
   */
  private Template parseTheme(Template t) {
    try {
      // use the themeSettings: features key to see if we should inject this content
      JSONObject features = SyncEngine.getShowRecord(activity).getJSONObject("features");
      JSONObject themeSettings = null;
      if (features.has("themeSettings")) {
        themeSettings = features.getJSONObject("themeSettings");
      }
      if (features.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
        JSONObject themeBlock = features.getJSONObject("themeBlock");
        if (themeBlock.has("content")) {
          t.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
          t.parse("main.showthemeblock");
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return t;
  }
  
  private class InitializeAlertDetailTask extends AsyncTask<Void, Void, Alert>
  {

    @Override
    protected void onPreExecute() {
      // Defaults to true, and the factory never sets this key, so fragments built by
      // handleAlertFragmentAction count as sidebar fragments.
      inSidebar = getArguments().getBoolean("inSidebar", true);
      if (inSidebar){
        messageCenterNav = new MessageCenterNav(
            AlertDetailFragment.this, parentView.findViewById(R.id.message_center_navbar),
            SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts"),
            false);

        // Switches the message center to its Alerts tab.
        if (messageCenterNav != null)
          MessageCenterFragment.openAlertsTab(activity);
      }

      language = SyncEngine.getLanguage(activity);
    }

    @Override
    protected Alert doInBackground(Void... params)
    {
      // A null result here makes onPostExecute leave the screen instead of rendering.
      alert = AlertConveniences.getAlert(activity, getArguments());
      alertType = AlertConveniences.getAlertType(alert);
      return alert;
    }

    @Override
    public void onPostExecute(Alert alert)
    {
      // Picks one custom_detail value for this alert whose locale matches the current language or
      // is empty or null. Example: with language "fr", rows with locale 'fr', NULL or '' all
      // qualify. With several such rows, LIMIT 1 has no ORDER BY, so which row wins is not fixed.
      String sql = 
        "SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1";

      JSONArray customDetail = null;
      
      // Renders only while the fragment is attached, visible and has an alert. Otherwise it leaves
      // the screen through the back stack, or through the message center navbar in the sidebar.
      if (isAdded() && isVisible() && alert != null)
      {
        // Timing starts only when something is actually rendered.
        startTiming();


        // get template
        Template tmplt = FMTemplateTheme.getTemplate(
                 activity, CAPTION_CONTEXT, null, alert.serverId);

        ShowDatabase db = FMDatabase.getDatabase(activity);

        QueryResults results = db.rawQuery(sql, new String[] {alert.serverId, language});
        // Falls back to the default layout when there is no row, the value is null, or the JSON
        // fails to parse.
        if (results.moveToFirst()) {
          // need to parse the JSON field
          try {
            String json = results.getString(0);
            if (json != null) {
              // Expected to be an array of section objects whose "name" is Heading, Description or
              // Custom.
              customDetail = new JSONArray(json);            
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
 
          if (customDetail != null) {
            parseCustomDetail(tmplt, customDetail);
          } else {
            parseDefaultDetail(tmplt);
          }
        } else {
          parseDefaultDetail(tmplt);
        }

        // finish generating detail screen
        tmplt.parse("main.content");

        // push template to webview        
        
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

        // Order matters here: the content is parsed first, then the theme block is added, and
        // finishParsingTemplate produces the final HTML.
        webView.loadDataWithBaseURL(null, finishParsingTemplate(parseTheme(tmplt)), "text/html", "UTF-8", null);
      }
      else if (useActionBar || !inSidebar)
      {
        // With an action bar, or outside the sidebar, the fragment leaves through the back stack.
        // In the sidebar it goes back through the navbar.
        popLastFragment();
      }
      else
      {
        messageCenterNav.back();
      }
    }

    /**
     * Sections are rendered in array order, and an unknown name renders nothing. The section
     * placeholders are blanked after every section so that one section's classes do not carry into
     * the next. An exception in one section is printed, and the loop goes on.
     */
    private void parseCustomDetail(Template tmplt, JSONArray format)
    {
      String sectionType;
      JSONObject objectFormat;
      for (int i = 0; i < format.length(); i++) {
        objectFormat = format.optJSONObject(i);
        sectionType = objectFormat.optString("name");
        try {
          if (sectionType.equals("Heading")) {
            parseHeader(tmplt);
          } else if (sectionType.equals("Description")) {
            parseDescription(tmplt);
          } else if (sectionType.equals("Custom")) {
            parseCustomSection(tmplt, objectFormat);
          }

          tmplt.assign("SECTIONCLASS", "");
          tmplt.assign("SECTIONHEADERCLASS", "");
          tmplt.assign("TABNAME", "");
          tmplt.assign("SECTIONID", "");
          tmplt.assign("BTNCLASS", "");
          tmplt.assign("LISTCLASS", "");
          tmplt.assign("ITEMCLASS", "");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    private void parseDefaultDetail(Template tmplt)
    {
      parseHeader(tmplt);
      parseDescription(tmplt);
    }

    private void parseHeader(Template tmplt)
    {
      SimpleDateFormat sdf;
      
      // The format follows the device's 24-hour setting, with a localizable pattern. The literal
      // '<br>' puts a line break into the HTML. Example: the 24-hour default gives something like
      // "Monday Mar 3 <br> at 14:05".
      if (DateFormat.is24HourFormat(activity)) {
        sdf = new SimpleDateFormat(
          SyncEngine.localizeString(activity, "dateTimeFormatString24", "EEEE MMM d '<br>' 'at' HH:mm", CAPTION_CONTEXT)
        );
      } else {
        sdf = new SimpleDateFormat(
          SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE MMM d '<br>' 'at' h:mm a", CAPTION_CONTEXT)
        );
      }

      // Times are shown in the show's time zone from the database, not the device's.
      sdf.setTimeZone(FMDatabase.getTimeZone(activity));      
      
      tmplt.assign("SECTIONHEADERCLASS", "header");
      tmplt.assign("SECTIONCLASS", "section-header");
      tmplt.assign("DETAILTYPE", "alert");

      // The title and the optional date are two items in one header section, which is closed at
      // the end.
      tmplt.assign("TEXT", alert.title);
      tmplt.parse("main.content.section.item.title");
      tmplt.parse("main.content.section.item");

      if (alert.date != null)
      {
        try
        {
          tmplt.assign("TEXT", 
              SyncEngine.localizeString(activity, "Sent at") + " " + sdf.format(alert.date));
          tmplt.parse("main.content.section.item.paragraph");
          tmplt.parse("main.content.section.item");
        }
        catch (Exception e)
        {
          e.printStackTrace();
          FMApplication.handleSilentException(e);
        }
      }
      
      tmplt.parse("main.content.section");
    }

    private void parseDescription(Template tmplt)
    {
      
      boolean hasContent = false;

      boolean fromNotification = getArguments().getBoolean("fromNotification", false);

      // Beacon alerts are timed under the id of their data object rather than the alert's own
      // serverId.
      if (alertType.equals("beaconAlert"))
      {
        setTimedAction("iBeacon Alert Opened");
        setTimedId(((IBeaconAlert)alert).data.serverId);
      }
      else if (alertType.equalsIgnoreCase("geofencedAlert"))
      {
        setTimedAction("GeoFenced Alert Detail View");
        setTimedId(alert.serverId);
      }
      else
      {
        setTimedAction("Alert Detail");
        setTimedId(alert.serverId);
      }

      tmplt.assign("SECTIONCLASS", "section-description");
      tmplt.assign("SECTIONHEADERCLASS", "");

      try {
        // The alert is marked read only once, and the badge counts are refreshed right away.
        if(!alert.read) {
          alert.markAsRead(activity);
          ScreenRendererActivity.updateNotifications(activity);
        }
      }
      catch(Exception e){
        e.printStackTrace();
        FMApplication.handleSilentException(e);
      }

      // handle beaconAlert or geofencedAlert
      try
      {
        // The type is recomputed from the alert itself. Conference alerts use the UserAlert cast,
        // and beacon or geofenced alerts use the IBeaconAlert cast. Any other type adds no link.
        boolean isConferenceAlert = AlertConveniences.getAlertType(alert).equals("conferenceAlert");
        if (!isConferenceAlert &&
            (alertType.equals("beaconAlert") || alertType.equals("geofencedAlert")))
        {
          // This is skipped when the screen was opened from a notification. Otherwise it cancels
          // the notification whose id is the alert date in milliseconds cast to int, which keeps
          // only the low 32 bits.
          if (!fromNotification) {
            NotificationManager alertNM = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            if (((IBeaconAlert)alert).date != null)
              alertNM.cancel((int) ((IBeaconAlert)alert).date.getTime());
          }

          if (((IBeaconAlert)alert).exhibitorId != null)
          {
            ShowDatabase db = FMDatabase.getDatabase(activity);
            QueryResults exhibitorResults = db.rawQuery(
                "SELECT name, serverId FROM exhibitors WHERE serverId = ?",
                new String[]{((IBeaconAlert)alert).exhibitorId}
            );

            if (exhibitorResults.moveToFirst())
            {
              tmplt.assign("BTNCLASS", "disclosed");
              tmplt.assign("BTNTEXT",
                      Translation.getTranslation(activity, "name",
                              exhibitorResults.getString(0), language, ((IBeaconAlert)alert).exhibitorId));
              tmplt.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" +
                      exhibitorResults.getString(1));
              tmplt.parse("main.content.section.item.link");
              tmplt.parse("main.content.section.item");
              // The linked exhibitor becomes the timing sub-id.
              setTimedSubId(exhibitorResults.getString(1));
              hasContent = true;
            }
          }
        }
        // handle conferenceAlert, which can have a fromExhibitorId
        else if (isConferenceAlert)
        {
          // Same exhibitor link as above, but taken from the exhibitor that sent the conference
          // alert.
          if (((UserAlert)alert).fromExhibitorId != null)
          {
            ShowDatabase db = FMDatabase.getDatabase(activity);
            QueryResults exhibitorResults = db.rawQuery(
                    "SELECT name, serverId FROM exhibitors WHERE serverId = ?",
                    new String[]{((UserAlert)alert).fromExhibitorId}
            );

            if (exhibitorResults.moveToFirst())
            {
              tmplt.assign("BTNCLASS", "disclosed");
              tmplt.assign("BTNTEXT",
                      Translation.getTranslation(activity, "name",
                              exhibitorResults.getString(0), language, ((UserAlert)alert).fromExhibitorId));
              tmplt.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" +
                      exhibitorResults.getString(1));
              tmplt.parse("main.content.section.item.link");
              tmplt.parse("main.content.section.item");
              setTimedSubId(exhibitorResults.getString(1));
              hasContent = true;
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        FMApplication.handleSilentException(e);
      }

      try
      {
        // The description goes through Html.convertPlainTextToHtml. An empty result adds no
        // paragraph.
        if (alert.description != null && alert.description.length() > 0)
        {
          String message = Html.convertPlainTextToHtml(activity, alert.description, 14);
          if (message != null && message.length() > 0)
          {
            tmplt.assign("SECTIONHEADERCLASS", "");
            tmplt.assign("TEXT", message);
            tmplt.parse("main.content.section.item.paragraph");
            tmplt.parse("main.content.section.item");
            hasContent = true;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        FMApplication.handleSilentException(e);
      }

      // The description section is closed only if a link or a paragraph was added. So an alert
      // with no exhibitor and no description text produces no description section.
      if (hasContent)
        tmplt.parse("main.content.section");

    }

    /**
     * Each missing key becomes "" through optString. The contents are localized and have their
     * resources and variables replaced before being inserted as raw HTML. Each custom section is
     * closed as its own section.
     */
    private void parseCustomSection(Template tmp, JSONObject format)
    {
      if (format == null)
        return;
      
      String contents = SyncEngine.localizeTemplate(activity, format.optString("contents"), CAPTION_CONTEXT);

      tmp.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, contents, null));
      tmp.assign("SECTIONCLASS", format.optString("sectionClass"));
      tmp.assign("SECTIONHEADERCLASS", format.optString("sectionHeaderClass"));
      tmp.assign("TABNAME", format.optString("tabName"));
      tmp.assign("SECTIONID", format.optString("sectionId"));
      tmp.parse("main.content.section.item.raw");
      tmp.parse("main.content.section.item");
      tmp.parse("main.content.section");
    }
  }

}
