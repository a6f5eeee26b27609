/*
 * An Android screen for an incoming voice call. It wakes and unlocks the display, looks up the
 * caller's profile on the app server by the SIP session's remote display name, and shows a ringing
 * panel. Accepting first asks the server to accept and stores the returned log id, and only then
 * answers the SIP session and switches to an in-call panel that counts down the allowed duration.
 * Cancelling, a successful hang-up, a disconnect report or the end of the countdown all run
 * OnEndMyCall, which finishes the screen so onDestroy releases the session. The microphone and
 * speaker flags, both timers and the shared progress dialog are state that the click handlers, the
 * tasks and the timer all read.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.mellato.app.widget.FontAppTextView;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener instance serves every button through onClick and the lock overlay through
 * onLongClick, which tell the views apart by comparing against the stored fields.
 */
public class LiveCallFortune extends Activity implements OnClickListener,OnLongClickListener{
String TAG = "LiveCallFortune";
private LoadConfig LoadC;
/**
 * Holds the call log id from the accept reply; the hang-up and disconnect requests send it back to
 * the server.
 */
private SIP_LogID_Keep log_id;
/**
 * Supplies the user's "ssoid" for every request, and gets its call status reset to "online" in
 * onDestroy.
 */
private MySession mysession;

/**
 * A lock overlay. A long press hides it, and a 10-second timer shows it again.
 */
private LinearLayout bg_lock_user_call;

/**
 * The ringing panel and its accept and decline buttons, shown until the server accepts the call.
 */
private LinearLayout calling,btn_ok,btn_cancel;
private ImageView calling_pic;
private FontAppTextView user_calling_name;	

/**
 * The in-call panel with the end, mute and speaker controls, shown once MyCountDownTimer is built.
 */
private LinearLayout called,called_btn_endcall;
private ImageView called_piccall,called_btn_microphone,called_btn_speaker;
private FontAppTextView called_namecall,called_time_remaining,called_time_used;
/**
 * Shared by GetInfoBySIP and RequestHangUP. onDestroy dismisses it and sets it to null, so those
 * tasks drop replies that arrive afterwards.
 */
private ProgressDialog pDialog;
AlertDialogManager alert = new AlertDialogManager();
/**
 * A true microphone flag means muted, and a true speaker flag means speaker on.
 */
boolean State_Accept = false,State_called_btn_microphone = false,State_called_btn_speaker = false;
/**
 * timecalled counts down the allowed call time, and Count_BG_LOCK brings back the lock overlay.
 * onDestroy cancels both.
 */
private CountDownTimer timecalled,Count_BG_LOCK;

private DisplayMetrics metrics;
/**
 * The incoming SIP session taken from msmack. It is hung up and released in onDestroy.
 */
private NgnAVSession MavSession;
private String CallUser = null;
/**
 * After 60,000 ms the wake and unlock window flags are cleared.
 */
private static final int WAKELOCK_TIMEOUT = 60 * 1000;
private boolean doubleBackToExitPressedOnce;
@SuppressWarnings("deprecation")
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.livecall_fortune);
// These flags let the ringing screen turn the display on, appear over the lock screen and dismiss
// the keyguard.
getWindow().addFlags(
		    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
		    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
		    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
// From API 10 up, this allows all operations on the main thread with no StrictMode penalty.
if (Build.VERSION.SDK_INT > 9) {
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
}
LoadC = new LoadConfig(this);
log_id = new SIP_LogID_Keep(this);
mysession = new MySession(this);
metrics = new DisplayMetrics();
getWindowManager().getDefaultDisplay().getMetrics(metrics);
// The ringing panel is 80% of the screen width, so 1080 px gives 864 px.
int CWidth = (int) (metrics.widthPixels * 0.80);

// Registers this screen with msmack. ClearLiveCallFortune in onDestroy undoes it.
Config.msmack.CreateLiveCallFortune(this);
bg_lock_user_call = (LinearLayout)findViewById(R.id.bg_lock_user_call);
bg_lock_user_call.setOnLongClickListener(this);
calling = (LinearLayout)findViewById(R.id.livecall_fortune_usercall);
LayoutParams lp = new LayoutParams(CWidth,LayoutParams.WRAP_CONTENT);
calling.setLayoutParams(lp);
btn_ok = (LinearLayout)findViewById(R.id.user_calling_btn_ok_call);
btn_cancel = (LinearLayout)findViewById(R.id.user_calling_btn_cancel_call);
calling_pic = (ImageView)findViewById(R.id.user_calling_pic);
user_calling_name = (FontAppTextView)findViewById(R.id.user_calling_name);
called = (LinearLayout)findViewById(R.id.livecall_fortune_called);
called_piccall = (ImageView)findViewById(R.id.called_piccall);
called_namecall = (FontAppTextView)findViewById(R.id.called_namecall);
called_time_used = (FontAppTextView)findViewById(R.id.called_time_used);
called_time_remaining = (FontAppTextView)findViewById(R.id.called_time_remaining);
called_btn_endcall = (LinearLayout)findViewById(R.id.called_btn_endcall);
called_btn_microphone = (ImageView)findViewById(R.id.called_btn_microphone);
called_btn_speaker = (ImageView)findViewById(R.id.called_btn_speaker);
		
		
btn_ok.setOnClickListener(this);
btn_cancel.setOnClickListener(this);
called_btn_endcall.setOnClickListener(this);
called_btn_microphone.setOnClickListener(this);
called_btn_speaker.setOnClickListener(this);	
// The incoming session must already exist here, because its remote display name is read at once as
// the SIP account to look up.
MavSession = Config.msmack.getCallinCome();
new GetInfoBySIP(MavSession.getRemotePartyDisplayName()).execute();

Runnable releaseWakelock = new Runnable() {
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		// Release the screen flags so the device can sleep again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
};
// The flags are cleared once, 60 s after creation. onResume adds them again whenever the screen
// comes back.
new Handler().postDelayed(releaseWakelock, WAKELOCK_TIMEOUT);
}
/**
 * Fills both panels with the same picture and name, so the in-call panel is ready before the
 * accept, and leaves only the ringing panel visible.
 */
