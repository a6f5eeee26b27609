/*
 * Shows the agents a signed-in user can call. RequestList fetches the agent list from the app
 * server into Mfortunelist. CreateMyList keeps only agents that also sit in the XMPP roster's
 * "Fortune" group and attaches their presence. SortList then orders the rows available, other
 * modes, offline, and installs a new filterable MyAdapter. Tapping an available agent runs
 * GetPackage, which offers the packages that have credit and starts LiveCall with the chosen one
 * under request code 88; a finished call opens a rating dialog sent by RequestRating, and
 * presenceChanged rewrites statuses and re-sorts.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppEditText;
import net.mellato.app.widget.FontAppTextView;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a tab host: progress dialogs and alerts attach to getParent(), and results are
 * passed to the parent cast to MainTab_Activity, so these steps assume that host.
 */
public class CallList extends Activity {
    private static final String TAG = "CallList";
    AlertDialogManager alert = new AlertDialogManager();
    private LoadConfig LoadC;
    private MySession mysession;
    /**
     * Agents parsed from the last list response. RequestList appends to it and CreateMyList reads
     * it, so it is given a fresh list before each load.
     */
    List<Fortune> Mfortunelist = new ArrayList<Fortune>();
    private Roster roster;
    /**
     * Adapter rows, one per pairing of a "Fortune" roster entry with an agent whose im_account
     * matches. CreateMyList rebuilds it and SortList reorders it in place.
     */
    private ArrayList<Chatuser> Chatuser;
    private ListView list;
    private FontAppEditText edit_fortune;
    /**
     * Screen metrics are read once in onCreate; getView uses the width to cap the length of each
     * name.
     */
    private DisplayMetrics metrics;
    private MyAdapter adapter;
    /**
     * Source of the call log id that RequestRating sends along with the score.
     */
    private SIP_LogID_Keep log_id;
    private ImageView listcall_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllist);
        // Above API 9 the thread policy is set to permit everything, so network or disk work on
        // the main thread is not flagged by StrictMode.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        log_id = new SIP_LogID_Keep(this);
        LoadC = new LoadConfig(this);
        mysession = new MySession(this);
        // Registers this activity with the shared smack helper; onDestroy undoes this with
        // ClearCallList.
        Config.msmack.CreateCallList(this);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Mfortunelist = new ArrayList<Fortune>();
        list = (ListView) findViewById(R.id.listcallview);
        listcall_refresh = (ImageView) findViewById(R.id.listcall_refresh);
        edit_fortune = (FontAppEditText) findViewById(R.id.edit_fortune);
        // Only a session whose user_type is exactly "user" gets item clicks, refresh and the
        // initial load. For any other type the list stays empty.
        if (mysession.getUserData().get("user_type").equals("user")) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Fortune m_fortune = (Fortune) adapter.getItem(position);
                    // The same row is read as a Fortune for the call and as a Chatuser for its
                    // presence. A null status means offline, and any mode other than available
                    // counts as not callable, so both cases show the calling error toast.
                    String mSTAT = ((Chatuser) adapter.getItem(position)).getChatuserStat();
                    if (mSTAT != null) {
                        if (mSTAT.equals(Presence.Mode.available.name())) {
                            new GetPackage(m_fortune).execute();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
            listcall_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a refresh runs, because RequestList(View) makes the
                    // button unclickable until its onPostExecute.
                    if (v.isClickable()) {
                        // A new list is needed because RequestList appends to Mfortunelist;
                        // reusing the old one would list every agent twice.
                        Mfortunelist = new ArrayList<Fortune>();
                        new RequestList(v).execute();
                    }
                }
            });
            new RequestList().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 88 is the request code for every LiveCall start in this class, both from the package
        // dialog and from onResume.
        if (requestCode == 88) {
            if (resultCode == RESULT_OK) {
                // OK means a call ended. A full-screen rating dialog is shown that back cannot
                // dismiss, so the user has to pick a rating.
                final Dialog alertDialog = new Dialog(CallList.this);
                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // requestFeature has to run before setContentView below, since Android rejects
                // window features once content has been set.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams WMLP = window.getAttributes();
                WMLP.gravity = Gravity.CENTER;
                window.setAttributes(WMLP);
                alertDialog.setContentView(R.layout.ratingbar);
                alertDialog.setCancelable(false);
                RatingBar rb_rating = (RatingBar) alertDialog.findViewById(R.id.rb_rating);
                // The first rating change closes the dialog and sends the value, so a single touch
                // submits; tapping the fourth star sends 4.0.
                rb_rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        alertDialog.dismiss();
                        new RequestRating(ratingBar.getRating()).execute();
                    }
                });
                alertDialog.show();
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel without data, or without a profile extra, does nothing. With one, the
                // profile, package and agent are stored on the parent and the parent switches to
                // tab 8.
                if (data != null) {
                    if (data.hasExtra("profile")) {
                        String phonefortune_profile = data.getStringExtra("profile");
                        String package_m = data.getStringExtra("call_");
                        String fortune_m = data.getStringExtra("income_name");
                        MainTab_Activity mm = (MainTab_Activity) getParent();
                        mm.setPhoneFortuneProfile(phonefortune_profile, package_m, fortune_m);
                        mm.getTabHost().setCurrentTab(8);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the parent holds a profile, LiveCall is started again with the parent's package and
        // agent. The profile is then cleared so the next resume does not start it again; any
        // failure, such as a parent of another type, is only logged.
        try {
            MainTab_Activity mm = (MainTab_Activity) getParent();
            if (mm.getPhoneFortuneProfile() != null) {
                Intent i = new Intent(this, LiveCall.class);
                i.putExtra("call_", mm.getpackage_m());
                i.putExtra("income_name", mm.getfortune_m());
                startActivityForResult(i, 88);
                mm.ClearPhoneFortuneProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the shared smack helper it was registered with in onCreate.
        Config.msmack.ClearCallList();
    }

    /**
     * Must run after RequestList has filled Mfortunelist. Without an authenticated XMPP connection
     * it does nothing and the old rows stay.
     */
    private void CreateMyList() throws Exception {
        if (Config.msmack.GetConnection().isAuthenticated()) {
            RosterEntry entry;
            roster = Config.msmack.GetConnection().getRoster();
            Collection<RosterEntry> entries = roster.getEntries();
            Chatuser = new ArrayList<Chatuser>();
            Iterator<RosterEntry> i = entries.iterator();
            while (i.hasNext()) {
                entry = i.next();
                // An entry can belong to several groups, but only the "Fortune" group yields rows,
                // so an agent outside that group never appears even if the server listed it.
                Iterator<RosterGroup> groups = entry.getGroups().iterator();
                while (groups.hasNext()) {
                    String MGroup = groups.next().getName().toString();
                    if (MGroup.equals("Fortune")) {
                        // Every agent is checked, so two agents that share an im_account produce
                        // two rows for one roster entry.
                        int total_f = Mfortunelist.size();
                        for (int x = 0; x < total_f; x++) {
                            // parseName takes the local part of the JID, so "ana@host/phone" gives
                            // "ana", which is compared with the agent's im_account.
                            boolean equals = StringUtils.parseName(entry.getUser()).equals(Mfortunelist.get(x).getim_account());
                            try {
                                if (equals) {
                                    Chatuser object = new Chatuser();
                                    object.setChatuserGroup(MGroup);
                                    object.setChatuserUsername(entry.getUser());
                                    object.setChatuserName(entry.getName());
                                    Presence presence = roster.getPresence(entry.getUser());
                                    // Status encoding used across the class: null means offline,
                                    // an available presence with no mode counts as "available",
                                    // and otherwise the mode name such as "away" or "dnd" is kept.
                                    if (presence.isAvailable()) {
                                        if (presence.getMode() == null) {
                                            object.setChatuserStat(Presence.Mode.available.name());
                                        } else {
                                            object.setChatuserStat(presence.getMode().name());
                                        }
                                    } else {
                                        object.setChatuserStat(null);
                                    }
                                    // Profile fields come from the agent's stored JSON, not from
                                    // the roster; optString gives an empty string for a missing
                                    // key.
                                    JSONObject fortune_data = new JSONObject(Mfortunelist.get(x).getJson());
                                    object.setPhone(fortune_data.optString("phone_number"));
                                    object.setName(fortune_data.optString("name"));
                                    object.setSurName(fortune_data.optString("surname"));
                                    object.setUserName(fortune_data.optString("username"));
                                    object.setSex(fortune_data.optString("sex"));
                                    object.setBirthTime(fortune_data.optString("birthtime"));
                                    object.setBirthDate(fortune_data.optString("birthdate"));
                                    object.setEmail(fortune_data.optString("email"));
                                    object.setUser_Type(fortune_data.optString("user_type"));
                                    object.setlogin_id(fortune_data.optString("login_id"));
                                    object.setlogin_time(fortune_data.optString("login_time"));
                                    object.setim_account(fortune_data.optString("im_account"));
                                    object.setim_password(fortune_data.optString("im_password"));
                                    object.setvoip_account(fortune_data.optString("voip_account"));
                                    object.setvoip_password(fortune_data.optString("voip_password"));
                                    object.setvoip_extension(fortune_data.optString("voip_extension"));
                                    object.setprofile_pic(fortune_data.optString("profile_pic"));
                                    object.setdescription(fortune_data.optString("description"));
                                    object.setuser_subject(fortune_data.optString("user_subject"));
                                    object.setOnlineStatus(fortune_data.optString("online_status"));
                                    object.setUserId(fortune_data.optString("user_id"));
                                    object.setAgentTime_Sun(fortune_data.optString("agent_time_sun"));
                                    object.setAgentTime_Mon(fortune_data.optString("agent_time_mon"));
                                    object.setAgentTime_Tue(fortune_data.optString("agent_time_tue"));
                                    object.setAgentTime_Wed(fortune_data.optString("agent_time_wed"));
                                    object.setAgentTime_Thu(fortune_data.optString("agent_time_thu"));
                                    object.setAgentTime_Fri(fortune_data.optString("agent_time_fri"));
                                    object.setAgentTime_Sat(fortune_data.optString("agent_time_sat"));
                                    object.setTimeStamp(fortune_data.optString("timestamp"));
                                    Chatuser.add(object);
                                    Config.LogD(TAG, "phone_number2:" + fortune_data.optString("phone_number"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Read before SortList replaces the adapter, so the text watcher is added only on the
            // first build; otherwise each refresh would stack another watcher.
            boolean watched = adapter != null;
            SortList();
            if (!watched) edit_fortune.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // Reads the adapter field when the text changes, so it always filters the
                    // newest adapter that SortList installed.
                    adapter.getFilter().filter(cs.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Stable three-way partition of Chatuser: available first, then any other mode, then offline,
     * each group keeping roster order. For example, [A offline, B dnd, C available] becomes [C, B,
     * A].
     */
    public void SortList() {
        List<Chatuser> Chatuser_Online_ = new ArrayList<Chatuser>();
        List<Chatuser> Chatuser_Online_busy = new ArrayList<Chatuser>();
        List<Chatuser> Chatuser_Offline = new ArrayList<Chatuser>();
        for (int c = 0; c < Chatuser.size(); c++) {
            if (Chatuser.get(c).getChatuserStat() != null) {
                if (Chatuser.get(c).getChatuserStat().equals(Presence.Mode.available.name())) {
                    Chatuser_Online_.add(Chatuser.get(c));
                } else {
                    Chatuser_Online_busy.add(Chatuser.get(c));
                }
            } else {
                Chatuser_Offline.add(Chatuser.get(c));
            }
        }
        // The list is reordered in place, so the field keeps the same object that presenceChanged
        // walks.
        Chatuser.clear();
        Chatuser.addAll(Chatuser_Online_);
        Chatuser.addAll(Chatuser_Online_busy);
        Chatuser.addAll(Chatuser_Offline);
        // Adapter work is posted to the UI thread so SortList can be called from any thread, such
        // as a presence callback; runOnUiThread runs the work at once when already on that thread.
        CallList.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new adapter copies the sorted rows, so a later clear of Chatuser does not
                // change what is on screen.
                adapter = new MyAdapter(CallList.this, Chatuser);
                list.setAdapter(adapter);
                adapter.notifyDataSetInvalidated();
                // Reapplies the search box text so a re-sort keeps the user's filter; empty text
                // brings back the full list.
                String key = edit_fortune.getText().toString();
                if (key != null) {
                    adapter.getFilter().filter(key);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Compares the sender's bare address, without its resource, with each row's roster user. Every
     * matching row gets the same status encoding as CreateMyList, so duplicate rows stay in step,
     * and the list is re-sorted even when no row matched.
     */
    public void presenceChanged(Presence presence) {
        for (int i = 0; i < Chatuser.size(); i++) {
            if (Chatuser.get(i).getChatuserUsername().equals(StringUtils.parseBareAddress(presence.getFrom()))) {
                if (presence.isAvailable()) {
                    String mstat;
                    if (presence.getMode() == null) {
                        mstat = Presence.Mode.available.name();
                    } else {
                        mstat = presence.getMode().name();
                    }
                    Chatuser.get(i).setChatuserStat(mstat);
                } else {
                    Chatuser.get(i).setChatuserStat(null);
                }
            }
        }
        SortList();
    }

    /**
     * Fetches the user's packages, lets the user pick one that has credit, and starts LiveCall
     * with that package and the tapped agent's JSON.
     */
    private class GetPackage extends AsyncTask<Void, Void, Void> {
        private HashMap<String, String> fixedweb;
        private JSONArray params;
        private HashMap<String, String> GetPackage = new HashMap<String, String>();
        HashMap<String, String> Values = new HashMap<String, String>();
        private ProgressDialog pDialog;
        private Fortune fortune;
        /**
         * Index into listpackageuse. It starts at 0 to match the row preselected by
         * setSingleChoiceItems, so pressing OK without a tap uses the first package.
         */
        private int pack_index = 0;
        /**
         * Packages shown in the dialog, appended in step with their display names, so a dialog
         * position is also an index into this array.
         */
        JSONArray listpackageuse = new JSONArray();

        public GetPackage(Fortune m_fortune) {
            fortune = m_fortune;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(CallList.this.getParent());
            pDialog.setMessage(getResources().getString(R.string.pleasewait));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... mparams) {
            // The service settings give the base url, path, parameter names and HTTP method. The
            // first name in "params" carries the session ssoid.
            fixedweb = LoadC.getSERVICES("package", "list");
            try {
                params = (new JSONObject(fixedweb.get("params"))).getJSONArray("params");
                Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even if the params failed to parse, and then sends empty Values. A null result
            // means no response and is reported in onPostExecute.
            GetPackage = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path"), Values, null, Integer.parseInt(fixedweb.get("method")));
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The result is handled only while the progress dialog is still showing.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                if (GetPackage != null) {
                    // Success needs HTTP 200 and a result code of "0". A non-zero code shows the
                    // server message; any other status shows the status and body.
                    if (GetPackage.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        try {
                            JSONObject json_data = new JSONObject(GetPackage.get("Content_Http"));
                            JSONObject result_json_data = new JSONObject(json_data.optString("result"));
                            if (result_json_data.optString("code").equals("0")) {
                                JSONArray listpackage = new JSONArray(json_data.optString("content"));
                                int total = listpackage.length();
                                if (total > 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CallList.this);
                                    List<CharSequence> list = new ArrayList<CharSequence>();
                                    for (int i = 0; i < total; i++) {
                                        // A package with a null credit, or one written as zero
                                        // with up to five decimals, is left out. For example,
                                        // "0.00" is skipped and "12.50" is listed.
                                        if (!listpackage.getJSONObject(i).isNull("credit")) {
                                            if (!listpackage.getJSONObject(i).optString("credit").equals("0")
                                                    && !listpackage.getJSONObject(i).optString("credit").equals("0.00000")
                                                    && !listpackage.getJSONObject(i).optString("credit").equals("0.0000")
                                                    && !listpackage.getJSONObject(i).optString("credit").equals("0.000")
                                                    && !listpackage.getJSONObject(i).optString("credit").equals("0.00")
                                                    && !listpackage.getJSONObject(i).optString("credit").equals("0.0")) {
                                                list.add(listpackage.getJSONObject(i).optString("display_name"));
                                                listpackageuse.put(listpackage.getJSONObject(i));
                                            }
                                        }
                                    }
                                    CharSequence[] array = list.toArray(new CharSequence[list.size()]);
                                    builder.setTitle(CallList.this.getResources().getString(R.string.select_package))
                                            .setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Config.LogD(TAG, "pack:" + (which));
                                                    pack_index = which;
                                                }
                                            })
                                            .setPositiveButton(getResources().getString(R.string.txt_OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    try {
                                                        Config.LogD(TAG, "Onclick OK");
                                                        Intent i = new Intent(CallList.this, LiveCall.class);
                                                        // pack_index is the last row checked, and it indexes
                                                        // the package JSON sent as call_.
                                                        i.putExtra("call_", listpackageuse.getJSONObject(pack_index).toString());
                                                        Config.LogD(TAG, "pack:" + listpackageuse.getJSONObject(pack_index).toString());
                                                        Config.LogD(TAG, "display_name:" + listpackageuse.getJSONObject(pack_index).toString());
                                                        // The agent's JSON goes as income_name, and
                                                        // onActivityResult handles the outcome of the call
                                                        // under code 88.
                                                        i.putExtra("income_name", fortune.getJson());
                                                        startActivityForResult(i, 88);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(getResources().getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    // Even when the response has packages, the dialog opens only
                                    // if some of them kept credit; otherwise the no-credit alert
                                    // is shown.
                                    if (list.size() > 0) {
                                        Dialog d = builder.create();
                                        d.show();
                                    } else {
                                        alertNoCredit();
                                    }
                                } else {
                                    alertNoCredit();
                                }
                            } else {
                                alert.showAlertDialogNoButton(CallList.this.getParent(), result_json_data.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        alert.showAlertDialogNoButton(CallList.this.getParent(), GetPackage.get("Status_Http") + "\n" + GetPackage.get("Content_Http"));
                    }
                } else {
                    alert.showAlertDialogNoButton(CallList.this.getParent(), getResources().getString(R.string.cn_error));
                }
            }
        }

        /**
         * No-credit alert: OK switches the parent to tab 4, and Cancel, made visible here, only
         * closes the alert.
         */
        private void alertNoCredit() {
            final Dialog nocredit = alert.showAlertDialogOKButton(CallList.this.getParent(), getResources().getString(R.string.package_nocredit));
            FontAppButton alert_bt_ok = (FontAppButton) nocredit.findViewById(R.id.alert_btn_ok);
            alert_bt_ok.setText(getResources().getString(R.string.txt_OK));
            alert_bt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nocredit.dismiss();
                    try {
                        // A parent of another type throws here; the exception is caught and only
                        // logged.
                        MainTab_Activity myac = (MainTab_Activity) CallList.this.getParent();
                        myac.getTabHost().setCurrentTab(4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            FontAppButton alert_bt_cancel = (FontAppButton) nocredit.findViewById(R.id.alert_btn_cancel);
            alert_bt_cancel.setVisibility(View.VISIBLE);
            alert_bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nocredit.dismiss();
                }
            });
            nocredit.show();
        }
    }

    /**
     * Sends the score from the rating dialog together with the call log id. A success shows
     * nothing.
     */
    public class RequestRating extends AsyncTask<Void, Void, Void> {
        private HashMap<String, String> fixedweb;
        private JSONArray params;
        private HashMap<String, String> RequestRating = new HashMap<String, String>();
        HashMap<String, String> Values = new HashMap<String, String>();
        private ProgressDialog pDialog;
        private float mr;

        public RequestRating(float rating) {
            mr = rating;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(CallList.this.getParent());
            pDialog.setMessage(getResources().getString(R.string.pleasewait));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... mparams) {
            fixedweb = LoadC.getSERVICES("call", "rating");
            try {
                // Parameter names come from "user_param": the first carries the ssoid, the second
                // the log id, and the third the rating as text, so 3.0 becomes "3.0".
                params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
                Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
                Values.put(params.optString(1), log_id.GetLogID());
                Values.put(params.optString(2), String.valueOf(mr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Goes to the "app" server with method 1, unlike GetPackage, which takes its base url
            // and method from the service settings.
            RequestRating = GetJson.FeedJson(LoadC.getSERVER().get("app") + fixedweb.get("path"), Values, null, 1);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                if (RequestRating != null) {
                    if (RequestRating.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        try {
                            JSONObject json_data = new JSONObject(RequestRating.get("Content_Http"));
                            JSONObject result_json_data = new JSONObject(json_data.optString("result"));
                            // Only a non-zero result code is shown; code "0" ends silently.
                            if (!result_json_data.optString("code").equals("0")) {
                                alert.showAlertDialogNoButton(CallList.this.getParent(), result_json_data.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        alert.showAlertDialogNoButton(CallList.this.getParent(), RequestRating.get("Status_Http") + "\n" + RequestRating.get("Content_Http"));
                    }
                } else {
                    alert.showAlertDialogNoButton(CallList.this.getParent(), getResources().getString(R.string.cn_error));
                }
            }
        }
    }

    /**
     * Loads the agent list. The View constructor locks the refresh button until onPostExecute; the
     * (String, Fortune) constructor tracks an agent that is replaced when st is "CheckStatus".
     */
    private class RequestList extends AsyncTask<Void, Void, Void> {
        private HashMap<String, String> fixedweb;
        private JSONArray params;
        private HashMap<String, String> RequestList = new HashMap<String, String>();
        HashMap<String, String> Values = new HashMap<String, String>();
        private ProgressDialog pDialog;
        private View mbuttonlonk = null;
        private String st;
        private Fortune m_fortune;
        private String s_package;

        public RequestList() {
        }

        public RequestList(View v) {
            mbuttonlonk = v;
            mbuttonlonk.setClickable(false);
        }

        public RequestList(String ch_st, Fortune fortune) {
            st = ch_st;
            m_fortune = fortune;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(CallList.this.getParent());
            pDialog.setMessage(getResources().getString(R.string.pleasewait));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... mparams) {
            fixedweb = LoadC.getSERVICES("contact", "list_agent");
            try {
                params = (new JSONObject(fixedweb.get("params"))).getJSONArray("params");
                Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response is parsed here, off the UI thread. Mfortunelist is appended to, so
            // callers must give it a fresh list first.
            RequestList = GetJson.FeedJson(LoadC.getSERVER().get("app") + fixedweb.get("path"), Values, null, 1);
            if (RequestList != null) {
                if (RequestList.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                    try {
                        JSONObject json_data = new JSONObject(RequestList.get("Content_Http"));
                        JSONObject result_json_data = new JSONObject(json_data.optString("result"));
                        if (result_json_data.optString("code").equals("0")) {
                            JSONArray fortunelist = new JSONArray(json_data.optString("content"));
                            // The whole response is also kept in the session.
                            mysession.setFortuneData(json_data.toString());
                            int total = fortunelist.length();
                            for (int i = 0; i < total; i++) {
                                JSONObject fortune_data = fortunelist.getJSONObject(i);
                                Fortune object = new Fortune();
                                Config.LogD(TAG, "phone_number1:" + fortune_data.optString("phone_number"));
                                object.setPhone(fortune_data.optString("phone_number"));
                                object.setName(fortune_data.optString("name"));
                                object.setSurName(fortune_data.optString("surname"));
                                object.setUserName(fortune_data.optString("username"));
                                object.setSex(fortune_data.optString("sex"));
                                object.setBirthTime(fortune_data.optString("birthtime"));
                                object.setBirthDate(fortune_data.optString("birthdate"));
                                object.setEmail(fortune_data.optString("email"));
                                object.setUser_Type(fortune_data.optString("user_type"));
                                object.setlogin_id(fortune_data.optString("login_id"));
                                object.setlogin_time(fortune_data.optString("login_time"));
                                object.setim_account(fortune_data.optString("im_account"));
                                object.setim_password(fortune_data.optString("im_password"));
                                object.setvoip_account(fortune_data.optString("voip_account"));
                                object.setvoip_password(fortune_data.optString("voip_password"));
                                object.setvoip_extension(fortune_data.optString("voip_extension"));
                                object.setprofile_pic(fortune_data.optString("profile_pic"));
                                object.setdescription(fortune_data.optString("description"));
                                object.setuser_subject(fortune_data.optString("user_subject"));
                                object.setOnlineStatus(fortune_data.optString("online_status"));
                                object.setUserId(fortune_data.optString("user_id"));
                                object.setAgentTime_Sun(fortune_data.optString("agent_time_sun"));
                                object.setAgentTime_Mon(fortune_data.optString("agent_time_mon"));
                                object.setAgentTime_Tue(fortune_data.optString("agent_time_tue"));
                                object.setAgentTime_Wed(fortune_data.optString("agent_time_wed"));
                                object.setAgentTime_Thu(fortune_data.optString("agent_time_thu"));
                                object.setAgentTime_Fri(fortune_data.optString("agent_time_fri"));
                                object.setAgentTime_Sat(fortune_data.optString("agent_time_sat"));
                                object.setTimeStamp(fortune_data.optString("timestamp"));
                                // Only in CheckStatus mode: the tracked agent is replaced by the
                                // newly parsed object that has the same phone number.
                                if (st != null && st.equals("CheckStatus")) {
                                    if (m_fortune.getPhone().equals(fortune_data.optString("phone_number"))) {
                                        m_fortune = object;
                                    }
                                }
                                Mfortunelist.add(object);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                if (RequestList != null) {
                    // The response is parsed again to recheck the code. Rows are built only on
                    // code "0", and failures in CreateMyList are only logged.
                    if (RequestList.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        try {
                            JSONObject json_data = new JSONObject(RequestList.get("Content_Http"));
                            JSONObject result_json_data = new JSONObject(json_data.optString("result"));
                            if (result_json_data.optString("code").equals("0")) {
                                try {
                                    CreateMyList();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                alert.showAlertDialogNoButton(CallList.this.getParent(), result_json_data.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        alert.showAlertDialogNoButton(CallList.this.getParent(), RequestList.get("Status_Http") + "\n" + RequestList.get("Content_Http"));
                    }
                } else {
                    alert.showAlertDialogNoButton(CallList.this.getParent(), getResources().getString(R.string.cn_error));
                }
            }
            // Placed outside the dialog check so the refresh button is unlocked on every outcome.
            if (mbuttonlonk != null) mbuttonlonk.setClickable(true);
        }
    }

    /**
     * mDatabaseOfNames keeps every row given at construction. arrayListNames is what the list
     * shows, and each filter result replaces it.
     */
    class MyAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        private List<Chatuser> arrayListNames = new ArrayList<Chatuser>();
        private List<Chatuser> mDatabaseOfNames = new ArrayList<Chatuser>();
        private ImageLoader imageLoader;

        public MyAdapter(Context context, List<Chatuser> mfortunelist) {
            mInflater = LayoutInflater.from(context);
            // Both lists copy the rows, so later changes SortList makes to Chatuser do not alter
            // this adapter.
            arrayListNames.addAll(mfortunelist);
            mDatabaseOfNames.addAll(mfortunelist);
            imageLoader = new ImageLoader(CallList.this);
        }

        @Override
        public int getCount() {
            return arrayListNames.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions refer to the filtered list, so a click after a search maps to the visible
            // row.
            return arrayListNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chatlist_row, null);
                holder = new ViewHolder();
                holder.chatlist_name = (FontAppTextView) convertView.findViewById(R.id.chatlist_name);
                holder.chatlist_statustext = (FontAppTextView) convertView.findViewById(R.id.chatlist_statustext);
                holder.chatlist_statuspic = (ImageView) convertView.findViewById(R.id.chatlist_statuspic);
                holder.chatlist_time = (FontAppTextView) convertView.findViewById(R.id.chatlist_time);
                holder.chatlist_pic = (CircleImageView) convertView.findViewById(R.id.chatlist_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Names are capped at 70% of the screen width; a screen 1080 px wide gives 756.
            int chatlist_nameWidth = (int) (metrics.widthPixels * 0.7);
            // Rows are recycled, so text is cleared first; otherwise a row with a missing field
            // would show the previous row's text.
            holder.chatlist_name.setText("");
            holder.chatlist_statustext.setText("");
            holder.chatlist_time.setText("");
            if (arrayListNames.get(pos) != null) {
                Chatuser mobj = arrayListNames.get(pos);
                // optString turns a JSON null into the text "null", so that value is treated as
                // absent as well.
                if (mobj.getUserName() != null && !mobj.getUserName().equals("null")) {
                    holder.chatlist_name.setText(mobj.getUserName());
                }
                holder.chatlist_name.setMaxWidth(chatlist_nameWidth);
                if (mobj.getuser_subject() != null && !mobj.getuser_subject().equals("null")) {
                    holder.chatlist_statustext.setText(mobj.getuser_subject());
                }
                // The icon follows the status encoding: available shows online, any other mode
                // shows busy, and null shows offline.
                if (mobj.getChatuserStat() != null) {
                    if (mobj.getChatuserStat().equals(Presence.Mode.available.name())) {
                        holder.chatlist_statuspic.setImageResource(R.drawable.online);
                    } else {
                        holder.chatlist_statuspic.setImageResource(R.drawable.busy);
                    }
                } else {
                    holder.chatlist_statuspic.setImageResource(R.drawable.offline);
                }
                Calendar cal = Calendar.getInstance();
                // Only today's hours are shown, taken from the agent_time field for the device's
                // current weekday and rendered as HTML.
                int day = cal.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SUNDAY) {
                    if (mobj.getAgentTime_Sun() != null && !mobj.getAgentTime_Sun().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Sun()));
                    }
                } else if (day == Calendar.MONDAY) {
                    if (mobj.getAgentTime_Mon() != null && !mobj.getAgentTime_Mon().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Mon()));
                    }
                } else if (day == Calendar.TUESDAY) {
                    if (mobj.getAgentTime_Tue() != null && !mobj.getAgentTime_Tue().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Tue()));
                    }
                } else if (day == Calendar.WEDNESDAY) {
                    if (mobj.getAgentTime_Wed() != null && !mobj.getAgentTime_Wed().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Wed()));
                    }
                } else if (day == Calendar.THURSDAY) {
                    if (mobj.getAgentTime_Thu() != null && !mobj.getAgentTime_Thu().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Thu()));
                    }
                } else if (day == Calendar.FRIDAY) {
                    if (mobj.getAgentTime_Fri() != null && !mobj.getAgentTime_Fri().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Fri()));
                    }
                } else if (day == Calendar.SATURDAY) {
                    if (mobj.getAgentTime_Sat() != null && !mobj.getAgentTime_Sat().equals("null")) {
                        holder.chatlist_time.setText(Html.fromHtml(mobj.getAgentTime_Sat()));
                    }
                }
                // The photo is loaded by phone number from the app server's userImage path into
                // the circular view.
                imageLoader.DisplayImage(LoadC.getSERVER().get("app") + "/account/userImage/" + mobj.getPhone(), holder.chatlist_pic);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Each call builds a new Filter; the search watcher calls this on every text change.
            Filter filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    CallList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the visible list with the result and notifies the adapter
                            // field, which holds the current adapter.
                            arrayListNames = (List<Chatuser>) results.values;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<Fortune> FilteredArrayNames = new ArrayList<Fortune>();
                    // Case-insensitive substring match on the user name over the full list, so
                    // "an" matches "Joanna". A null or empty constraint returns the full list.
                    if (constraint != null && constraint.toString().length() > 0) {
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < mDatabaseOfNames.size(); i++) {
                            String dataNames = mDatabaseOfNames.get(i).getUserName();
                            if (dataNames.toLowerCase().contains(constraint.toString())) {
                                FilteredArrayNames.add(mDatabaseOfNames.get(i));
                            }
                        }
                        results.count = FilteredArrayNames.size();
                        results.values = FilteredArrayNames;
                    } else {
                        synchronized (this) {
                            results.values = mDatabaseOfNames;
                            results.count = mDatabaseOfNames.size();
                        }
                    }
                    return results;
                }
            };
            return filter;
        }

        /**
         * Caches a row's views in its tag so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            ImageView chatlist_statuspic;
            FontAppTextView chatlist_name, chatlist_statustext, chatlist_time;
            CircleImageView chatlist_pic;
        }
    }
}
