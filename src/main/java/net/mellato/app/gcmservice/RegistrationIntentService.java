package net.mellato.app.gcmservice;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import net.mellato.app.GetJson;
import net.mellato.app.LoadConfig;
import net.mellato.app.MySession;
import net.mellato.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each intent on a worker thread. It gets a GCM token, posts it to the app server, subscribes
 * to topics, then broadcasts REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each name is subscribed as "/topics/" plus the name.
     */
    private static final String[] TOPICS = {"global"};

    private LoadConfig LoadC;
    private MySession mysession;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LoadC = new LoadConfig(this);
        mysession = new MySession(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Holds one lock around fetching, sending and subscribing, so two threads entering
            // here never interleave these steps.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is allowed here because onHandleIntent is
                // off the main thread. Any failure skips to the catch, which stores false.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // This waits for the server's reply and throws unless the server kept the token,
                // so the true flag below is written only after a saved upload.
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);

                // Remember that the generated token has been sent to the server.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();//apply
            }
        } catch (Exception e) {
            // If an exception happens while fetching the new token or updating our registration data,
            // mark the token as not sent.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();//apply
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent on both success and failure; listeners read SENT_TOKEN_TO_SERVER to tell them
        // apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Posts the session's phone and the token to the "noti"/"saveGCM" service. The field names are
     * the first two entries of its "user_param" array. Throws when the server cannot be reached
     * or does not answer code "0".
     */
    private void sendRegistrationToServer(final String token) throws Exception {
        final AsyncTask<Void, Void, HashMap<String, String>> TaskFeed = new AsyncTask<Void, Void, HashMap<String, String>>() {

            private HashMap<String, String> NotiRegis;
            private HashMap<String, String> fixedweb;
            private JSONArray mparams;

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                fixedweb = LoadC.getSERVICES("noti", "saveGCM");

                HashMap<String, String> Values = new HashMap<String, String>();
                try {
                    JSONObject jObject = new JSONObject(fixedweb.get("params"));
                    mparams = jObject.getJSONArray("user_param");
                    Values.put(mparams.optString(0), mysession.getUserData().get("phone"));//set param
                    Values.put(mparams.optString(1), token);//set param
                } catch (JSONException e) {
                    // If params is not valid JSON, Values may be empty or partly filled, and the
                    // request is still sent.
                    e.printStackTrace();
                }

                // The URL is the server's "app" base joined with the service path.
                NotiRegis = GetJson.FeedJson(LoadC.getSERVER().get("app") + fixedweb.get("path"),
                        Values, null, 1);

                return NotiRegis;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> NotiRegis) {
                JSONObject json_data = null;
                JSONObject result = null;
                if (NotiRegis != null) {
                    // The status is kept as text, so it is compared with "200" as a string.
                    if (NotiRegis.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        try {
                            json_data = new JSONObject(NotiRegis.get("Content_Http"));
                            result = new JSONObject(json_data.optString("result"));
                            if (result.optString("code").equals("0")) {
                                JSONObject jNotiRegis = json_data.optJSONObject("content");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // doInBackground ignores its arguments, so these nulls only satisfy the varargs.
        HashMap<String, String> NotiRegis = TaskFeed.execute((Void) null, (Void) null, (Void) null).get();
        if (NotiRegis == null || !NotiRegis.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))
                || !new JSONObject(new JSONObject(NotiRegis.get("Content_Http")).optString("result")).optString("code").equals("0")) {
            throw new IOException("The server did not save the token");
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