private void SetUI(String pathimage,String name,String phone) {
// The picture is fetched from the SIP domain by appending the server-given file name to a fixed
// upload path.
new ImageDownloaderTask(calling_pic, this).execute("http://"+SmackClient.SIP_DOMAIN+":70/monoadmin/resource/img/upload/"+pathimage);
user_calling_name.setText(name);

called_namecall.setText(name);
called.setVisibility(View.GONE);
calling.setVisibility(View.VISIBLE);
new ImageDownloaderTask(called_piccall, this).execute("http://"+SmackClient.SIP_DOMAIN+":70/monoadmin/resource/img/upload/"+pathimage);

Config.msmack.getphone(phone);
}

@Override
public void onClick(View v) {
// The view is disabled only while this method runs. The tasks started here finish after it is
// clickable again.
v.setClickable(false);
if (v.equals(btn_ok)) {
	Config.msmack.stopRinging();
	if (MavSession!=null) {
		// The SIP call is not answered here. RequestAcceptCall must first get code "0" from the
		// server, and MyCountDownTimer then answers it.
		new RequestAcceptCall().execute();
	}else{
		OnEndMyCall();
	}
}else if(v.equals(btn_cancel)){
	Config.msmack.stopRinging();
	OnEndMyCall();
}else if(v.equals(called_btn_endcall)){
	// The screen only ends if the server replies with code "0". Otherwise the call goes on.
	new RequestHangUP().execute();
}else if(v.equals(called_btn_microphone)){
	if (MavSession!=null) {
		// Muting needs a live session, so with no session neither the icon nor the flag changes.
		if (!State_called_btn_microphone) {
			called_btn_microphone.setImageResource(R.drawable.called_btn_microphone_off);
			State_called_btn_microphone = true;
		}else{
			called_btn_microphone.setImageResource(R.drawable.called_btn_microphone_on);
			State_called_btn_microphone = false;
		}
		MavSession.setMicrophoneMute(State_called_btn_microphone);
	}
}else if(v.equals(called_btn_speaker)){
	// The speaker flag flips even without a session. MyCountDownTimer applies the stored value
	// when it answers the call.
	if (State_called_btn_speaker) {
		called_btn_speaker.setImageResource(R.drawable.called_btn_speaker_off);
		State_called_btn_speaker = false;
	}else{
		called_btn_speaker.setImageResource(R.drawable.called_btn_speaker_on);
		State_called_btn_speaker = true;
	}
	if (MavSession!=null) {
		MavSession.setSpeakerphoneOn(State_called_btn_speaker);
	}
}
v.setClickable(true);
// While the overlay is hidden, any click restarts its 10-second count. The old timer is cancelled
// first so only one can reshow it.
if (bg_lock_user_call.getVisibility() == View.GONE) {
	if (Count_BG_LOCK!=null) {
		Count_BG_LOCK.cancel();
	}
	Count_BG_LOCK = new CountDownTimer(10000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			Config.LogD("count", "millisUntilFinished:"+millisUntilFinished);
		}

		@Override
		public void onFinish() {
			Config.LogD("count", "Set Visible");
			bg_lock_user_call.setVisibility(View.VISIBLE);
		}
	}.start();
}
}

