/*
 * Runs the main menu for a fortune-teller account. onCreate registers a receiver for SIP
 * registration and invite broadcasts, starts GCM token registration when Play Services is usable,
 * and wires six menu tiles and three status icons. It then logs into chat and SIP through the
 * shared Config.msmack client and posts "online" to the server. onResume starts the NgnEngine,
 * registers the SIP identity if needed and refreshes the unread badge. Status changes go through
 * SetStatus, which posts to the "setOnlineStatus" service, then updates the icons, the chat
 * presence and the session's stored call status.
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
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

import net.mellato.app.gcmservice.RegistrationIntentService;
import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the touch listener for all six menu tiles, so one onTouch handles them
 * all and tells them apart by comparing the touched view with the tile fields.
 */
public class MenuFortune_Activity extends Activity implements View.OnTouchListener {
	
	/**
	 * Shows the server's message, or the HTTP status and body, when a SetStatus request is not
	 * accepted.
	 */
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Supplies the service descriptors (getSERVICES) and the server base map (getSERVER) from
	 * which every request URL and parameter list here is built.
	 */
	private LoadConfig LoadC;
	/**
	 * Holds the login flag, the user profile, the user data map (ssoid plus the "im" and "voip"
	 * JSON strings) and the stored call status that SetStat reads.
	 */
	private MySession mysession;
	private DisplayMetrics metrics;
	/**
	 * Opened in onCreate and closed in onDestroy; SetnotiTab reads the unread notification count
	 * from it.
	 */
	private ChatDataSource datasource;
	
	/**
	 * Each FrameLayout is a touch target, and the LinearLayout with the same suffix holds the
	 * background that switches between bg_icon_active and bg_icon_default.
	 */
	private FrameLayout btn_mainmenufortune_promotion, btn_mainmenufortune_myprofile, btn_mainmenufortune_follow_fortune
	, btn_mainmenufortune_dooduang, btn_mainmenufortune_chatfortune, btn_mainmenufortune_logout;
	private LinearLayout mainmenufortune_promotion_bg_icon, mainmenufortune_myprofile_bg_icon, mainmenufortune_follow_fortune_bg_icon
	, mainmenufortune_dooduang_bg_icon, mainmenufortune_chatfortune_bg_icon, mainmenufortune_logout_bg_icon;
	
	/**
	 * Greeting banner with the user's name; tapping group_hello_cancel hides it for the rest of
	 * the activity's life.
	 */
	private LinearLayout group_hello;
	/**
	 * The icon matching the current status is shown at full opacity and the other two are dimmed
	 * to 40% by a held alpha animation.
	 */
	private ImageView icon_stat_busy, icon_stat_online, icon_stat_offline, group_hello_cancel;
	private FontAppTextView alert_hello_fortune;
	
	//Notification Update
	private FontAppButton mainmenufortune_noti_updatechat;
	
	
	//GCM
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Created in onCreate, registered with LocalBroadcastManager in onResume and unregistered in
	 * onPause, so it hears "registrationComplete" only while the activity is in the foreground.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	final String TAG_GCM = "GCM";
	
	//IM
	private String chat_me;
	
