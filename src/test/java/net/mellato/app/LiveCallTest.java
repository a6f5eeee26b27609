package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A member calls a fortune teller from the list (LiveCall): init, SIP, accept, countdown, end, rating. */
@RunWith(RobolectricTestRunner.class)
public class LiveCallTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;
	private ActivityController<LiveCall> call;
	private XMPPTCPConnection agent;

	@After
	public void tearDown() throws Exception {
		String logId = new SIP_LogID_Keep(RuntimeEnvironment.getApplication()).GetLogID();
		TestSupport.close(menu, call, tab);
		if (agent != null) {
			agent.disconnect();
		}
		if (!logId.isEmpty()) {
			// a call this test left open must not keep the fortune teller busy
			HashMap<String, String> v = new HashMap<String, String>();
			v.put("ssoid", TestSupport.MEMBER_CREDIT[1]);
			v.put("logId", logId);
			TestSupport.post("/call/hangup", v);
		}
	}

	@Test
	public void callsAnswersCountsDownEndsAndRates() throws Exception {
		Intent start = choosePackage();
		JSONObject pack = new JSONObject(start.getStringExtra("call_"));
		assertEquals(TestSupport.AGENT2[0], new JSONObject(start.getStringExtra("income_name")).getString("phone_number"));
		LiveCall live = dial(start, false);
		assertEquals("answered", logged("status"));
		int left = secondsLeft(live);
		assertTrue(left <= Integer.parseInt(pack.getString("call_duration")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(left - 10, secondsLeft(live));
		assertEquals(live.getString(R.string.called_time_used, "00:11"), ((TextView) live.findViewById(R.id.called_time_used)).getText().toString());

		AudioManager audio = (AudioManager) live.getSystemService(Context.AUDIO_SERVICE);
		live.findViewById(R.id.called_btn_microphone).performClick();
		live.findViewById(R.id.called_btn_speaker).performClick();
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
		live.findViewById(R.id.called_btn_microphone).performClick();
		assertTrue(!audio.isMicrophoneMute());

		live.findViewById(R.id.called_btn_endcall).performClick();
		TestSupport.idleUntil(() -> live.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		assertEquals("endcall", logged("status"));
		shadowOf(list()).receiveResult(start, Activity.RESULT_OK, shadowOf(live).getResultIntent());
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb_rating)).setRating(4);
		TestSupport.idleUntil(() -> "4".equals(logged("user_rating")));
	}

	@Test
	public void busyIsNotCalledTimeUpDroppedAndProfile() throws Exception {
		Intent start = choosePackage();
		agent.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd));
		TestSupport.idleUntil(() -> CallListTest.presence(TestSupport.AGENT2).getMode() == Presence.Mode.dnd);
		call = Robolectric.buildActivity(LiveCall.class, start).setup();
		TestSupport.tap(call.get().findViewById(R.id.fortune_calling_btn_cancel_call));
		assertEquals(call.get().getString(R.string.calling_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, call.get().findViewById(R.id.livecall_user_called).getVisibility());
		call.pause().stop().destroy();
		agent.sendPacket(new Presence(Presence.Type.available));
		TestSupport.idleUntil(() -> CallListTest.presence(TestSupport.AGENT2).getMode() == null);

		// time up: the countdown runs out, once though the answer was reported twice
		LiveCall live = dial(start, true);
		int secs = Integer.parseInt(new JSONObject(start.getStringExtra("call_")).getString("call_duration"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs + 1));
		TestSupport.idleUntil(() -> live.isFinishing());
		assertEquals("timeup", logged("status"));
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		assertEquals(1, ShadowLog.getLogsForTag("LivaCall").stream().filter(l -> l.msg.contains("RequestTimeUP")).count());
		// the framework's destroy after the screen ended the call itself
		call.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// dropped: the fortune teller's side ends the call
		LiveCall dropped = dial(start, false);
		NgnAVSession.remoteHangUp(session());
		TestSupport.idleUntil(() -> dropped.isFinishing() && "disconnected".equals(logged("status")));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dropped).getResultCode());
		call.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// the profile button: back to the list's host at the fortune teller's profile (tab 8); the
		// screen opens without waiting for the callee's picture, which comes in the background
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		call = Robolectric.buildActivity(LiveCall.class, start).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		ImageView pic = (ImageView) call.get().findViewById(R.id.called_piccall);
		assertEquals(R.drawable.profile_m, shadowOf(pic.getDrawable()).getCreatedFromResId());
		held.forEach(Runnable::run);
		TestSupport.idleUntil(() -> pic.getDrawable() instanceof BitmapDrawable);
		TestSupport.tap(call.get().findViewById(R.id.btn_fortune_calling_profile));
		assertTrue(call.get().isFinishing());
		shadowOf(list()).receiveResult(start, shadowOf(call.get()).getResultCode(), shadowOf(call.get()).getResultIntent());
		assertEquals(8, tab.get().getTabHost().getCurrentTab());
		WebView_Activity profile = (WebView_Activity) tab.get().getLocalActivityManager().getCurrentActivity();
		assertEquals(TestSupport.APP + "/feed/webview_augur_profile/" + TestSupport.AGENT2[0] + "?ssoid=" + TestSupport.MEMBER_CREDIT[0],
				profile.MWeb_History.get(0).getUrl());
	}

	/** From the call list, taps AGENT2 (online) and chooses the first package: the LiveCall intent it starts. */
	private Intent choosePackage() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		agent = TestSupport.peer(TestSupport.AGENT2);
		tab = CallListTest.openList(menu.get());
		ListView rows = CallListTest.rows(tab);
		rows.performItemClick(null, CallListTest.names(rows).indexOf("Mae Wan"), 0);
		// the package choice, not the progress dialog (also an AlertDialog) shown while package/list loads
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent start = TestSupport.nextStarted(list());
		assertEquals(LiveCall.class.getName(), start.getComponent().getClassName());
		return start;
	}

	private CallList list() {
		return (CallList) tab.get().getLocalActivityManager().getActivity(tab.get().getString(R.string.mainmenu_dooduang));
	}

	/**
	 * Opens LiveCall, taps call: call/init, the SIP dial; the fortune teller answers and the server
	 * accepts. twice: the SIP stack reports the answered call again before the server has accepted it.
	 */
	private LiveCall dial(Intent start, boolean twice) throws Exception {
		call = Robolectric.buildActivity(LiveCall.class, start).setup();
		final LiveCall live = call.get();
		TestSupport.tap(live.findViewById(R.id.fortune_calling_btn_cancel_call));
		TestSupport.idleUntil(() -> live.findViewById(R.id.livecall_user_called).getVisibility() == View.VISIBLE && session() > 0);
		assertEquals("invite", logged("status"));
		assertTrue(NgnAVSession.remoteAnswer(session()));
		if (twice) {
			live.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT).putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(session())));
		}
		final String init = live.getString(R.string.called_time_used, "00:00");
		// the countdown runs, and every accept request (two if twice) has had its reply
		TestSupport.idleUntil(() -> !init.equals(((TextView) live.findViewById(R.id.called_time_used)).getText().toString())
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return live;
	}

	/** The remaining time LiveCall shows, in seconds. */
	private static int secondsLeft(LiveCall live) {
		String[] mmss = ((TextView) live.findViewById(R.id.called_time_remaining)).getText().toString().replaceAll("[^0-9:]", "").split(":");
		return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
	}

	/** The SIP session of the latest call event. */
	private static long session() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(sent.get(i).getAction())) {
				return ((NgnInviteEventArgs) sent.get(i).getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED)).getSessionId();
			}
		}
		return 0;
	}

	/** A field of the current call (the app's stored log id) in AGENT2's call log on the server. */
	private static String logged(String field) throws Exception {
		String logId = new SIP_LogID_Keep(RuntimeEnvironment.getApplication()).GetLogID();
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", TestSupport.AGENT2[1]);
		JSONArray log = TestSupport.post("/call/get_call_log", v).getJSONArray("content");
		for (int i = 0; i < log.length(); i++) {
			if (log.getJSONObject(i).getString("log_id").equals(logId)) {
				return log.getJSONObject(i).getString(field);
			}
		}
		return null;
	}
}