/**
 * Puts this user back to "online" on the server, then finishes the screen, which onDestroy() tears
 * down, whatever the reply was; a failed or non-zero reply is only logged.
 */
public void OnEndMyCall(){
new AsyncTask<Void, Void, Void>(){
	private HashMap<String, String> fixedweb;
	private JSONArray params;
	private HashMap<String, String> SetStatus = new HashMap<String, String>();
	HashMap<String, String> Values = new HashMap<String, String>();
	@Override
	protected Void doInBackground(Void... mparams) {
		// The service URL, parameter names and request method all come from the loaded config, not
		// from constants here.
		fixedweb = LoadC.getSERVICES("account","setOnlineStatus");
		try {
			JSONObject param_data = new JSONObject(fixedweb.get("params"));
			params = param_data.getJSONArray("params");
			// The config's "params" array names the two fields. Index 0 gets the ssoid and index 1
			// gets "online".
			Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
			Values.put(params.optString(1), "online");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent even if the JSON step failed, with whatever Values holds by then.
		SetStatus = GetJson.FeedJson(fixedweb.get("web")+fixedweb.get("path"), Values , 
				null,Integer.parseInt(fixedweb.get("method")));
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		
		if (SetStatus!=null) {
			// The HTTP status comes back as a string, so it is compared with "200".
			if(SetStatus.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
				try {
					JSONObject json_data = new JSONObject(SetStatus.get("Content_Http"));
					JSONObject result_json_data = new JSONObject(json_data.optString("result"));
					if (!result_json_data.optString("code").equals("0")) {
						Config.LogD("SetStatus", "code:"+result_json_data.optString("code")
								+ "\n" + "message:"+result_json_data.optString("message"));
					}
				} catch (JSONException e) {
					Config.LogD("SetStatus", e.toString());
					e.printStackTrace();
				}
			}else{
				Config.LogD("SetStatus", SetStatus.get("Status_Http")+"\n"+SetStatus.get("Content_Http"));
			}
		}else{
			Config.LogD("SetStatus", getResources().getString(R.string.cn_error));
		}
		// The screen ends here even when the status update failed.
		finish();
	}
	
}.execute(null,null,null);
}
/**
 * Every path that ends the call goes through here: the ringing stops, the SIP session is hung up
 * and released, both statuses return to "online", this screen is unregistered from msmack, and
 * both timers are cancelled before finish().
 */
@Override
public void onDestroy() {
	Config.msmack.stopRinging();
	if(MavSession!=null){
		MavSession.hangUpCall();
		MavSession.setContext(null);
		MavSession.decRef();
	}
	// GetInfoBySIP reads this field in onPostExecute, so once it is null a late lookup reply is
	// ignored.
	if(pDialog!=null){
		pDialog.dismiss();
		pDialog = null;
	}
	Config.msmack.ChatSetStatus("online");
	mysession.SetCall_Status("online");
	Config.msmack.ClearLiveCallFortune();
	if (timecalled!=null) {
		timecalled.cancel();
	}
	if (Count_BG_LOCK!=null) {
		Count_BG_LOCK.cancel();
	}
	// The intent passed is the one that started this screen.
	stopService(getIntent());
	finish();
	super.onDestroy();
}
@SuppressWarnings("deprecation")
@Override
protected void onResume() {
super.onResume();
// These flags are restored on every resume, which undoes the delayed clearing if the screen comes
// back after 60 s.
getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
}

/**
 * Looks up the caller by SIP account behind a non-cancelable progress dialog. On code "0" it fills
 * the UI and starts msmack's call handling; on any other reply it shows an alert.
 */
public class GetInfoBySIP extends AsyncTask<Void, Void, Void>{
private HashMap<String, String> GetInfoBySIP = new HashMap<String, String>();
private String McallinCome = null;
	public GetInfoBySIP(String callinCome) {
	McallinCome = callinCome;
}
@Override
protected void onPreExecute() {
super.onPreExecute();
pDialog = new ProgressDialog(LiveCallFortune.this);
pDialog.setMessage(getResources().getString(R.string.pleasewait));
pDialog.setIndeterminate(true);
pDialog.setCancelable(false);
pDialog.show();
}
@Override
protected Void doInBackground(Void... param) {
	// The SIP account is appended to the path as is, with request method 2 and no body values.
	GetInfoBySIP = GetJson.FeedJson(LoadC.getSERVER().get("app")+ 
			"/contact/userBySipAccount/"+McallinCome, 
			null, null, 2);
	return null;
}
@Override
protected void onPostExecute(Void result) {
// The reply is handled only while the shared dialog is still showing, so nothing runs after
// onDestroy has dismissed it.
if (pDialog!=null) {
	if (pDialog.isShowing()) {
		pDialog.dismiss();
		if (GetInfoBySIP!=null) {
			if(GetInfoBySIP.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
				try {
					JSONObject json_data = new JSONObject(GetInfoBySIP.get("Content_Http"));
					JSONObject result_json_data = new JSONObject(json_data.optString("result"));
					if (result_json_data.optString("code").equals("0")) {
						JSONObject content_data = json_data.optJSONObject("content");
						SetUI(content_data.optString("profile_pic"),content_data.optString("username"),content_data.optString("phone_number"));
						CallUser = content_data.optString("phone_number");
						// The phone number from the lookup is stored and passed with the SIP
						// account to msmack.
						Config.msmack.initiateCall(McallinCome,CallUser);
					}else{
						// With no SIP account, a failed lookup closes the screen straight away.
						// Otherwise the server message is shown and closing the dialog finishes
						// the screen.
						if (McallinCome!=null) {
							final Dialog mdialog = alert.showAlertDialogNoButton(LiveCallFortune.this, 
									result_json_data.optString("message"));
							ImageView alertdialog_cancel = (ImageView)mdialog.findViewById(R.id.alertdialog_cancel);
							alertdialog_cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									mdialog.dismiss();
									LiveCallFortune.this.finish();
								}
							});
						}else{
							finish();
						}
						
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				final Dialog mdialog = alert.showAlertDialogNoButton(LiveCallFortune.this, 
						GetInfoBySIP.get("Status_Http") + "\n" + GetInfoBySIP.get("Content_Http"));
				ImageView alertdialog_cancel = (ImageView)mdialog.findViewById(R.id.alertdialog_cancel);
				alertdialog_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mdialog.dismiss();
						LiveCallFortune.this.finish();
					}
				});
			}
		}else{
			// This alert has no close handler that finishes the screen, so it stays on the ringing
			// panel.
			alert.showAlertDialogNoButton(LiveCallFortune.this, 
					getResources().getString(R.string.cn_error));
		}
	}

}


}

}

