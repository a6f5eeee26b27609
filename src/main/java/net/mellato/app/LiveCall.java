/*
 * Drives a timed outgoing voice call to the person described by the income_name extra, using the
 * call_ extra for duration, dial prefix and code name. Pressing the call button checks the
 * callee's XMPP presence, then RequestinitCall gets a log id from the app server and dials over
 * SIP. SIP invite broadcasts reach handleSipEvent, and on INCALL it has RequestAcceptCall report
 * the answer and start MyCountDownTimer through Called. Hang-up, time-up and disconnect requests
 * report to the server with the stored log id and then run onDestroy, which tears down the
 * session, engine, timers and receiver and sets the result from State_Accept and Give_Rate. An
 * overlay view, bg_lock_user_call, comes back 10 s after the last button click or long press.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppTextView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveCall extends Activity implements View.OnClickListener,View.OnLongClickListener {

	private FontAppTextView fortune_calling_name,called_namecall,called_time_used,called_time_remaining;
	private LoadConfig LoadC;
	private DisplayMetrics metrics;
	private ImageLoader imageLoader;
	/**
	 * Mypackage holds the call_ extra (call_duration, call_prefix, code_name, voip credentials)
	 * and Object holds the income_name extra that fills FortuneObject; the profile button puts
	 * both back into its result intent as strings.
	 */
	private JSONObject Mypackage,Object;
	private ImageView calling_pic;
	private Fortune FortuneObject;
	private SIP_LogID_Keep log_id;
	/**
	 * calling is the pre-call panel with the call and profile buttons, called is the in-call panel
	 * with the time labels and the end, mute and speaker buttons, and bg_lock_user_call is the
	 * overlay that a long press hides.
	 */
	private LinearLayout bg_lock_user_call,fortune_calling,calling,called,btn_call,btn_fortune_calling_profile,called_btn_endcall;
	private ImageView called_btn_microphone,called_btn_speaker;
	private CircleImageView  called_piccall;
	/**
	 * State_Accept turns true only after RequestAcceptCall succeeds; Give_Rate is set by the
	 * end-call button, a confirmed back press and a successful time-up. onDestroy returns
	 * RESULT_OK only when both are true.
	 */
	boolean State_Accept = false;
	boolean Give_Rate = false;
	/**
	 * timecalled is the call countdown started by Called, and Count_BG_LOCK is the 10-second timer
	 * that shows the overlay again; each is cancelled before it is replaced, so only one of each
	 * runs.
	 */
	private CountDownTimer timecalled = null,Count_BG_LOCK;
	
	public SipAudioCall call = null;
	private float distance;
	private boolean checkmSensor;
    private static final float RangToDevice = 5;
	
	AlertDialogManager alert = new AlertDialogManager();
	AlertDialogManager alertErrorCall = new AlertDialogManager();
	private  BroadcastReceiver mSipBroadCast;
	
	
	
	
	/**
	 * Mute and speaker choices are kept even before a session exists and are pushed to the session
	 * when MyCountDownTimer is built.
	 */
	boolean State_called_btn_microphone = false;
	boolean State_called_btn_speaker = false;
	private String TAG = "LiveCall";
    private static final int WAKELOCK_TIMEOUT = 60*1000;
	
	
	private MySession mysession;
	/**
	 * The engine singleton and its services are fetched when the field initializers run, before
	 * onCreate; onResume starts and registers them and onDestroy stops them.
	 */
	public NgnEngine mEngine = NgnEngine.getInstance();
	private INgnConfigurationService mConfigurationService = mEngine.getConfigurationService();
	private INgnSipService mSipService = mEngine.getSipService();
	/**
	 * Only makeVoiceCall sets this and only onDestroy clears it; the button handlers,
	 * handleSipEvent and MyCountDownTimer all act on it.
	 */
	private NgnAVSession mAVSession ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livecall);
		
		// On API levels above 9 all StrictMode thread checks are lifted, so the main thread may do
		// disk and network work.
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = 
		            new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
		
		LoadC= new LoadConfig(this);
		// A log id left from an earlier call is cleared, so onBackPressed sees an empty id until
		// RequestinitCall stores a new one.
		log_id = new SIP_LogID_Keep(this);
		log_id.ClearLogID();
		mysession= new MySession(this);
		imageLoader= new ImageLoader(this);
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The calling panel is laid out at 80% of the screen width, for example 576 px on a 720 px
		// wide display.
		int CWidth = (int) (metrics.widthPixels * 0.80);
		
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		}else{
			try {
				// Both extras hold JSON text; a parse failure is only printed, which leaves these
				// fields unset for the code below.
				Mypackage = new JSONObject(extras.getString("call_"));
				Object = new JSONObject(extras.getString("income_name"));
				
				FortuneObject = new Fortune();
				FortuneObject.setPhone(Object.optString("phone_number"));
				FortuneObject.setName(Object.optString("name"));
				FortuneObject.setSurName(Object.optString("surname"));
				FortuneObject.setUserName(Object.optString("username"));
				FortuneObject.setSex(Object.optString("sex"));
				FortuneObject.setBirthTime(Object.optString("birthtime"));
				FortuneObject.setBirthDate(Object.optString("birthdate"));
				FortuneObject.setEmail(Object.optString("email"));
				FortuneObject.setUser_Type(Object.optString("user_type"));
				FortuneObject.setlogin_id(Object.optString("login_id"));
				FortuneObject.setlogin_time(Object.optString("login_time"));
				FortuneObject.setim_account(Object.optString("im_account"));
				FortuneObject.setim_password(Object.optString("im_password"));
				FortuneObject.setvoip_account(Object.optString("voip_account"));
				FortuneObject.setvoip_password(Object.optString("voip_password"));
				FortuneObject.setvoip_extension(Object.optString("voip_extension"));
				FortuneObject.setprofile_pic(Object.optString("profile_pic"));	
				FortuneObject.setdescription(Object.optString("description"));
				FortuneObject.setuser_subject(Object.optString("user_subject"));
				FortuneObject.setOnlineStatus(Object.optString("online_status"));
				FortuneObject.setUserId(Object.optString("user_id"));
				FortuneObject.setAgentTime_Sun(Object.optString("agent_time_sun"));
				FortuneObject.setAgentTime_Mon(Object.optString("agent_time_mon"));
				FortuneObject.setAgentTime_Tue(Object.optString("agent_time_tue"));
				FortuneObject.setAgentTime_Wed(Object.optString("agent_time_wed"));
				FortuneObject.setAgentTime_Thu(Object.optString("agent_time_thu"));
				FortuneObject.setAgentTime_Fri(Object.optString("agent_time_fri"));
				FortuneObject.setAgentTime_Sat(Object.optString("agent_time_sat"));
				FortuneObject.setTimeStamp(Object.optString("timestamp"));
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		ImageView banner_top = (ImageView) findViewById(R.id.banner_top);
		ImageView banner_bottom = (ImageView) findViewById(R.id.banner_bottom);
		
		// The stored configall JSON lists banners under content.banners.banner, each with a
		// banner_position and a banner_picture. Position 1 fills the top banner and position 2 the
		// bottom one, each loaded from image_path plus "/" plus the picture name. A later banner
		// with the same position overwrites an earlier one.
		HashMap<String, String> mdata = LoadC.getConFigData();
		HashMap<String, String> all_banner = new HashMap<String, String>();
		JSONObject json_data;
		
		try {
			
			json_data = new JSONObject(mdata.get("configall"));
			if(json_data.has("content")){
				JSONObject content_json_data  = json_data.optJSONObject("content");
				if(content_json_data.has("banners")){
					JSONObject banner_object = content_json_data.optJSONObject("banners");
					JSONArray banner_json = banner_object.optJSONArray("banner");
					String main_path = banner_object.optString("image_path");
					for(int xx=0;xx<banner_json.length();xx++){
						all_banner.put(banner_json.optJSONObject(xx).optString("banner_position"), banner_json.optJSONObject(xx).optString("banner_picture"));
					}
					if(all_banner.get("1") != null){
						imageLoader.DisplayImage(main_path+"/"+all_banner.get("1"), banner_top);
					}
					
					if(all_banner.get("2") != null){
						imageLoader.DisplayImage(main_path+"/"+all_banner.get("2"), banner_bottom);
					}
				}
				
				
			}
		
		} catch (JSONException e1) {
			e1.printStackTrace();
			
		}
		
		// The chat client is told about this screen and handed the voip account and password from
		// the call_ extra before any button can be used.
		Config.msmack.CreateLiveCall(this);
		Config.msmack.SIPClient(Mypackage.optString("voip_account"), Mypackage.optString("voip_password"), false);
		
		bg_lock_user_call = (LinearLayout) findViewById(R.id.bg_lock_user_call);
		bg_lock_user_call.setOnLongClickListener(this);
		
		
		calling= (LinearLayout) findViewById(R.id.livecall_user_usercalling);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		calling.setLayoutParams(lp);
		
		btn_call = (LinearLayout)findViewById(R.id.fortune_calling_btn_cancel_call);
		calling_pic = (ImageView) findViewById(R.id.fortune_calling_pic);
		fortune_calling_name = (FontAppTextView) findViewById(R.id.fortune_calling_name);
		fortune_calling_name.setText(FortuneObject.getUserName());
		
		
		// The calling panel picture comes from the app server's account/userImage path, keyed by
		// the callee's phone.
		imageLoader.DisplayImage(LoadC.getSERVER().get("app")+"/account/userImage/"+FortuneObject.getPhone(), calling_pic);
		
		
	      
		// The call button swaps its background while pressed and acts only on ACTION_UP. Actions
		// other than down, up and cancel return false and are not consumed.
		btn_call.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.fortune_call_bottom2);
	
				break;
					
				
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.fortune_call_bottom);
	
					try{
						// Dialing starts only when the XMPP connection is authenticated and a
						// roster entry in the Fortune group has a user part equal to the callee's
						// im_account. If that entry's presence is available with no mode set,
						// RequestinitCall runs. Any other presence shows calling_error, and with
						// no matching entry nothing happens. Exceptions here are printed and
						// swallowed.
						if(Config.msmack.GetConnection().isAuthenticated()){
							
							
							Roster roster = Config.msmack.GetConnection().getRoster();
							Collection<RosterEntry> entries = roster.getEntries();
							for (RosterEntry entry : entries){
								Collection<RosterGroup> groups = entry.getGroups();
								for(RosterGroup group : groups){
									if(group.getName().toString().equals("Fortune")){
										if (StringUtils.parseName(entry.getUser()).equals(FortuneObject.getim_account())){
											
											Presence presence = roster.getPresence(entry.getUser());
										
											if(presence.isAvailable()){
												
												if(presence.getMode() == null){
														new RequestinitCall().execute();
												}else{
													Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_error), Toast.LENGTH_LONG).show();
												}
												
												
											}else{
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_error), Toast.LENGTH_LONG).show();
											}
											
										}
									}
								}
							}
							
						}
					}catch(Exception x){
						x.printStackTrace();
					}
									
	
				break;
					
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.fortune_call_bottom);
				break;
				
				default:
					return false;
				}
				return true;
			}
		});
		
		
		/**
		 * called
		 */
		called= (LinearLayout) findViewById(R.id.livecall_user_called);
		called_piccall = (CircleImageView)findViewById(R.id.called_piccall);
		called_namecall = (FontAppTextView)findViewById(R.id.called_namecall);
		called_time_used = (FontAppTextView)findViewById(R.id.called_time_used);
		called_time_remaining = (FontAppTextView)findViewById(R.id.called_time_remaining);
		called_btn_endcall = (LinearLayout) findViewById(R.id.called_btn_endcall);
		called_btn_microphone = (ImageView) findViewById(R.id.called_btn_microphone);
		called_btn_speaker = (ImageView) findViewById(R.id.called_btn_speaker);
	
		// The callee's picture is fetched in the background, so opening the screen does not wait
		// on the network.
		String imageurl = "http://"+SmackClient.SIP_DOMAIN+":70/monoadmin/index.php/account/userImage/"+FortuneObject.getPhone();
		new ImageDownloaderTask(called_piccall, this).execute(imageurl);
		
		
		
		
		called_namecall.setText(FortuneObject.getUserName());
		String time_duration = Mypackage.optString("call_duration");
		
		 // call_duration must be a whole number of seconds within int range, or parseInt throws.
		 // The remaining time is split into minutes and leftover seconds: "125" gives 125 000 ms,
		 // which is 2 minutes and 125 - 120 = 5 seconds, shown as 02:05.
		 long sec = Integer.parseInt(time_duration);
		    long result =  TimeUnit.SECONDS.toMillis(sec);
		
		 String remain = String.format("%02d:%02d",
		    	    TimeUnit.MILLISECONDS.toMinutes(result),
		    	    TimeUnit.MILLISECONDS.toSeconds(result) - 
		    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(result))
		    		);
		    
		 	// Before the call runs, the used time is shown as 00:00.
		 	long T = 0;
		 
		    String time = String.format("%02d:%02d",
		    	    TimeUnit.MILLISECONDS.toMinutes(T),
		    	    TimeUnit.MILLISECONDS.toSeconds(T) - 
		    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(T))
		    		);
		    called_time_used.setText(String.format(getResources().getString(R.string.called_time_used), time));
		    called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining), remain));
	
		 
		
		called_btn_endcall.setOnClickListener(this);
		called_btn_microphone.setOnClickListener(this);
		called_btn_speaker.setOnClickListener(this);
		
		// The screen opens on the calling panel; RequestinitCall swaps to the called panel once
		// the server gives a log id.
		called.setVisibility(View.GONE);
		calling.setVisibility(View.VISIBLE);
		
		
		// One minute after creation the turn-screen-on, keep-screen-on, show-when-locked and
		// dismiss-keyguard window flags are cleared, so the device can sleep and lock again during
		// a long call.
		Runnable releaseWakelock = new Runnable() {
			@Override public void run() {
				
				LiveCall.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				LiveCall.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				LiveCall.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				LiveCall.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				
			}};
			
		Handler handler = new Handler();
		handler.postDelayed(releaseWakelock, WAKELOCK_TIMEOUT);
		
		
		btn_fortune_calling_profile = (LinearLayout)findViewById(R.id.btn_fortune_calling_profile);
		// On release the profile button builds an intent with the callee's phone and both extras
		// as strings, sets RESULT_CANCELED with it and finishes, which leads to onDestroy's
		// teardown.
		btn_fortune_calling_profile.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.fortune_call_center2);
	
				break;
					
				
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.fortune_call_center);
					
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					returnIntent.putExtra("profile", FortuneObject.getPhone());
					returnIntent.putExtra("income_name", Object.toString());
					returnIntent.putExtra("call_", Mypackage.toString());
					finish();
					
				break;
					
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.fortune_call_center);
				break;
				
				default:
					return false;
				}
				return true;
			}
		});
		
		
		// Registration events are only logged; invite events go to handleSipEvent. onDestroy
		// unregisters this receiver.
		mSipBroadCast = new BroadcastReceiver() {
		     @Override public void onReceive(Context context, Intent intent)
		     {
		    	 
		    	 
		    	 String action = intent.getAction();
		 		if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
		 			NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
		 			
		 			
		 			if (args == null) {
		 				Config.LogD("SIPClient","Registration Event Invalid event args");
		 				return;
		 			}
		 			
		 			
		 			switch (args.getEventType()) {
			 			case REGISTRATION_NOK:
		 					Config.LogD("SIPClient","Failed to register :(");
		 				break;
		 				case UNREGISTRATION_OK:
		 					Config.LogD("SIPClient","You are now unregistered :)");
		 			
		 				break;
		 				case REGISTRATION_OK:
		 					Config.LogD("SIPClient","You are now registered :)");
		 			
		 				break;
		 				case REGISTRATION_INPROGRESS:
		 					Config.LogD("SIPClient","Trying to register...");
		 				break;
		 				case UNREGISTRATION_INPROGRESS:
		 					Config.LogD("SIPClient","Trying to unregister...");
		 				break;
		 				case UNREGISTRATION_NOK:
		 					Config.LogD("SIPClient","Failed to unregister :(");
		 			
		 				break;
		 			}
		 		} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
		 			handleSipEvent(intent);
		 			
		 		}
		    	 
		    	 
		     }
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		registerReceiver(mSipBroadCast,intentFilter);
		
		
		
		
       
        
		
		
		
	}
	

	@Override
	public void onClick(View v) {
		ALLOnClick(v);
	}

	/**
	 * The three in-call buttons share this handler, and any click on them also restarts the
	 * 10-second overlay timer while the overlay is hidden.
	 */
	private void ALLOnClick(View v) {
		if(v.equals(called_btn_endcall)){
			// Give_Rate is set before the request, so a confirmed hang-up after acceptance ends
			// with RESULT_OK.
			Give_Rate = true;
			new RequestHangUP().execute();
			
		}else if(v.equals(called_btn_microphone)){
			// Mute changes only when a session exists, so a press before dialing leaves the icon
			// and state unchanged.
			if(mAVSession != null){
				if(!State_called_btn_microphone){
					called_btn_microphone.setImageResource(R.drawable.called_btn_microphone_off);
					State_called_btn_microphone = true;
					
				}else{
					called_btn_microphone.setImageResource(R.drawable.called_btn_microphone_on);
					State_called_btn_microphone = false;
					
				}
				mAVSession.setMicrophoneMute(State_called_btn_microphone);
				
			}
		}else if(v.equals(called_btn_speaker)){
			// The speaker state flips even without a session; MyCountDownTimer applies it later.
			if(State_called_btn_speaker){
				called_btn_speaker.setImageResource(R.drawable.called_btn_speaker_off);
				State_called_btn_speaker = false;
				
			}else{
				called_btn_speaker.setImageResource(R.drawable.called_btn_speaker_on);
				State_called_btn_speaker = true;
				
			}
			if(mAVSession != null){
				mAVSession.setSpeakerphoneOn(State_called_btn_speaker);
			}
		}
		// While the overlay is hidden, a fresh 10 s timer with 1 s ticks replaces any running one
		// and shows the overlay when it ends.
		if(bg_lock_user_call.getVisibility() == View.GONE){
			 if(Count_BG_LOCK != null)
				 Count_BG_LOCK.cancel();
			 	Count_BG_LOCK = new CountDownTimer(10000, 1000) {

   			     public void onTick(long millisUntilFinished) {
   			    	Config.LogD("count", "millisUntilFinished:"+millisUntilFinished);
   			     }
   			     public void onFinish() {
   			    	Config.LogD("count", "Set Visible");
   			    	 bg_lock_user_call.setVisibility(View.VISIBLE);
   			     }
   			}.start();
	     }
	}
	

	
	/**
	 * This runs directly from handleSipEvent and the request tasks as well as from the framework,
	 * so it may run more than once; the session, timer and receiver steps are guarded for that.
	 * The result is RESULT_OK only when the call was accepted and then ended by hang-up or time-up.
	 */
	@Override
	public void onDestroy(){
		
		//-- Hang Up Call
		if(mAVSession != null)
		{
			// The session is hung up, detached from this context and released before the field is
			// cleared, so a second run skips this block.
			mAVSession.hangUpCall();
			mAVSession.setContext(null);
			mAVSession.decRef();
			mAVSession = null;
		}
		
		// Chat status and stored call status go back to online, undoing the busy status set when
		// dialing.
		Config.msmack.ChatSetStatus("online");
		mysession.SetCall_Status("online");
		mEngine.getSoundService().stopRingBackTone();
		bg_lock_user_call.setVisibility(View.GONE);
		Config.msmack.ClearLiveCall();
		if(timecalled != null){
			timecalled.cancel();
		}
		if(Count_BG_LOCK != null){
			 Count_BG_LOCK.cancel();
		}
		// The SIP stack is stopped before the engine, and only while the engine is running.
		if (mEngine.isStarted())
		{
			mSipService.stopStack();
			mEngine.stop();
		}
		
		// The receiver field is nulled after unregistering, so a repeated run does not unregister
		// it again, which would throw IllegalArgumentException.
		if(mSipBroadCast != null)
		{
			unregisterReceiver(mSipBroadCast);
			mSipBroadCast = null;
		}
		
		
		
		
		if(State_Accept&&Give_Rate){
			
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
			
		}else{
			
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
		
		
		super.onDestroy();
	}
	

	
	
	/**
	 * Starts the countdown over the full call_duration with one tick per second, in place of any
	 * countdown already running. For example, "300" runs 300 000 ms from 05:00 down to 00:00.
	 */
	public void Called(){
		long result;
		String time_duration = Mypackage.optString("call_duration");
		long sec = Integer.parseInt(time_duration);
		result =  TimeUnit.SECONDS.toMillis(sec);
		 Config.LogD("timecallfull", "s:"+result);
		if(timecalled != null)
			timecalled.cancel();
		// MyCountDownTimer's constructor reads mAVSession, so a session must exist here; the usual
		// path reaches this from the INCALL case of handleSipEvent, which returns early when there
		// is no session.
		timecalled = new MyCountDownTimer(result, 1000).start();
	}
	
	
	
	private boolean doubleBackToExitPressedOnce;
	@Override 
	public void onBackPressed() {
	    // On a second back press within 5 s, if a log id is stored, the server is asked to hang
	    // up, and the screen closes once it confirms, as with the end-call button. Without a log
	    // id the screen closes at once.
	    if (doubleBackToExitPressedOnce) {
	    	if(!log_id.GetLogID().equals("")){
	    		Give_Rate = true;
				new RequestHangUP().execute();
				return;
	    	}
	        super.onBackPressed();
	        return;
	    }

	    // A first press only arms the flag and shows the b_back toast, and the flag is cleared
	    // again after 5 s.
	    this.doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, getResources().getString(R.string.b_back), Toast.LENGTH_SHORT).show();

	    new Handler().postDelayed(new Runnable() {

	        @Override
	        public void run() {
	        	doubleBackToExitPressedOnce=false;   
	        }
	    }, 5000);
	}
	
	
	/**
	 * Called from handleSipEvent when the remote side answers, to report acceptance to the server.
	 */
	public void startAccept() {
		new RequestAcceptCall().execute();
	}
	
    /**
     * Used when an invite event has no payload or no live session; the disconnect request closes
     * the screen whatever the server answers.
     */
    public void onError(){
    	new RequestDisconnected().execute();
    }
	
	
	
    
    /*
	 * onResume
	 */
	@Override
    protected void onResume() {
        super.onResume();

        // The engine is started here if needed; the start result is not checked, so the next block
        // tests isStarted again.
        if(!mEngine.isStarted()){
       		if(mEngine.start())
   			{
   				
   			}
       	}
        
        // Instart SIP
       	if(mEngine.isStarted())
   		{
   			
   			// When the client is not yet registered, the SIP identity comes from SmackClient's
   			// stored user, password and domain, and the domain also serves as proxy host and
   			// realm. Settings for 3G use, outgoing-call interception, autostart, echo cancellation
   			// and the GSM codec are written, the GSM codec is also set on the stack directly, and
   			// everything is committed before register is called. Registration results arrive as
   			// broadcasts to mSipBroadCast.
   			if(!mSipService.isRegistered())
   			{
   				mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, SmackClient.SIPuser);
   				mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", SmackClient.SIPuser, SmackClient.SIP_DOMAIN));
   				mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, SmackClient.SIPpass);
   				
   				
   				mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, SmackClient.SIP_DOMAIN);
   				mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, SmackClient.SIP_SERVER_PORT);
   				mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, SmackClient.SIP_DOMAIN);
   				mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
   				
   				mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
   				
   				mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_INTERCEPT_OUTGOING_CALLS, true);
   				mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
   				mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
   				mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, tdav_codec_id_t.tdav_codec_id_gsm.swigValue());
   				
   				
   				SipStack.setCodecs_2(tdav_codec_id_t.tdav_codec_id_gsm.swigValue());
   				
   				mConfigurationService.commit(); // Commit changes
   				
   				mSipService.register(LiveCall.this);
   				
   				
   			}
   		}
        
       	
       
		
    }
	
	@Override
    protected void onPause() {
		
        super.onPause();
       
        
    }

	@Override
	public boolean onLongClick(View v) {
		// A long press on the overlay hides it and starts the 10 s timer that shows it again; the
		// check below always passes because the overlay was just hidden. Returning false leaves
		// the long press unconsumed.
		bg_lock_user_call.setVisibility(View.GONE);
			if(bg_lock_user_call.getVisibility() == View.GONE){
					 if(Count_BG_LOCK != null)
						 Count_BG_LOCK.cancel();
					 	Count_BG_LOCK = new CountDownTimer(10000, 1000) {

			   			     public void onTick(long millisUntilFinished) {
			   			    	Config.LogD("count", "millisUntilFinished:"+millisUntilFinished);
			   			     }
			   			     public void onFinish() {
			   			    	Config.LogD("count", "Set Visible");
			   			    	 bg_lock_user_call.setVisibility(View.VISIBLE);
			   			     }
			   			}.start();
				     }
			
			return false;
	}
	
	
	/**
	 * Counts down the paid call time, updating the used and remaining labels each second and
	 * asking the server to end the call when the time runs out.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		/**
		 * The full duration in ms, from which the used time is derived on each tick.
		 */
		private long result;
		public MyCountDownTimer(long startTime, long interval) {
		    super(startTime, interval);
		    result = startTime; 
		    // The constructor stops the ring tone and pushes the stored speaker and mute states to
		    // the session, so it needs a non-null mAVSession.
		    mEngine.getSoundService().stopRingTone();
		    mAVSession.setSpeakerphoneOn(State_called_btn_speaker);
			mAVSession.setMicrophoneMute(State_called_btn_microphone);
		    
		   
		}

		@Override
		public void onFinish() {
		    // At the end, remaining shows 00:00 and used shows the full duration, for example
		    // 05:00 for 300 000 ms.
		    long second = 0;
		    
		    String remain = String.format("%02d:%02d",
		    	    TimeUnit.MILLISECONDS.toMinutes(second),
		    	    TimeUnit.MILLISECONDS.toSeconds(second) - 
		    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(second))
		    		);
		    
		    String used = String.format("%02d:%02d",
		    	    TimeUnit.MILLISECONDS.toMinutes(result),
		    	    TimeUnit.MILLISECONDS.toSeconds(result) - 
		    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(result))
		    		);
		    called_time_used.setText(String.format(getResources().getString(R.string.called_time_used), used));
		    called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining), remain));
		    
			// The overlay is hidden before RequestTimeUP runs; a successful reply sets Give_Rate
			// and closes the screen.
			bg_lock_user_call.setVisibility(View.GONE);
			Config.LogD("LivaCall", " RequestTimeUP()");
			new RequestTimeUP().execute();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long mremain = millisUntilFinished;
			// Used time is the full duration minus the time left.
			long t_used = result-mremain;
			 
			String remain = String.format("%02d:%02d",
				    TimeUnit.MILLISECONDS.toMinutes(mremain),
				    TimeUnit.MILLISECONDS.toSeconds(mremain) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mremain))
					);
					
			// Example: with 300 000 ms in all and 240 500 ms left, 59 500 ms are used, which gives
			// 0 minutes and 59 seconds; adding one makes 60, so used shows 01:00 while remaining
			// shows 04:00.
			int used_M = (int) TimeUnit.MILLISECONDS.toMinutes(t_used);
			int used_s = (int) (TimeUnit.MILLISECONDS.toSeconds(t_used) - 
						 TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(t_used)));
			
			// the shown seconds run one ahead, so carry into the minute at 60
			if(used_s+1==60){
				used_M++;
			}
			String used = String.format("%02d:%02d",
						used_M,	(used_s+1==60)? 0 : used_s+1
				);
			called_time_used.setText(String.format(getResources().getString(R.string.called_time_used), used));
	        called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining), remain));
		}

	}

	/**
     * Handle SIP invite events and react to the call state of the current session.
     * @param intent The broadcast carrying the invite event
     */
	
	
	private void handleSipEvent(Intent intent){
		// Only invite events are handled. A missing payload, no session or an inactive session
		// each counts as an error and starts RequestDisconnected, which closes the screen.
		String action = intent.getAction();
		if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
   			NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
   			
   			if (args == null) {
   				Config.LogE(TAG,"Invalid event args");
   				onError();
   				return;
			}
			if (mAVSession == null) {
				Config.LogE(TAG,"Invalid session object");
				onError();
				return;
			}
			if (!mAVSession.isActive()) {
				Config.LogE(TAG,"Fortune Offline");
				onError();
				return;
			}
			Config.LogE(TAG,"Caller state:"+mAVSession.getState());
			
			// The case is chosen from the session's current state, not from the event payload, and
			// most states are only logged.
			NgnInviteSession.InviteState state = mAVSession.getState();
			switch (state){
				case INCOMING:
					Config.LogD(TAG,"INCOMING");
				break;
				case INPROGRESS:
					Config.LogD(TAG,"INPROGRESS");
				break;
				case REMOTE_RINGING:
					Config.LogD(TAG,"REMOTE_RINGING");
					
					
				break;
				case EARLY_MEDIA:
					Config.LogD(TAG,"EARLY_MEDIA");
				break;
				case INCALL:
					Config.LogD(TAG,"INCALL");
				
						// The first INCALL seen while State_Accept is false stops the ringback
						// tone and reports acceptance; State_Accept turns true only when that
						// request succeeds.
						if(!State_Accept){
							mEngine.getSoundService().stopRingBackTone();
							startAccept();
						}
					
				break;
				case TERMINATING:
					Config.LogD(TAG,"TERMINATING");
				break;
				case TERMINATED:
					Config.LogD(TAG,"TERMINATED");
					// A terminated session tears the screen down directly through onDestroy.
					onDestroy();
				break;
				default:
				break;
			}
				   			
   			
   		}
		
	}
	
	
	boolean makeVoiceCall(String phoneNumber){
		
		boolean success = false;
		Config.LogD(TAG,"sip  '" + phoneNumber + "'");
		
		// The number becomes sip:<number>@<SIP domain> and is normalized; if normalization fails,
		// no session is made and false is returned.
		String sipUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", phoneNumber, SmackClient.SIP_DOMAIN));
		if (sipUri == null) {
			Config.LogD(TAG,"failed to normalize sip uri '" + phoneNumber + "'");
		}
		else{
			// Creates an outgoing session and have it to wait for the remote party
			mAVSession = NgnAVSession.createOutgoingSession(NgnEngine.getInstance().getSipService().getSipStack(),NgnMediaType.Audio);
			// make the call
			success = mAVSession.makeCall(sipUri);
		}
		return success;
		
	}
	
	
	/**
	 * Tells the server that the call was disconnected, using the stored log id. Every outcome,
	 * including a bad service description or a network failure, ends in onDestroy.
	 */
	public class RequestDisconnected extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog pDialog;
		private HashMap<String, String> fixedweb,Disconnected = new HashMap<String, String>(),Values = new HashMap<String, String>();
	    private JSONArray params;
	    
		@Override
		protected void onPreExecute() {
		      pDialog = new ProgressDialog(LiveCall.this);
		      pDialog.setMessage(getResources().getString(R.string.pleasewait));
		      pDialog.setIndeterminate(true);
		      pDialog.setCancelable(false);
		      pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... mparams) {
			
			fixedweb = LoadC.getSERVICES("call","disconnected");
			try {
				// The service description's params JSON holds a user_param array that names the
				// request fields in order: here the first gets the session ssoid and the second
				// the log id. A parse error nulls the result, so onPostExecute shows cn_error.
				params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
				Values.put(params.optString(0), mysession.getUserData().get("ssoid"));	
				Values.put(params.optString(1), log_id.GetLogID());	
			} catch (JSONException e) {
				e.printStackTrace();
				Config.LogD("Caller", "onDisconnect fromcallee HangUp()");
				Disconnected = null;
				return null;
			}
			
			// FeedJson returns a map with Status_Http and Content_Http, which onPostExecute reads.
			Disconnected = GetJson.FeedJson(LoadC.getSERVER().get("app")+fixedweb.get("path"), Values, null, 1);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Results are handled only while the progress dialog is still showing. Success means
			// HTTP 200 and a result.code of "0"; any other code shows the server's message before
			// the screen closes.
			if (pDialog.isShowing()){
		        pDialog.dismiss();
		        if(Disconnected != null){
		        	if( Disconnected.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(Disconnected.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							if(result_json_data.optString("code").equals("0")){
							onDestroy();
							}else{
								alert.showAlertDialogNoButton(LiveCall.this, result_json_data.optString("message"));
								onDestroy();
							}
						}
						catch (JSONException e) {
							Config.LogD("Caller", "onDisconnect fromcallee HangUp()");
							onDestroy();
							e.printStackTrace();
						}
						
					}else{
						alert.showAlertDialogNoButton(LiveCall.this, Disconnected.get("Status_Http")+"\n"+Disconnected.get("Content_Http"));
						onDestroy();
					}
		        }else{
		        	alert.showAlertDialogNoButton(LiveCall.this, getResources().getString(R.string.cn_error));
		        	onDestroy();
		        }
		        
		    }
			
		}
    }
	
	
	/**
	 * Reports time-up for the stored log id. On success Give_Rate is set and the screen closes;
	 * otherwise an alert is shown and the screen stays open.
	 */
	public class RequestTimeUP extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog pDialog;
		private HashMap<String, String> fixedweb,TimeUP = new HashMap<String, String>(),Values = new HashMap<String, String>();
	    private JSONArray params;
	    
		@Override
		protected void onPreExecute() {
		      pDialog = new ProgressDialog(LiveCall.this);
		      pDialog.setMessage(getResources().getString(R.string.pleasewait));
		      pDialog.setIndeterminate(true);
		      pDialog.setCancelable(false);
		      pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... mparams) {
			
			fixedweb = LoadC.getSERVICES("call","timeup");
			try {
				params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
				Values.put(params.optString(0), mysession.getUserData().get("ssoid"));	
				Values.put(params.optString(1), log_id.GetLogID());	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			TimeUP = GetJson.FeedJson(LoadC.getSERVER().get("app")+fixedweb.get("path"), Values, null, 1);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (pDialog.isShowing()){
		        pDialog.dismiss();
		        if(TimeUP != null){
		        	if( TimeUP.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(TimeUP.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							if(result_json_data.optString("code").equals("0")){
								JSONObject content_data = json_data.optJSONObject("content");
								content_data.optString("call_duration");

								Config.LogD("Caller", "ontimeup HangUp()");
								Give_Rate = true;
								onDestroy();
								
							}else{
								alert.showAlertDialogNoButton(LiveCall.this, result_json_data.optString("message"));
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						alert.showAlertDialogNoButton(LiveCall.this, TimeUP.get("Status_Http")+"\n"+TimeUP.get("Content_Http"));
					}
		        }else{
		        	alert.showAlertDialogNoButton(LiveCall.this, getResources().getString(R.string.cn_error));
		        }
		        
		    }
			
		}
    }
	
	
	 /**
	  * Reports the hang-up for the stored log id. On success the screen closes; on a server, HTTP
	  * or parse error an alert is shown and the screen stays open with the session still up.
	  */
	 public class RequestHangUP extends AsyncTask<Void, Void, Void> {
	    	private ProgressDialog pDialog;
			private HashMap<String, String> fixedweb,HangUP = new HashMap<String, String>(),Values = new HashMap<String, String>();
		    private JSONArray params;
		    
			@Override
			protected void onPreExecute() {
			      pDialog = new ProgressDialog(LiveCall.this);
			      pDialog.setMessage(getResources().getString(R.string.pleasewait));
			      pDialog.setIndeterminate(true);
			      pDialog.setCancelable(false);
			      pDialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... mparams) {
				
				fixedweb = LoadC.getSERVICES("call","hangup");
				try {
					params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
					Values.put(params.optString(0), mysession.getUserData().get("ssoid"));	
					Values.put(params.optString(1), log_id.GetLogID());	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				HangUP = GetJson.FeedJson(LoadC.getSERVER().get("app")+fixedweb.get("path"), Values, null, 1);
				
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				if (pDialog.isShowing()){
			        pDialog.dismiss();
			        if(HangUP != null){
			        	if( HangUP.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
							try {
								JSONObject json_data = new JSONObject(HangUP.get("Content_Http"));
								JSONObject result_json_data = new JSONObject(json_data.optString("result"));
								if(result_json_data.optString("code").equals("0")){
									JSONObject content_data = json_data.optJSONObject("content");
									content_data.optString("call_duration");

									Config.LogD("Caller", "onHanguprequest HangUp()");
									onDestroy();
									
								}else{
									alert.showAlertDialogNoButton(LiveCall.this, result_json_data.optString("message"));
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							
						}else{
							alert.showAlertDialogNoButton(LiveCall.this, HangUP.get("Status_Http")+"\n"+HangUP.get("Content_Http"));
						}
			        }else{
			        	alert.showAlertDialogNoButton(LiveCall.this, getResources().getString(R.string.cn_error));
			        }
			        
			    }
				
			}
	    }
	    

    /**
     * Reports that the callee answered. On success the log id from the reply replaces the stored
     * one, the countdown starts and State_Accept is set. On failure only an alert is shown, and
     * the call goes on without a countdown.
     */
    public class RequestAcceptCall extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog pDialog;
		private HashMap<String, String> fixedweb,AcceptCall = new HashMap<String, String>(),Values = new HashMap<String, String>();
	    private JSONArray params;
	    
		@Override
		protected void onPreExecute() {
		      pDialog = new ProgressDialog(LiveCall.this);
		      pDialog.setMessage(getResources().getString(R.string.pleasewait));
		      pDialog.setIndeterminate(true);
		      pDialog.setCancelable(false);
		      pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... param) {
			
			fixedweb = LoadC.getSERVICES("call", "accept");
			try {
				params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
				Values.put(params.optString(0), mysession.getUserData().get("ssoid"));	
				Values.put(params.optString(1), log_id.GetLogID());	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			AcceptCall = GetJson.FeedJson(LoadC.getSERVER().get("app")+fixedweb.get("path"), Values, null, 1);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (pDialog.isShowing()){
		        pDialog.dismiss();
		        if(AcceptCall != null){
		        	if( AcceptCall.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(AcceptCall.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							if(result_json_data.optString("code").equals("0")){
								JSONObject content_data = json_data.optJSONObject("content");
								
								
								log_id.createLogID(content_data.optString("log_id"));
								
								runOnUiThread(new Runnable() {            
								    @Override
								    public void run() {
								    	Called();
								    }
								});
								
								State_Accept = true;
								
							}else{
								alert.showAlertDialogNoButton(LiveCall.this, result_json_data.optString("message"));
								
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						alert.showAlertDialogNoButton(LiveCall.this, AcceptCall.get("Status_Http")+"\n"+AcceptCall.get("Content_Http"));
					}
		        }else{
		        	alert.showAlertDialogNoButton(LiveCall.this, getResources().getString(R.string.cn_error));
		        }
		        
		    }
			
		}
    }
    
    
    /**
     * Asks the server to open a call with the session ssoid, the callee's phone and the package
     * code_name, then dials on success.
     */
    public class RequestinitCall extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog pDialog;
		private HashMap<String, String> fixedweb,initCall = new HashMap<String, String>(),Values = new HashMap<String, String>();
	    private JSONArray params;
	    
		@Override
		protected void onPreExecute() {
		      pDialog = new ProgressDialog(LiveCall.this);
		      pDialog.setMessage(getResources().getString(R.string.pleasewait));
		      pDialog.setIndeterminate(true);
		      pDialog.setCancelable(false);
		      pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... mparams) {
			
			fixedweb = LoadC.getSERVICES("call","init");
			try {
				params = (new JSONObject(fixedweb.get("params"))).getJSONArray("user_param");
				Values.put(params.optString(0), mysession.getUserData().get("ssoid"));	
				Values.put(params.optString(1), FortuneObject.getPhone());	
				Values.put(params.optString(2), Mypackage.optString("code_name"));	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			initCall = GetJson.FeedJson(LoadC.getSERVER().get("app")+fixedweb.get("path"), Values, null, 1);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (pDialog.isShowing()){
		        pDialog.dismiss();
		        if(initCall != null){
		        	if( initCall.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
						try {
							JSONObject json_data = new JSONObject(initCall.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							if(result_json_data.optString("code").equals("0")){
								JSONObject content_data = json_data.optJSONObject("content");
								// The log id is stored first, so hang-up and back-press requests
								// can send it, and the view switches to the called panel before
								// dialing.
								log_id.createLogID(content_data.optString("log_id"));	
								called.setVisibility(View.VISIBLE);
								calling.setVisibility(View.GONE);
								// The dialed number is call_prefix followed by the callee's voip
								// extension; for example, prefix "9" and extension "101" give
								// "9101". A successful dial notifies the chat side, sets status
								// busy and plays the ringback tone until INCALL or teardown stops
								// it. A failed dial sends a disconnect, which closes the screen.
								if(makeVoiceCall(Mypackage.optString("call_prefix")+FortuneObject.getvoip_extension())){
									Config.msmack.initiateCall(Mypackage.optString("call_prefix")+FortuneObject.getvoip_extension(),FortuneObject.getPhone());
									Config.msmack.ChatSetStatus("busy");
									
									mEngine.getSoundService().startRingBackTone();
								}else{
									new RequestDisconnected().execute();
								} 
								// The overlay timer also starts here, so the overlay returns 10 s
								// after dialing unless a button click resets it.
								if(bg_lock_user_call.getVisibility() == View.GONE){
									if(Count_BG_LOCK != null)
										Count_BG_LOCK.cancel();
									Count_BG_LOCK = new CountDownTimer(10000, 1000) {

										public void onTick(long millisUntilFinished) {
											Config.LogD("count", "millisUntilFinished:"+millisUntilFinished);
										}
										public void onFinish() {
											Config.LogD("count", "Set Visible");
											bg_lock_user_call.setVisibility(View.VISIBLE);
										}
									}.start();
								}
							
								
							}else{
								alert.showAlertDialogNoButton(LiveCall.this, result_json_data.optString("message"));
							}
							
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						alert.showAlertDialogNoButton(LiveCall.this, initCall.get("Status_Http")+"\n"+initCall.get("Content_Http"));
					}
		        }else{
		        	alert.showAlertDialogNoButton(LiveCall.this, getResources().getString(R.string.cn_error));
		        }
		        
		    }
			
		}
    }
	
		
	
	
	
}