	//SIP
	public NgnEngine mEngine = NgnEngine.getInstance();
	/**
	 * Both services come from the NgnEngine singleton when the activity is constructed; onResume
	 * configures and registers through them, and onDestroy stops the stack.
	 */
	private INgnConfigurationService mConfigurationService = mEngine.getConfigurationService();
	private INgnSipService mSipService = mEngine.getSipService();
	
	
	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
	 * resolution dialog and returns false; any other code logs, finishes the activity and also
	 * returns false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean status = false;
        if (resultCode != ConnectionResult.SUCCESS) {
        	status = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                       PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	
                Config.LogD(TAG_GCM, "This device is not supported.");
                // finish() only schedules the activity to close, so the caller in onCreate carries
                // on with the rest of its setup after this returns.
                finish();
            }
            
        }else{
        	status = true;
        }
		return status;
    }
	

	/**
	 * Handles the NGN stack broadcasts selected in onCreate. Registration events are only logged.
	 * Invite events are matched to an NgnAVSession by id and passed to the chat client: an
	 * incoming call sets presence to busy, starts ringing and hands over the session and intent.
	 * Missing args, an unknown session and a terminated call all end in onFortuneError.
	 */
	BroadcastReceiver mSipBroadCast = new BroadcastReceiver(){
		
		//SIP
		@Override
		public void onReceive(Context mContext, Intent mIntent){
			String action = mIntent.getAction();
			
			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
				// The event details travel as a Parcelable under EXTRA_EMBEDDED; without them the
				// switch below would have no event type, so the handler returns early.
				NgnRegistrationEventArgs args = mIntent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Config.LogD("SIPClient", "Registration Event Invalid event args");
					return;
				}
				switch (args.getEventType()) {
				case REGISTRATION_NOK:
					Config.LogD("SIPClient", "Failed to register :(");
					break;
				case UNREGISTRATION_OK:
					Config.LogD("SIPClient", "You are now unregistered :)");
					break;
				case REGISTRATION_OK:
					Config.LogD("SIPClient", "You are now registered :)");
					break;
				case REGISTRATION_INPROGRESS:
					Config.LogD("SIPClient", "Trying to register...");
					break;
				case UNREGISTRATION_INPROGRESS:
					Config.LogD("SIPClient", "Trying to unregister...");
					break;
				case UNREGISTRATION_NOK:
					Config.LogD("SIPClient", "Failed to unregister :(");
					break;
				}
			}else if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
				NgnInviteEventArgs args = mIntent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Config.LogD("SIPClient", "Fortune Invite Invalid event args");
					Config.msmack.onFortuneError();
					return;
				}
				
				Config.LogD("SIPClient", "Fortune This is an event for session number "+args.getSessionId());
				// The session may already be gone by the time the broadcast arrives, so a null
				// result is reported as an error instead of being switched on.
				NgnAVSession mSession = NgnAVSession.getSession(args.getSessionId());
				if (mSession == null) {
					Config.LogD("SIPClient", "Fortune Cannot find session");
					Config.msmack.onFortuneError();
				}else{
					NgnInviteSession.InviteState state = mSession.getState();
					switch (state) {
					// INCOMING is the only state that starts call handling; INPROGRESS through
					// INCALL are only logged.
					case INCOMING:
						Config.LogD("SIPClient", "Fortune Incoming call");
						Config.msmack.ChatSetStatus("busy");
						Config.msmack.startRinging();
						Config.msmack.receiveCall(mSession,mIntent);
						break;
					case INPROGRESS:
						Config.LogD("SIPClient", "Fortune Call in progress");
						break;
					case REMOTE_RINGING:
						Config.LogD("SIPClient", "Fortune Remote party is ringing");
						break;
					case EARLY_MEDIA:
						Config.LogD("SIPClient", "Fortune Early media started");
						break;
					case INCALL:
						Config.LogD("SIPClient", "Fortune Call connected");
						break;
					case TERMINATING:
					// TERMINATING and TERMINATED share one branch; the ternary only picks the log
					// text, and both states call onFortuneError.
					case TERMINATED:
						Config.LogD("SIPClient", "Fortune "+(state==NgnInviteSession.InviteState.TERMINATING?"terminating":"Call terminated"));
						Config.msmack.onFortuneError();
						break;
					}
				}
			}
			
		}
	};
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Init Broadcast SIP */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		// Registered on the activity context rather than through LocalBroadcastManager and
		// unregistered only in onDestroy, so SIP events keep arriving while the activity is
		// paused.
		registerReceiver(mSipBroadCast, intentFilter);
		
		// permitAll lifts the StrictMode thread checks on API levels above 9, so disk or network
		// access from the main thread later in this method is not rejected.
		if(Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
		
		new GetMe(MenuFortune_Activity.this).execute();
		setContentView(R.layout.main_menu_fortune);
		
		
		// Reads the "sentTokenToServer" preference, which defaults to false, and only logs whether
		// the token was sent.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
	           @Override
	           public void onReceive(Context context, Intent intent) {
	               SharedPreferences sharedPreferences =
	                       PreferenceManager.getDefaultSharedPreferences(context);
	               boolean sentToken = sharedPreferences
	                       .getBoolean("sentTokenToServer", false);
	               if (sentToken) {
	            	   Config.LogD(TAG_GCM, getString(R.string.gcm_send_message));
	               } else {
	            	   Config.LogD(TAG_GCM, getString(R.string.token_error_message));
	               }
	           }
	       };
		
		
		// LoadC and mysession must exist before the GCM check, the greeting, the status listeners
		// and the login code below, which all read from them.
		LoadC = new LoadConfig(this);
		mysession = new MySession(this);
		
		/*** Check GCM  ****/
		 if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			// RegistrationIntentService is started only when checkPlayServices returned true.
			startService(intent);
		 }
		
		/** Init Start *****/
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		//dooduang
		btn_mainmenufortune_dooduang = (FrameLayout) findViewById(R.id.btn_mainmenufortune_dooduang);
		mainmenufortune_dooduang_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_dooduang_bg_icon);
		//chat fortune
		btn_mainmenufortune_chatfortune = (FrameLayout) findViewById(R.id.btn_mainmenufortune_chatfortune);
		mainmenufortune_chatfortune_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_chatfortune_bg_icon);
		//Follow Fortune
	    btn_mainmenufortune_follow_fortune = (FrameLayout) findViewById(R.id.btn_mainmenufortune_follow_fortune);
	    mainmenufortune_follow_fortune_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_follow_fortune_bg_icon);
		//My Profile
	    btn_mainmenufortune_myprofile = (FrameLayout) findViewById(R.id.btn_mainmenufortune_myprofile);
	    mainmenufortune_myprofile_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_myprofile_bg_icon);
		//Promotion
	    btn_mainmenufortune_promotion = (FrameLayout) findViewById(R.id.btn_mainmenufortune_promotion);
	    mainmenufortune_promotion_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_promotion_bg_icon);
		//LogOut
	    btn_mainmenufortune_logout = (FrameLayout) findViewById(R.id.btn_mainmenufortune_logout);
	    mainmenufortune_logout_bg_icon = (LinearLayout) findViewById(R.id.mainmenufortune_logout_bg_icon);
	    // notiupdatechat
	    mainmenufortune_noti_updatechat = (FontAppButton) findViewById(R.id.mainmenufortune_noti_updatechat);
	    
	    group_hello =(LinearLayout) findViewById(R.id.group_hello);
	    alert_hello_fortune = (FontAppTextView) findViewById(R.id.alert_hello_fortune);
	    group_hello_cancel = (ImageView) findViewById(R.id.group_hello_cancel);
	    // Fills the hello_fortune format string with the "name" value from the user profile.
	    alert_hello_fortune.setText(String.format(getString(R.string.hello_fortune), mysession.getUserProfile().get("name")));
	    group_hello_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				group_hello.setVisibility(View.GONE);
			}
		});
	    
	    //Status
	    icon_stat_busy = (ImageView) findViewById(R.id.icon_stat_busy);
	    icon_stat_online = (ImageView) findViewById(R.id.icon_stat_online);
	    icon_stat_offline = (ImageView) findViewById(R.id.icon_stat_offline);
	    // One listener serves all three status icons. The status starts as "offline", so any other
	    // view also sends "offline", and logout is false, so the activity stays open.
	    View.OnClickListener setstatus = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String status = "offline";
				if(v.equals(icon_stat_busy)){
					status = "busy";
				}else if(v.equals(icon_stat_online)){
					status = "online";
				}else if(v.equals(icon_stat_offline)){
					status = "offline";
				}
				new SetStatus(mysession.getUserData().get("ssoid"), status, false).execute();
			}
		};
	    icon_stat_busy.setOnClickListener(setstatus);
	    icon_stat_online.setOnClickListener(setstatus);
	    icon_stat_offline.setOnClickListener(setstatus);
	    
	    
	    // The tiles take touch events instead of clicks so that ACTION_DOWN can show the pressed
	    // background before ACTION_UP acts.
	    btn_mainmenufortune_dooduang.setOnTouchListener(this);
	    btn_mainmenufortune_chatfortune.setOnTouchListener(this);
	    btn_mainmenufortune_follow_fortune.setOnTouchListener(this);
	    btn_mainmenufortune_myprofile.setOnTouchListener(this);
	    btn_mainmenufortune_promotion.setOnTouchListener(this);
	    btn_mainmenufortune_logout.setOnTouchListener(this);
	    
	    try {
			// A new client replaces Config.msmack each time onCreate runs and is linked to this
			// activity. An exception here also skips creating the datasource, which then stays
			// null; onDestroy checks for that.
			Config.msmack = new SmackClient(this);
			Config.msmack.CreateMenufortune_Activity(MenuFortune_Activity.this);
			datasource = new ChatDataSource(this);
		    datasource.open();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    try {
			// The "im" and "voip" entries are JSON strings. If either fails to parse, the chat
			// login and the SIP setup below are both skipped, and keys missing from a parsed
			// object give empty strings rather than exceptions.
			JSONObject json_data = new JSONObject(mysession.getUserData().get("im"));
			JSONObject voip_json_data = new JSONObject(mysession.getUserData().get("voip"));
			
			chat_me = json_data.optString("user");
			
			// The result of Login picks an empty branch, so the SIP setup runs whether or not the
			// chat login succeeded.
			if(Config.msmack.Login(chat_me,json_data.optString("password"))){
				
			}
			Config.LogD("test", "user:"+json_data.optString("user"));
			Config.msmack.SIPClient(voip_json_data.optString("extension"),voip_json_data.optString("password"),true);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    // Each creation posts "online" with logout false, which shows the blocking progress dialog
	    // until the server answers.
	    new SetStatus(mysession.getUserData().get("ssoid"), "online", false).execute();
	}
	
	/**
	 * Returns true for every action it lists and false only for unlisted ones. ACTION_DOWN shows
	 * the active background, ACTION_UP restores it and acts, and ACTION_CANCEL resets every tile.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean status = true;
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			// The first two tiles show the pressed background only when the user is logged in; the
			// other four always do.
			if(v.equals(btn_mainmenufortune_dooduang)){
				if(mysession.isLoggedIn()){
					mainmenufortune_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
				}
			}else if(v.equals(btn_mainmenufortune_chatfortune)){
				if(mysession.isLoggedIn()){
					mainmenufortune_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
				}
			}else if(v.equals(btn_mainmenufortune_follow_fortune)){
				mainmenufortune_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
			}else if(v.equals(btn_mainmenufortune_myprofile)){
				mainmenufortune_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
			}else if(v.equals(btn_mainmenufortune_promotion)){
				mainmenufortune_promotion_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
			}else if(v.equals(btn_mainmenufortune_logout)){
				mainmenufortune_logout_bg_icon.setBackgroundResource(R.drawable.bg_icon_active);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		case MotionEvent.ACTION_UP:
			// The first tile opens tab 1 whether or not the user is logged in; the login check
			// only decides whether its background is reset.
			if(v.equals(btn_mainmenufortune_dooduang)){
				if(mysession.isLoggedIn()){
					mainmenufortune_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				}
				Intent Itmenufortune = new Intent(MenuFortune_Activity.this, MainTabFortune_Activity.class);
				Itmenufortune.putExtra("tabindex",1);
				Itmenufortune.putExtra("tabtitle",getResources().getString(R.string.mainmenuF_calllog));
				startActivity(Itmenufortune);
			}else if(v.equals(btn_mainmenufortune_chatfortune)){
				
				// The chat tile opens tab 2 only for a logged-in user; otherwise it just resets
				// its background.
				if(mysession.isLoggedIn()){
					mainmenufortune_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
					Intent Itmenufortune = new Intent(MenuFortune_Activity.this, MainTabFortune_Activity.class);
					Itmenufortune.putExtra("tabindex",2);
					Itmenufortune.putExtra("tabtitle",getResources().getString(R.string.mainmenuF_chatfortune));
					startActivity(Itmenufortune);
				}else{
					mainmenufortune_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				}
				
			}else if(v.equals(btn_mainmenufortune_follow_fortune)){
				mainmenufortune_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				Intent Itmyprofile = new Intent(MenuFortune_Activity.this, MainTabFortune_Activity.class);
				Itmyprofile.putExtra("tabtitle",getResources().getString(R.string.mainmenu_follow_fortune));
				Itmyprofile.putExtra("tabindex",3);
				// The "web" extra is the server's "app" base followed directly by the service's
				// "path", with no separator added: base "A" and path "B" give "AB".
				HashMap<String, String> fixedwebfollow_fortune = LoadC.getSERVICES("feed","webview get post by follow");
				Itmyprofile.putExtra("web",LoadC.getSERVER().get("app")+fixedwebfollow_fortune.get("path"));
				Itmyprofile.putExtra("feed","webview_get my own post");
				startActivity(Itmyprofile);
			}else if(v.equals(btn_mainmenufortune_myprofile)){
				mainmenufortune_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				Intent Itmyprofile = new Intent(MenuFortune_Activity.this, MainTabFortune_Activity.class);
				Itmyprofile.putExtra("tabindex",4);
				Itmyprofile.putExtra("tabtitle",getResources().getString(R.string.mainmenu_myprofile));
				HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed","webview augur profile");
				Itmyprofile.putExtra("web",LoadC.getSERVER().get("app")+fixedwebprofile.get("path"));
				Itmyprofile.putExtra("feed","webview augur profile");
				startActivity(Itmyprofile);
			}else if(v.equals(btn_mainmenufortune_promotion)){
				mainmenufortune_promotion_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				Intent Itpromotion = new Intent(MenuFortune_Activity.this, MainTabFortune_Activity.class);
				HashMap<String, String> fixedwebpromotion = LoadC.getSERVICES("feed","webview_promotion");
				Itpromotion.putExtra("web",LoadC.getSERVER().get("app")+fixedwebpromotion.get("path"));
				Itpromotion.putExtra("feed","webview_promotion");
				Itpromotion.putExtra("tabtitle",getResources().getString(R.string.mainmenu_promotion));
				Itpromotion.putExtra("tabindex",5);
				startActivity(Itpromotion);
			}else if(v.equals(btn_mainmenufortune_logout)){
				mainmenufortune_logout_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
				// logout is true here, so once the server accepts "offline", SetStatus finishes
				// the activity and exits the process.
				new SetStatus(mysession.getUserData().get("ssoid"), "offline", true).execute();
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel carries no target tile, so all six backgrounds are reset, not only the one
			// that was touched.
			mainmenufortune_dooduang_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			mainmenufortune_chatfortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			mainmenufortune_follow_fortune_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			mainmenufortune_myprofile_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			mainmenufortune_promotion_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			mainmenufortune_logout_bg_icon.setBackgroundResource(R.drawable.bg_icon_default);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		default:
			// Unlisted actions return false, so this listener does not report them as handled.
			status = false;
			break;
		}

		return status;

	}

	/**
	 * Tells the server "offline" in the background, stops SIP, drops the receiver and image cache,
	 * detaches the chat client, closes the chat datasource, then brings up the home screen.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		// This task finishes after the activity is destroyed, so its onPostExecute only logs and
		// updates the stored call status, and touches no views.
		new AsyncTask<Void, Void, Void>() {
			
			private HashMap<String,String> fixedweb;
			private JSONArray mparams;
			private HashMap<String, String> SetStatus = new HashMap<String, String>();
			HashMap<String,String> Values = new HashMap<String, String>();
			
			@Override
			protected Void doInBackground(Void... params) {
				fixedweb = LoadC.getSERVICES("account","setOnlineStatus");
				
				try {
					// The descriptor's "params" array names the request fields: index 0 gets the
					// ssoid and index 1 the status. SetStatus uses the same layout.
					mparams = new JSONObject(fixedweb.get("params")).getJSONArray("params");
					Values.put(mparams.optString(0), mysession.getUserData().get("ssoid"));
					Values.put(mparams.optString(1), "offline");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The request is sent even if the JSON parse above failed, in which case Values
				// holds only the fields put before the exception.
				SetStatus = GetJson.FeedJson(fixedweb.get("web")+fixedweb.get("path"), Values, null,Integer.parseInt(fixedweb.get("method")));
				
				return null;
			}
			
			protected void onPostExecute(Void file_url){
				if(SetStatus != null){
					// The stored status becomes "offline" only when Status_Http equals "200" and
					// the result's code is "0"; any other outcome is only logged.
					if(SetStatus.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(SetStatus.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							if(result_json_data.optString("code").equals("0")){
								Config.LogD("SetStatus", result_json_data.optString("message"));
								mysession.SetCall_Status("offline");
							}else{	
								Config.LogD("SetStatus","code:"+result_json_data.optString("code")+"\nmessage:"+result_json_data.optString("message"));
							}
						} catch (JSONException e) {
							Config.LogD("SetStatus",e.toString());
							e.printStackTrace();
						}
					}else{
						Config.LogD("SetStatus",SetStatus.get("Status_Http")+"\n"+SetStatus.get("Content_Http"));
					}
				}else{
					Config.LogD("SetStatus",getResources().getString(R.string.cn_error));
				}
			}
		}.execute(null,null,null);
		
		// The SIP stack is stopped before the engine, and both happen only when the engine is
		// running.
		if (mEngine.isStarted()) {
			mSipService.stopStack();
			mEngine.stop();
		}

		if (mSipBroadCast != null) {
			unregisterReceiver(mSipBroadCast);
			// Clearing the field makes the null check above skip unregistering if this code runs
			// again.
			mSipBroadCast = null;
		}
		
		// A new ImageLoader is built only to call clearCache.
		ImageLoader imageLoader = new ImageLoader(MenuFortune_Activity.this);    
		imageLoader.clearCache();
		if(Config.msmack != null){
			// The chat client is detached from this activity and disconnected, but Config.msmack
			// itself is not cleared.
			Config.msmack.ClearMenufortune_Activity();
			Config.msmack.ClearConnect();
			Config.msmack.UnregisNetwork();
		}
		if (datasource != null) {
			datasource.close();
		}
		
		// Starts the launcher's home screen in a new task, so leaving this menu does not return
		// the user to an earlier screen of the app.
		Intent i = new Intent("android.intent.action.MAIN"); 
		i.addCategory("android.intent.category.HOME"); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(i); 
		
		finish();
	}
	
	/**
	 * Refreshes the unread-chat badge. The count is read on the calling thread and the views are
	 * changed through runOnUiThread, so this can be called from a background thread as well as
	 * from onResume.
	 */
	public void SetnotiTab(){
		try {
			// Exceptions from networkAvailable are caught so the badge still refreshes.
			Config.msmack.networkAvailable();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		final int allm = datasource.getAllNoti();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The badge is shown with the count when it is positive and hidden when it is
				// zero; the text is read again from the datasource inside run().
				if(allm > 0){
					mainmenufortune_noti_updatechat.setVisibility(View.VISIBLE);
					mainmenufortune_noti_updatechat.setText(""+datasource.getAllNoti());
				}else{
					mainmenufortune_noti_updatechat.setVisibility(View.GONE);
					mainmenufortune_noti_updatechat.setText(""+datasource.getAllNoti());
				}
			}
		});
		
		
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Config.LogD(TAG_GCM, "onResume()");
		// The boolean from start picks an empty branch; the isStarted check below decides whether
		// registration goes ahead.
		if(!mEngine.isStarted()){
			if(mEngine.start()){
				
			}
		}

        // Configuration and registration run only when the engine is started and not yet
        // registered, so resuming an already registered activity does not register again.
        if (mEngine.isStarted() && !mSipService.isRegistered()) {
			// set identity
			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, SmackClient.SIPuser);
			// The public identity is "sip:" plus the user, "@" and the domain: user U and domain D
			// give "sip:U@D".
			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", SmackClient.SIPuser ,SmackClient.SIP_DOMAIN));
			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, SmackClient.SIPpass);
			
			// set other options (realm, p-cscf, p-cscf, ...)
			mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, SmackClient.SIP_DOMAIN);
			// The domain serves as both the proxy host and the realm, with the port taken from
			// SmackClient.SIP_SERVER_PORT.
			mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, SmackClient.SIP_SERVER_PORT);
			mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, SmackClient.SIP_DOMAIN);
			mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
			
			
			// set other required options
			mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
			
			mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_INTERCEPT_OUTGOING_CALLS, true);
			mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
			mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
			
			// set or check codecs to use
			mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, tdav_codec_id_t.tdav_codec_id_gsm.swigValue());
			// GSM is the only codec enabled, both in the saved configuration and directly on
			// SipStack.
			SipStack.setCodecs_2(tdav_codec_id_t.tdav_codec_id_gsm.swigValue());
			
			
			// commit
			mConfigurationService.commit();
			
			// register (log in)
			mSipService.register(this);
		}
        
        // The badge is refreshed on every resume, after the SIP setup, and then the GCM completion
        // receiver is registered until onPause.
        SetnotiTab();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
	}


	@Override
	protected void onPause() {
		Config.LogD(TAG_GCM, "onPause()");
        // The GCM receiver is unregistered before super.onPause, matching its registration in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
	}
	
	/**
	 * Dims all three icons to 40% with a zero-duration animation held after it ends, then clears
	 * the animation on the icon matching the stored call status to show it at full opacity. A null
	 * or unrecognised status leaves all three dimmed.
	 */
	public void SetStat(){
		AlphaAnimation animation = new AlphaAnimation(0.4F, 0.4F);
		animation.setDuration(0);// Make animation instant
		animation.setFillAfter(true);
		icon_stat_busy.startAnimation(animation);
		icon_stat_online.startAnimation(animation);
		icon_stat_offline.startAnimation(animation);
		String mstatus = mysession.GetCall_Status();
		if(mstatus != null){
			if(mstatus.equals("busy")){
				icon_stat_busy.clearAnimation();
				icon_stat_busy.setImageResource(R.drawable.busy);
			}else if(mstatus.equals("online")){
				icon_stat_online.clearAnimation();
				icon_stat_online.setImageResource(R.drawable.online);
			}else if(mstatus.equals("offline")){
				icon_stat_offline.clearAnimation();
				icon_stat_offline.setImageResource(R.drawable.offline);
			}
		}
		
	}
	
	/**
	 * Check SetStatus
	 * */
	private class SetStatus extends AsyncTask<Void, Void, Void> {
		/**
		 * A non-cancelable dialog blocks the menu until the request finishes; onPostExecute
		 * handles the result only if the dialog is still showing.
		 */
		private ProgressDialog pDialog;
		private JSONArray mparams;
		private HashMap<String, String> SetStatus = new HashMap<String, String>();
		HashMap<String,String> Values = new HashMap<String, String>();
		private String mstatus;
		private HashMap<String,String> fixedweb;
		boolean logout = false;
		
		/**
		 * The request is built when the task is constructed, on the caller's thread, from the
		 * "setOnlineStatus" descriptor; a JSON failure leaves Values partly filled, and the
		 * request is still sent.
		 */
		public SetStatus(String ssoid, String status, boolean b) {
			super();
			mstatus = status;
			logout = b;
			fixedweb = LoadC.getSERVICES("account","setOnlineStatus");
			try {
				mparams = new JSONObject(fixedweb.get("params")).getJSONArray("params");
				Values.put(mparams.optString(0), ssoid);
				Values.put(mparams.optString(1), status);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MenuFortune_Activity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// HTTP method, base and path all come from the descriptor; "method" must be an integer
			// string or parseInt throws here in the background.
			SetStatus = GetJson.FeedJson(fixedweb.get("web")+fixedweb.get("path"), Values, null,Integer.parseInt(fixedweb.get("method")));

			return null;
		}

		@Override
		protected void onPostExecute(Void file_url) {
			// dismiss the dialog
			if (pDialog.isShowing()){
				pDialog.dismiss();
				if(SetStatus != null){
					if(SetStatus.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(SetStatus.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							// A code of "0" means the server accepted the change. The icons, chat
							// presence and stored status are updated only in that case; any other
							// code shows the server's message.
							if(result_json_data.optString("code").equals("0")){
								
								AlphaAnimation animation = new AlphaAnimation(0.4F, 0.4F);
								animation.setDuration(0);// Make animation instant
								animation.setFillAfter(true);
								icon_stat_busy.startAnimation(animation);
								icon_stat_online.startAnimation(animation);
								icon_stat_offline.startAnimation(animation);
								// Only "busy", "online" and "offline" change an icon or the chat
								// presence; any other status value still ends up in the stored
								// call status.
								if(mstatus.equals("busy")){
									icon_stat_busy.clearAnimation();
									icon_stat_busy.setImageResource(R.drawable.busy);
									Config.msmack.ChatSetStatus("busy");	
								}else if(mstatus.equals("online")){
									icon_stat_online.clearAnimation();
									icon_stat_online.setImageResource(R.drawable.online);
									Config.msmack.ChatSetStatus("online");
								}else if(mstatus.equals("offline")){
									icon_stat_offline.clearAnimation();
									icon_stat_offline.setImageResource(R.drawable.offline);
									Config.msmack.ChatSetStatus("offline");
									// With logout set, the activity is finished and the process
									// exits right after the offline presence is sent, so the
									// stored status below is not written.
									if(logout){
										finish();
										System.exit(0);
									}
								}
								// Updating the stored call status last keeps SetStat in step with
								// the icons drawn above.
								mysession.SetCall_Status(mstatus);
							}else{
								alert.showAlertDialogNoButton(MenuFortune_Activity.this,result_json_data.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// A non-200 reply shows the HTTP status and body; a null map means no
						// response, and the connection-error text is shown.
						alert.showAlertDialogNoButton(MenuFortune_Activity.this,SetStatus.get("Status_Http")+"\n"+SetStatus.get("Content_Http"));
					}
				}else{
					alert.showAlertDialogNoButton(MenuFortune_Activity.this, getResources().getString(R.string.cn_error));
				}
			}
		}
	}
	
	
	
}