/**
 * Asks the server to accept the call. This dialog is the task's own, not the shared field, so
 * onDestroy does not dismiss it.
 */
public class RequestAcceptCall extends AsyncTask<Void, Void, Void>{
private HashMap<String, String> AcceptCall = new HashMap<String, String>();
private ProgressDialog pDialog;
private HashMap<String, String> fixedweb;
HashMap<String, String> Values = new HashMap<String, String>();
private JSONArray params;
@Override
protected void onPreExecute() {
super.onPreExecute();
pDialog = new ProgressDialog(LiveCallFortune.this);
pDialog.setMessage(getResources().getString(R.string.pleasewait));
pDialog.setIndeterminate(true);
pDialog.setCancelable(false);
pDialog.show();
}
@Override
protected Void doInBackground(Void... param) {
	fixedweb = LoadC.getSERVICES("call","accept");
	try {
		JSONObject param_data = new JSONObject(fixedweb.get("params"));
		params = param_data.getJSONArray("agent_param");
		Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
		// The second parameter is the caller's SIP display name, the same value the lookup used.
		Values.put(params.optString(1), MavSession.getRemotePartyDisplayName());
	} catch (JSONException e) {
		e.printStackTrace();
	}
	// Uses the app server base with the configured path and request method 1.
	AcceptCall = GetJson.FeedJson(LoadC.getSERVER().get("app")
			+ fixedweb.get("path"), Values, null, 1);
	
	return null;
}
@Override
protected void onPostExecute(Void result) {
if (pDialog!=null) {
	if (pDialog.isShowing()) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pDialog.dismiss();
			}
		});
		
		if (AcceptCall!=null) {
			if(AcceptCall.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
				try {
					JSONObject json_data = new JSONObject(AcceptCall.get("Content_Http"));
					JSONObject result_json_data = new JSONObject(json_data.optString("result"));
					if (result_json_data.optString("code").equals("0")) {
						final JSONObject content_data = json_data.optJSONObject("content");
						String callerNumber = content_data.optString("caller_number");
						
						String profilePic = content_data.optString("profilePic");
						// The log id has to be stored before any hang-up or disconnect request,
						// because both of them read it.
						log_id.createLogID(content_data.optString("log_id"));
						
						State_Accept = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Called switches panels, answers the session and starts the
								// countdown. The duration string comes straight from the reply.
								Called(content_data.optString("call_duration"));
							}
						});
						
					}else{
						final Dialog mdialog = alert.showAlertDialogNoButton(LiveCallFortune.this, 
								result_json_data.optString("message"));
						ImageView alertdialog_cancel = (ImageView)mdialog.findViewById(R.id.alertdialog_cancel);
						alertdialog_cancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								mdialog.dismiss();
								LiveCallFortune.this.finish();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// On a non-200 reply the alert is shown but the screen is not finished, so the
				// accept button can be pressed again.
				alert.showAlertDialogNoButton(LiveCallFortune.this, 
						AcceptCall.get("Status_Http")+"\n"+AcceptCall.get("Content_Http"));
			}
		}else{
			alert.showAlertDialogNoButton(LiveCallFortune.this, 
					getResources().getString(R.string.cn_error));
		}
	}
	
}

}

}

