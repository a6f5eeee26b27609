/*
 * Main menu screen for a logged-in member. On creation it starts push registration when Play
 * services are available, creates the shared chat client and local chat store, logs in to chat on
 * a background thread, and wires nine tile views to one touch handler. The handler highlights a
 * tile's icon on press. On release it resets the icon and opens MainTab_Activity with a tab index,
 * a title and, for some tiles, a web address built from LoadConfig entries. onResume refreshes the
 * unread chat badge and listens for the registration broadcast until onPause. onDestroy releases
 * the chat client and store, and CheckDialogAPI asks a server whether to show a promotion alert.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

import net.mellato.app.gcmservice.RegistrationIntentService;
import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuMember_Activity extends Activity implements View.OnTouchListener {
    private DisplayMetrics metrics;
    /**
     * Nine tappable tiles. Each has a matching icon background in the next field, and onTouch
     * swaps that background's drawable to show the pressed or released state.
     */
    private FrameLayout btn_mainmenumember_dooduang, btn_mainmenumember_chatfortune, btn_mainmenumember_profile_fortune, btn_mainmenumember_follow_fortune, btn_mainmenumember_dooduang_birthday, btn_mainmenumember_myprofile, btn_mainmenumember_dooduang_package, btn_mainmenumember_dooduang_prepaid, btn_mainmenumember_forum;
    private LinearLayout mainmenumember_chatfortune_bg_icon, mainmenumember_dooduang_bg_icon, mainmenumember_profile_fortune_bg_icon, mainmenumember_follow_fortune_bg_icon, mainmenumember_dooduang_birthday_bg_icon, mainmenumember_myprofile_bg_icon, mainmenumember_dooduang_package_bg_icon, mainmenumember_dooduang_prepaid_bg_icon, mainmenumember_forum_bg_icon;
    /**
     * Supplies the server's app base address and per-feed service paths that onTouch joins into
     * the web extra.
     */
    private LoadConfig LoadC;
    private MySession mysession;
    /**
     * Unread chat badge, shown or hidden by SetnotiTab.
     */
    private FontAppButton mainmenumember_noti_updatechat;
    /**
     * Stays null unless the session is logged in and chat setup in onCreate gets far enough to
     * build it; SetnotiTab and onDestroy both check for null.
     */
    private ChatDataSource datasource;
    /**
     * Registered only between onResume and onPause, so token status is logged only while this
     * screen is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    final String TAG_GCM = "GCM";
    final String TAG = "MenuMember_Activity";
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Chat user name taken from the session's im JSON in onCreate.
     */
    private String chat_me;

    AlertDialogManager alert = new AlertDialogManager();

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * platform's resolution dialog, and any other error logs and finishes the activity. Both
     * failure paths return false, so onCreate skips starting the registration service.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Config.LogD(TAG_GCM, "This device is not supported.");
                this.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For API levels above 9, replaces the main thread's StrictMode policy with one that
        // permits every operation.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // GetMe starts with this activity as its context before the layout is inflated; what it
        // fetches is defined in its own class.
        GetMe getMe = new GetMe(this);
        getMe.execute();
        // Must come before every findViewById below, which would return null without an inflated
        // layout.
        setContentView(R.layout.main_menu_member);

        // Fires on the registrationComplete broadcast. It reads the sentTokenToServer flag from
        // default preferences, defaulting to false, and only logs success or error.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Config.LogD(TAG_GCM, getString(R.string.gcm_send_message));
                } else {
                    Config.LogD(TAG_GCM, getString(R.string.token_error_message));
                }
            }
        };
        LoadC = new LoadConfig(this);
        mysession = new MySession(this);
        metrics = new DisplayMetrics();
        // Fills metrics with the default display's size and density.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intentgcm = new Intent(this, RegistrationIntentService.class);
            startService(intentgcm);
        }

        btn_mainmenumember_dooduang = (FrameLayout) findViewById(R.id.btn_mainmenumember_dooduang);
        mainmenumember_dooduang_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_dooduang_bg_icon);

        btn_mainmenumember_chatfortune = (FrameLayout) findViewById(R.id.btn_mainmenumember_chatfortune);
        mainmenumember_chatfortune_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_chatfortune_bg_icon);

        btn_mainmenumember_profile_fortune = (FrameLayout) findViewById(R.id.btn_mainmenumember_profile_fortune);
        mainmenumember_profile_fortune_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_profile_fortune_bg_icon);
        btn_mainmenumember_follow_fortune = (FrameLayout) findViewById(R.id.btn_mainmenumember_follow_fortune);
        mainmenumember_follow_fortune_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_follow_fortune_bg_icon);
        btn_mainmenumember_dooduang_birthday = (FrameLayout) findViewById(R.id.btn_mainmenumember_dooduang_birthday);
        mainmenumember_dooduang_birthday_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_dooduang_birthday_bg_icon);
        btn_mainmenumember_myprofile = (FrameLayout) findViewById(R.id.btn_mainmenumember_myprofile);
        mainmenumember_myprofile_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_myprofile_bg_icon);
        btn_mainmenumember_dooduang_package = (FrameLayout) findViewById(R.id.btn_mainmenumember_dooduang_package);
        mainmenumember_dooduang_package_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_dooduang_package_bg_icon);
        btn_mainmenumember_dooduang_prepaid = (FrameLayout) findViewById(R.id.btn_mainmenumember_dooduang_prepaid);
        mainmenumember_dooduang_prepaid_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_dooduang_prepaid_bg_icon);
        btn_mainmenumember_forum = (FrameLayout) findViewById(R.id.btn_mainmenumember_forum);
        mainmenumember_forum_bg_icon = (LinearLayout) findViewById(R.id.mainmenumember_forum_bg_icon);
        mainmenumember_noti_updatechat = (FontAppButton) findViewById(R.id.mainmenumember_noti_updatechat);
        // Chat setup, the promotion check and chat login happen only for a logged-in session.
        // Otherwise datasource stays null and Config.msmack is left as it was.
        if (mysession.isLoggedIn()) {

            // The promotion check runs only when isMEMBER_HORO_SMS is true.
            if (mysession.isMEMBER_HORO_SMS()) {
                CheckDialogAPI checkDialogAPI = new CheckDialogAPI();
                checkDialogAPI.execute();
            }
            // Any exception while creating the chat client or opening the store is printed and
            // ignored. datasource may then stay null, and SetnotiTab returns early.
            try {
                // Config.msmack is a static client. This activity registers itself with it, and
                // onDestroy clears that registration.
                Config.msmack = new SmackClient(this);
                Config.msmack.CreateMenuMember_Activity(this);
                datasource = new ChatDataSource(this);
                datasource.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Config.LogD("testregis", " " + mysession.getUserData().get("im"));
            try {
                // The session's im value is parsed as JSON holding user and password. A malformed
                // value throws JSONException, which is printed and skips the chat login.
                final JSONObject json_data = new JSONObject(mysession.getUserData().get("im"));
                chat_me = json_data.optString("user");
                // Login blocks, so it runs on an AsyncTask background thread using the same parsed
                // credentials.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (Config.msmack.Login(json_data.optString("user"), json_data.optString("password")) == true) {

                        }
                        return null;
                    }
                }.execute();
                Config.LogD("test", "user:" + json_data.optString("user"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All nine tiles share onTouch, which tells them apart by comparing the touched view with
        // each field.
        btn_mainmenumember_dooduang.setOnTouchListener(this);
        btn_mainmenumember_chatfortune.setOnTouchListener(this);
        btn_mainmenumember_profile_fortune.setOnTouchListener(this);
        btn_mainmenumember_follow_fortune.setOnTouchListener(this);
        btn_mainmenumember_dooduang_birthday.setOnTouchListener(this);
        btn_mainmenumember_myprofile.setOnTouchListener(this);
        btn_mainmenumember_dooduang_package.setOnTouchListener(this);
        btn_mainmenumember_dooduang_prepaid.setOnTouchListener(this);
        btn_mainmenumember_forum.setOnTouchListener(this);

    }

    /**
     * Every action the switch handles returns true, which consumes the gesture so that ACTION_UP
     * reaches this view. Actions not listed fall through and return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        Intent i;
        switch (e.getAction()) {
            // Press highlights the touched tile's icon. The dooduang and chat tiles highlight only
            // for a logged-in session.
            case MotionEvent.ACTION_DOWN:
                if (v.equals(btn_mainmenumember_dooduang)) {
                    if (mysession.isLoggedIn()) {
                        mainmenumember_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                    }
                } else if (v.equals(btn_mainmenumember_chatfortune)) {
                    if (mysession.isLoggedIn()) {
                        mainmenumember_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                    }
                } else if (v.equals(btn_mainmenumember_profile_fortune)) {
                    mainmenumember_profile_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_follow_fortune)) {
                    mainmenumember_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_dooduang_birthday)) {
                    mainmenumember_dooduang_birthday_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_myprofile)) {
                    mainmenumember_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_dooduang_package)) {
                    mainmenumember_dooduang_package_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_dooduang_prepaid)) {
                    mainmenumember_dooduang_prepaid_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                } else if (v.equals(btn_mainmenumember_forum)) {
                    mainmenumember_forum_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
                }
                return true;
            // Release restores the icon and opens MainTab_Activity. tabindex picks the tab, and
            // the profile_fortune, dooduang_birthday and prepaid tiles all use 6 together with a
            // web extra.
            case MotionEvent.ACTION_UP:
                // A logged-out user gets only the icon reset here, with no navigation.
                if (v.equals(btn_mainmenumember_dooduang)) {
                    if (mysession.isLoggedIn()) {
                        mainmenumember_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                        i = new Intent(this, MainTab_Activity.class);
                        i.putExtra("tabindex", 1);
                        i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_dooduang));
                        startActivity(i);
                    } else {
                        mainmenumember_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    }
                } else if (v.equals(btn_mainmenumember_chatfortune)) {
                    if (mysession.isLoggedIn()) {
                        mainmenumember_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                        i = new Intent(this, MainTab_Activity.class);
                        i.putExtra("tabindex", 2);
                        i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_chatfortune));
                        startActivity(i);
                    } else {
                        mainmenumember_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    }
                } else if (v.equals(btn_mainmenumember_profile_fortune)) {
                    mainmenumember_profile_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    // The web extra is the server's app base followed directly by the feed entry's
                    // path. For example, base A and path /b give A/b, with no separator added.
                    HashMap<String, String> fixedwebprofile_fortune = LoadC.getSERVICES("feed", "webview_list_augur");
                    i.putExtra("web", LoadC.getSERVER().get("app") + fixedwebprofile_fortune.get("path"));
                    i.putExtra("feed", "webview_list_augur");
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_profile_fortune));
                    i.putExtra("tabindex", 6);
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_follow_fortune)) {
                    mainmenumember_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_follow_fortune));
                    i.putExtra("tabindex", 3);
                    // Follow tile carries a web extra but uses tabindex 3 rather than 6.
                    HashMap<String, String> fixedwebfollow_fortune = LoadC.getSERVICES("feed", "webview get post by follow");
                    i.putExtra("web", LoadC.getSERVER().get("app") + fixedwebfollow_fortune.get("path"));
                    i.putExtra("feed", "webview get post by follow");
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_dooduang_birthday)) {
                    mainmenumember_dooduang_birthday_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    HashMap<String, String> fixedwebhoro_day = LoadC.getSERVICES("feed", "webview_horo_zodiac");
                    i.putExtra("web", LoadC.getSERVER().get("app") + fixedwebhoro_day.get("path"));
                    // The feed extra here is zodiac, while the service key is webview_horo_zodiac;
                    // the other web tiles pass their service key itself.
                    i.putExtra("feed", "zodiac");
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_dooduang_birthday));
                    i.putExtra("tabindex", 6);
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_myprofile)) {
                    mainmenumember_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    i.putExtra("tabindex", 5);
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_myprofile));
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_dooduang_package)) {
                    mainmenumember_dooduang_package_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_dooduang_package));
                    i.putExtra("tabindex", 4);
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_dooduang_prepaid)) {
                    mainmenumember_dooduang_prepaid_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    HashMap<String, String> fixedwebpromo = LoadC.getSERVICES("feed", "webview_promotion");
                    i.putExtra("web", LoadC.getSERVER().get("app") + fixedwebpromo.get("path"));
                    i.putExtra("feed", "webview_promotion");
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_promotion));
                    i.putExtra("tabindex", 6);
                    startActivity(i);
                } else if (v.equals(btn_mainmenumember_forum)) {
                    mainmenumember_forum_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    i = new Intent(this, MainTab_Activity.class);
                    i.putExtra("tabindex", 7);
                    i.putExtra("tabtitle", getResources().getString(R.string.mainmenu_forum));
                    startActivity(i);
                }
                return true;
            // Moves are consumed without any change, so a pressed icon stays highlighted while the
            // finger moves.
            case MotionEvent.ACTION_MOVE:

                return true;
            // On cancel, every icon is reset to default. The chat tile is the exception: it
            // changes only when it is the cancelled view, getting bg_icon_dis when logged out.
            case MotionEvent.ACTION_CANCEL:
                if (v.equals(btn_mainmenumember_chatfortune)) {
                    if (mysession.isLoggedIn()) {
                        mainmenumember_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                    } else {
                        mainmenumember_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_dis);
                    }
                }
                mainmenumember_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_profile_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_dooduang_birthday_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_dooduang_package_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_dooduang_prepaid_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                mainmenumember_forum_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
                return true;
            // Outside and extra-pointer events are consumed with no visual change.
            case MotionEvent.ACTION_OUTSIDE:
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                return true;
        }
        return false;
    }

    /**
     * Refreshes the unread badge. It pings the shared chat client's network check, reads the count
     * from datasource, and posts the view update through runOnUiThread, so callers on any thread
     * can use it.
     */
    public void SetnotiTab() {
        try {
            // Any failure here, including a null Config.msmack, is printed and ignored so the
            // badge update still runs.
            Config.msmack.networkAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Not created when the user is not logged in or chat setup failed
        if (datasource == null) {
            return;
        }
        // The count read once here decides visibility. The Runnable reads the count again for the
        // text.
        final int allm = datasource.getAllNoti();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A count of zero or less hides the badge with GONE, which also frees its layout
                // space.
                if (allm > 0) {
                    mainmenumember_noti_updatechat.setVisibility(View.VISIBLE);
                    mainmenumember_noti_updatechat.setText(datasource.getAllNoti() + "");
                } else {
                    mainmenumember_noti_updatechat.setVisibility(View.GONE);
                    mainmenumember_noti_updatechat.setText(datasource.getAllNoti() + "");
                }
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is refreshed each time the screen returns to the foreground. Then the receiver
        // listens for registrationComplete through LocalBroadcastManager, which delivers only
        // broadcasts sent within this app's process.
        SetnotiTab();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver,
                        new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Detaches this activity from the shared chat client, closes its connection and network
     * registration, closes the store if it was created, and clears the image loader's cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Config.msmack != null) {
            Config.msmack.ClearMenuMember_Activity();
            Config.msmack.ClearConnect();
            Config.msmack.UnregisNetwork();
        }
        if (datasource != null) {
            datasource.close();
        }
        ImageLoader imageLoader = new ImageLoader(this);
        imageLoader.clearCache();
    }

    /**
     * Posts the user's phone and a promotion code to the promotion endpoint behind a
     * non-cancelable progress dialog. It shows an alert when the server answers OK with a body of
     * 1.
     */
    private class CheckDialogAPI extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        HashMap<String, String> Values = new HashMap<String, String>();
        /**
         * Holds the response map from GetJson.FeedJson; only the Status_Http and Content_Http keys
         * are read. It is replaced in doInBackground and may become null there.
         */
        private HashMap<String, String> CheckDialogAPI = new HashMap<String, String>();

        /**
         * Request values are fixed at construction, using the session's phone entry as userID.
         */
        public CheckDialogAPI() {
            Values.put("userID", mysession.getUserData().get("phone"));
            Values.put("promotionCode", "promotion-15m");

        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(MenuMember_Activity.this);
            pDialog.setMessage(getResources().getString(R.string.pleasewait));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread; the host is SmackClient.SIP_DOMAIN on port 70.
            CheckDialogAPI = GetJson.FeedJson("http://"+SmackClient.SIP_DOMAIN+":70/monoadmin/index.php/free_promotion/checkFreePromotion", Values, null, 1);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result is handled only while the dialog is still showing. A null map is skipped.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                if (CheckDialogAPI != null) {
                    Config.LogD("CheckDialogAPI", CheckDialogAPI.get("Content_Http"));
                    // Status_Http is compared as a string, so HTTP_OK becomes "200".
                    if (CheckDialogAPI.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        String res = CheckDialogAPI.get("Content_Http");
                        // The body is trimmed before comparing, so a body of " 1\n" becomes "1"
                        // and shows the alert, while "0" or "10" does not.
                        if (res.trim().equals(String.valueOf(1))) {
                            alert.showAlertDialogNoButton(MenuMember_Activity.this, getResources().getString(R.string.mellato_dooduang15mins));
                        }
                    }
                }
            }
        }
    }
}
