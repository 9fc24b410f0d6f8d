/*
 * Builds a registration page in the web view from a localized HTML template. The page shows the
 * quick check-in image and every other asset URL in the user database, using locally cached copies
 * where they exist and asking the image cache to fetch the rest. A static helper shows a dialog
 * that links a badge number and last name to this device with a blocking GET to the sync server.
 * On success it stores the badge id, clears userAssets, syncs and then adds a new AssetsFragment.
 * The fields image and cachedImage are shared by page building, the refresh button and the cache
 * callback, which rebuilds the page once the check-in image is stored.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.apha2014.R;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class AssetsFragment extends HTMLViewFragment implements ImageCaching.Delegate {

    /**
     * Remote URL of the check-in image read from "Prefs". It stays null until that key is found,
     * and it is also used to keep that URL out of the asset list and to match cache callbacks.
     */
    String image;
    /**
     * Local URL of the cached check-in image. It is set only while image is non-null and is never
     * cleared back to null.
     */
    String cachedImage;

    /**
     * Static so any screen can start linking. On success activity is cast to PanesActivity, and
     * the new fragment is added relative to currentFragment.
     */
    public static void handleRegistration(final Activity activity, final Fragment currentFragment) {

        View linkAccountDialogView = LayoutInflater.from(activity).inflate(R.layout.link_account_dialog, null);
        final TextView onlineProfileHelp = linkAccountDialogView.findViewById(R.id.online_profile_help);
        onlineProfileHelp.setText(SyncEngine.localizeString(activity, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
        // The layout's email and password fields are used here as the badge number and last name
        // inputs.
        final EditText badgeNumberField = linkAccountDialogView.findViewById(R.id.email_address);
        badgeNumberField.setHint(SyncEngine.localizeString(activity, "Badge Number"));
        final EditText lastNameField = linkAccountDialogView.findViewById(R.id.password);
        lastNameField.setHint(SyncEngine.localizeString(activity, "Last Name"));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Link Account"));
        builder.setView(linkAccountDialogView);
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Link"), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String badgeId = badgeNumberField.getText().toString();
                String lastName = lastNameField.getText().toString();

                // The request below runs synchronously inside the dialog click callback on the UI
                // thread, so the UI waits until it ends or times out (30 s to connect, 60 s to
                // read).
                FMApplication.disableStrictMode();
                // error starts true, so anything short of a parsed response whose "error" is false
                // counts as a failure. noNetworkConnection separates I/O failures from the rest.
                boolean error = true;
                boolean noNetworkConnection = false;
                // Only badge and last name are encoded, so a last name of "Van Dyke" is sent as
                // "lastname=Van%20Dyke". The device and install ids are appended as they are.
                String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android" + "/linkBadge" + "?"
                        + "device_id=" + SyncEngine.getDeviceId(activity) + "&" + "install_id=" + Installation.id(activity) + "&" +
                        "badge=" + Uri.encode(badgeId) + "&" +
                        "lastname=" + Uri.encode(lastName);

                try {
                    URL url = new URL(urlString);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(30000); /* milliseconds */
                    urlConnection.setReadTimeout(60000); /* milliseconds */
                    urlConnection.setRequestMethod("GET");
                    urlConnection.addRequestProperty("Content-Type", "application/json");

                    urlConnection.setDoInput(true);

                    // Starts the query
                    urlConnection.connect();
                    // The body is read line by line and rejoined with '\n' before JSON parsing.
                    StringBuilder total = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));

                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                    r.close();
                    urlConnection.disconnect();

                    JSONObject jBase = new JSONObject(total.toString());
                    // A missing or non-boolean "error" key defaults to true, which is treated as a
                    // failed link.
                    error = jBase.optBoolean("error", true);
                }catch (IOException e){
                    noNetworkConnection = true;
                } catch (Exception e) {

                    // Other failures, such as a body that is not JSON, leave error true and end in
                    // the invalid badge dialog.
                    e.printStackTrace();
                }

                if (!error) {
                    // The badge id goes into "FM_Profile"; commit writes it before the sync below
                    // starts.
                    SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("BadgeId", badgeId);
                    prefsEditor.commit();

                    // Existing asset rows are deleted before syncing, so rows left from a
                    // previously linked badge are not shown by the fragment added in syncDone.
                    UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAssets WHERE 1");
                    SyncEngine.sync(activity, new SyncEngine.Delegate() {
                        @Override
                        public void syncDone() {
                            ((PanesActivity)activity).addFragment(currentFragment, new AssetsFragment());
                        }
                    }, true);
                } else if (noNetworkConnection){
                    ConnectivityCheck.showConnectivityRequiredDialog(activity);
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                    adb.setTitle(SyncEngine.localizeString(activity, "Error"));
                    adb.setMessage(SyncEngine.localizeString(activity, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));
                    adb.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
                    adb.create().show();
                }
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "Registration"));
        updateUi();
    }

    /**
     * Blocks are parsed innermost first and "main" last. "main.assets" is parsed only when the
     * query returned rows, so an empty list leaves that section out.
     */
    private void updateUi() {
        String htmlTemplate = SyncEngine.localizeString(activity, "Registration Template");
        Template template = new Template(htmlTemplate);
        String url = "";
        Cursor itemCursor;

        FMApplication.disableStrictMode();

        if (ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).contains("QuickCheckinImage")) {
           image = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("QuickCheckinImage", null);

            if (image != null) {

                try {
                    // When no local copy exists, localURLForURL gives null and toString throws.
                    // That is caught here, so cachedImage keeps its earlier value, which is null
                    // on the first pass.
                    cachedImage = ImageCaching.localURLForURL(activity, image, false).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cachedImage != null) {
                    template.assign("CHECKINIMAGE", cachedImage);
                } else {
                    template.assign("CHECKINIMAGE", image);
                    try {
                        // With a null delegate nothing is notified when this finishes; the page
                        // keeps the remote URL until it is rebuilt.
                        ImageCaching.cacheURL(activity, image, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                template.assign("HELPTEXT", SyncEngine.localizeString(activity, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
                template.parse("main.checkin");
            }
        }

        if (image != null) {
            // The check-in image is excluded here so it is not listed a second time among the
            // assets.
            itemCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT url, name FROM userAssets WHERE url <> ? ORDER BY name ASC", new String[]{image});
        } else {
            itemCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
        }
        while (itemCursor.moveToNext()) {

            // Each asset uses its cached local URL when one exists. Otherwise it uses the remote
            // URL and starts caching with no delegate, so finishing those downloads does not
            // rebuild the page.
            if (ImageCaching.localURLForURL(activity, itemCursor.getString(0), false) != null){
                url = ImageCaching.localURLForURL(activity, itemCursor.getString(0), false).toString();
                template.assign("ASSETURL", url);
            } else {
                url = itemCursor.getString(0);
                template.assign("ASSETURL", url);
                ImageCaching.cacheURL(activity, url, null);
            }
            template.parse("main.assets.asset");
        }
        if (itemCursor.getCount() > 0) {
            template.parse("main.assets");
        }
        itemCursor.close();

        template.parse("main");

        String output = template.out();
        // The base URL lets relative paths in the template resolve against the app's bundled
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", output, "text/html", "UTF-8", null);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // LinearLayout.LayoutParams takes raw pixels, so the icon is 24 by 24 pixels whatever the
        // screen density.
        final int width = 24;
        final int height = 24;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

        ImageView refreshButton = new ImageView(activity);
        refreshButton.setClickable(true);
        refreshButton.setContentDescription(SyncEngine.localizeString(activity, "Refresh"));
        refreshButton.setImageResource(R.drawable.sync_ab);
        refreshButton.setLayoutParams(layoutParams);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only once the check-in image has been cached. It drops the stored copy and
                // fetches it again with this fragment as delegate, and imageCached then rebuilds
                // the page.
                if (cachedImage != null) {
                    ImageCaching.deleteImage(activity, image);
                    ImageCaching.cacheURL(activity, image, AssetsFragment.this);
                }
            }
        });
        menuItems.add(refreshButton);
    }

    @Override
    public void imageCached(String urlString) {
        // Cache callbacks can arrive after the fragment is detached, while updateUi needs the
        // activity and web view.
        if (isAdded()) {
            // Only the check-in image triggers a rebuild; callbacks for any other URL are ignored.
            if (image != null && urlString != null && urlString.equals(image)) {
                updateUi();
            }
        }
    }
}