/**
 * Reports the hang-up with the stored log id. Only code "0" stops the ringing and ends the screen;
 * any other reply leaves the call running and shows an alert.
 */
public class RequestHangUP extends AsyncTask<Void, Void, Void>{

private HashMap<String, String> HangUP = new HashMap<String, String>();
private ProgressDialog pDialog;
private HashMap<String, String> fixedweb;
HashMap<String, String> Values = new HashMap<String, String>();
private JSONArray params;
@Override
protected void onPreExecute() {
super.onPreExecute();
// The screen holds this dialog too, so leaving the screen dismisses it and a later reply is dropped.
pDialog = LiveCallFortune.this.pDialog = new ProgressDialog(LiveCallFortune.this);
pDialog.setMessage(getResources().getString(R.string.pleasewait));
pDialog.setIndeterminate(true);
pDialog.setCancelable(false);
pDialog.show();
}
@Override
protected Void doInBackground(Void... mparams) {
	fixedweb = LoadC.getSERVICES("call","hangup");
	try {
		JSONObject param_data = new JSONObject(fixedweb.get("params"));
		params = param_data.getJSONArray("agent_param");
		Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
		Values.put(params.optString(1), log_id.GetLogID());
	} catch (JSONException e) {
		e.printStackTrace();
	}
	HangUP = GetJson.FeedJson(LoadC.getSERVER().get("app")
			+ fixedweb.get("path"), Values, null, 1);
	return null;
}
@Override
protected void onPostExecute(Void result) {
if (pDialog!=null) {
	if (pDialog.isShowing()) {
		pDialog.dismiss();
		if (HangUP!=null) {
			if(HangUP.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
				try {
					JSONObject json_data = new JSONObject(HangUP.get("Content_Http"));
					JSONObject result_json_data = new JSONObject(json_data.optString("result"));
					// The returned call duration is read but the screen ends the same way as a
					// decline.
					if (result_json_data.optString("code").equals("0")) {
						JSONObject content_data = json_data.optJSONObject("content");
						String callDuration = content_data.optString("call_duration");

						
						Config.msmack.stopRinging();
						OnEndMyCall();
					}else{
						alert.showAlertDialogNoButton(LiveCallFortune.this, 
								result_json_data.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				alert.showAlertDialogNoButton(LiveCallFortune.this, 
						HangUP.get("Status_Http")+"\n"+HangUP.get("Content_Http"));
			}
		}else{
			alert.showAlertDialogNoButton(LiveCallFortune.this, 
					getResources().getString(R.string.cn_error));
		}
	}


}
}
}
/**
 * Reports a dropped call to the server. Whatever the reply, it then stops the ringing and ends the
 * screen.
 */
@SuppressWarnings("javadoc")
public class RequestDisconnected extends AsyncTask<Void, Void, Void>{

private HashMap<String, String> Disconnected = new HashMap<String, String>();
private ProgressDialog pDialog;
private HashMap<String, String> fixedweb;
HashMap<String, String> Values = new HashMap<String, String>();
private JSONArray params;
@Override
protected void onPreExecute() {
super.onPreExecute();
pDialog = new ProgressDialog(LiveCallFortune.this);
pDialog.setMessage(getResources().getString(R.string.pleasewait));
pDialog.setIndeterminate(true);
pDialog.setCancelable(false);
pDialog.show();
}
@Override
protected Void doInBackground(Void... mparams) {
	fixedweb = LoadC.getSERVICES("call","disconnected");
	try {
		JSONObject param_data = new JSONObject(fixedweb.get("params"));
		params = param_data.getJSONArray("agent_param");
		Values.put(params.optString(0), mysession.getUserData().get("ssoid"));
		Values.put(params.optString(1), log_id.GetLogID());
	} catch (JSONException e) {
		e.printStackTrace();
		// A config parse failure skips the request, and the null result shows the connection-error
		// alert.
		Disconnected = null;
		return null;
	}
	Disconnected = GetJson.FeedJson(LoadC.getSERVER().get("app")
			+ fixedweb.get("path"), Values, null, 1);
	return null;
}
@Override
protected void onPostExecute(Void result) {
if (pDialog!=null) {
	if (pDialog.isShowing()) {
		pDialog.dismiss();
		if (Disconnected!=null) {
			if(Disconnected.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
				try {
					JSONObject json_data = new JSONObject(Disconnected.get("Content_Http"));
					JSONObject result_json_data = new JSONObject(json_data.optString("result"));
					if (result_json_data.optString("code").equals("0")) {

					}else{
						alert.showAlertDialogNoButton(LiveCallFortune.this, 
								result_json_data.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				alert.showAlertDialogNoButton(LiveCallFortune.this, 
						Disconnected.get("Status_Http")+"\n"+Disconnected.get("Content_Http"));
			}
		}else{
			alert.showAlertDialogNoButton(LiveCallFortune.this, 
					getResources().getString(R.string.cn_error));
		}
	}


}
// This runs outside the dialog checks, so the screen ends even after an error alert or a late
// reply.
Config.msmack.stopRinging();
OnEndMyCall();
}
}
/**
 * Turns the server's duration in seconds into the two labels and starts the call countdown. For
 * "125", the remaining time shows "02:05" and the used time shows "00:00".
 */
public void Called(String mt) {
	long s = 0;
	try {
		// A duration that is not a number leaves s at 0, and a 0 ms countdown calls onFinish at
		// once, ending the call.
		s = Integer.parseInt(mt);
	} catch (NumberFormatException e) {
		e.printStackTrace();
	}
	long result = TimeUnit.SECONDS.toMillis(s);
	Config.LogD("timecallfull", "s:"+result);
	// Hours are subtracted out, so 3725 s also shows "02:05". Only minutes and seconds appear.
	String remain = String.format("%02d:%02d",
			   TimeUnit.MILLISECONDS.toMinutes(result) - 
			   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(result)),
			   TimeUnit.MILLISECONDS.toSeconds(result) - 
			   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(result))
			   );
	long second = 0;
	String used = String.format("%02d:%02d",
				   TimeUnit.MILLISECONDS.toMinutes(second) - 
				   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(second)),
				   TimeUnit.MILLISECONDS.toSeconds(second) - 
				   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(second))
				   );
	called_time_used.setText(String.format(getResources().getString(R.string.called_time_used),
			used));
	called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining),
			remain));
	// Building the timer is what answers the SIP call, and start() then begins the ticks every
	// 1000 ms.
	timecalled = new MyCountDownTimer(result,1000).start();
	}
/**
 * The call countdown. Its constructor switches to the in-call panel and answers the session with
 * the stored speaker and mute choices, ticks update both labels, and the finish ends the call.
 */
public class MyCountDownTimer extends CountDownTimer {
	private long result;
	public MyCountDownTimer(long startTime, long interval) {
	super(startTime, interval);
	called.setVisibility(View.VISIBLE);
	calling.setVisibility(View.GONE);
	// Keeps the full duration, so each tick can work out the time used as full minus remaining.
	this.result = startTime;
	MavSession.acceptCall();
	
 

	// Mute and speaker choices made while ringing are applied right after the answer.
	MavSession.setSpeakerphoneOn(State_called_btn_speaker);
	MavSession.setMicrophoneMute(State_called_btn_microphone);
	
}
@Override
public void onFinish() {
	long second = 0;
	String remain = String.format("%02d:%02d",
			   TimeUnit.MILLISECONDS.toMinutes(second) - 
			   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(second)),
			   TimeUnit.MILLISECONDS.toSeconds(second) - 
			   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(second))
			   );
	
	String used = String.format("%02d:%02d",
			   TimeUnit.MILLISECONDS.toMinutes(result) - 
			   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(result)),
			   TimeUnit.MILLISECONDS.toSeconds(result) - 
			   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(result))
			   );
	called_time_used.setText(String.format(getResources().getString(R.string.called_time_used),
			used));
	called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining),
			remain));
	// The overlay is hidden before the screen closes.
	bg_lock_user_call.setVisibility(View.GONE);
	Config.msmack.stopRinging();
	OnEndMyCall();
}
/**
 * For a 125,000 ms call with 95,000 ms left, 30,000 ms are used, so the labels show "01:35"
 * remaining and "00:31" used.
 */
public void onTick(long millisUntilFinished) {
	long mremain = millisUntilFinished;
	long t_used = result - mremain;
	String remain = String.format("%02d:%02d",
			   TimeUnit.MILLISECONDS.toMinutes(mremain) - 
			   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mremain)),
			   TimeUnit.MILLISECONDS.toSeconds(mremain) - 
			   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mremain))
			   );
	
	int used_M = (int) (TimeUnit.MILLISECONDS.toMinutes(t_used) - 
			   TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(t_used)));
	int used_s = (int) (TimeUnit.MILLISECONDS.toSeconds(t_used) - 
			   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(t_used)));
	// The seconds used are shown one higher, rolling into the next minute at 59: 59.4 s used shows
	// "01:00".
	String used = String.format("%02d:%02d",
			   used_M+(used_s+1==60?1:0),
			   (used_s+1==60?0:(used_s+1))
			   );
	called_time_used.setText(String.format(getResources().getString(R.string.called_time_used),
			used));
	called_time_remaining.setText(String.format(getResources().getString(R.string.called_time_remaining),
			remain));
}

}
@Override
public void onBackPressed() {

// A second back press within 5 s sends the hang-up and leaves the screen without waiting for the
// reply.
if (doubleBackToExitPressedOnce) {
	new RequestHangUP().execute();
    super.onBackPressed();
    return;
}
this.doubleBackToExitPressedOnce = true;
Toast.makeText(this, getResources().getString(R.string.b_back), Toast.LENGTH_SHORT).show();
// After 5 s the next back press counts as a first press again.
new Handler().postDelayed(new Runnable() {
    @Override
    public void run() {
        doubleBackToExitPressedOnce=false;                       
    }
}, 5000);

}
/**
 * Any failure report sends the disconnect request, which always ends the screen.
 */
public void onError() {
new RequestDisconnected().execute();
}
@Override
public boolean onLongClick(View v) {

// The long press hides the overlay and starts the 10-second count that shows it again, replacing
// any count already running.
bg_lock_user_call.setVisibility(View.GONE);
if (bg_lock_user_call.getVisibility() == View.GONE) {
	if (Count_BG_LOCK!=null) {
		Count_BG_LOCK.cancel();
	}
	Count_BG_LOCK = new CountDownTimer(10000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			Config.LogD("count", "millisUntilFinished:"+millisUntilFinished);
		}

		@Override
		public void onFinish() {
			Config.LogD("count", "Set Visible");
			bg_lock_user_call.setVisibility(View.VISIBLE);
		}
	}.start();
}
// Returning false leaves the long press unconsumed.
return false;
}

}
