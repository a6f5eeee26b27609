package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;

/** A member calls the fortune teller: the call screen names the caller; accept, countdown, hang up, back twice, unknown caller, reject, time up. */
@RunWith(RobolectricTestRunner.class)
public class LiveCallFortuneTest {
	private static final String[] AGENT = TestSupport.AGENT2, MEMBER = TestSupport.MEMBER_CREDIT;
	private ActivityController<MenuFortune_Activity> menu;
	private ActivityController<LiveCallFortune> shown;
	private String answered;

	@After
	public void tearDown() throws Exception {
		if (answered != null) {
			// the member's side ends an answered call, so that it keeps the fortune teller busy no longer
			CallHistoryTest.call("hangup", "user_param", MEMBER[1], answered);
		}
		TestSupport.close(menu);
		MenuFortune_ActivityTest.restoreOnline(AGENT);
	}

	@Test
	public void acceptsCountsAndHangsUp() throws Exception {
		menu = MenuFortune_ActivityTest.open(AGENT);
		String logId = answered = CallHistoryTest.init(MEMBER, AGENT);
		final NgnAVSession sip = NgnAVSession.remoteCallIn(menu.get(), "7004");
		final LiveCallFortune call = ring();

		call.findViewById(R.id.user_calling_btn_ok_call).performClick();
		TestSupport.idleUntil(() -> sip.getState() == InviteState.INCALL);
		assertEquals(View.VISIBLE, call.findViewById(R.id.livecall_fortune_called).getVisibility());
		assertEquals(logId, new SIP_LogID_Keep(call).GetLogID());
		assertEquals("answered", status(logId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Time used 00:04", text(call, R.id.called_time_used)); // shown a second ahead

		call.findViewById(R.id.called_btn_endcall).performClick();
		destroyed(call, sip);
		assertEquals("endcall", status(logId));
		assertEquals("online", MenuFortune_ActivityTest.status(AGENT));
	}

	@Test
	public void unknownCallerRejectsThenTimesUp() throws Exception {
		menu = MenuFortune_ActivityTest.open(AGENT);
		// a SIP account the server does not know: its message; closed, the screen, the call and the ringing end
		final NgnAVSession unknown = NgnAVSession.remoteCallIn(menu.get(), "7999");
		ActivityController<LiveCallFortune> stranger = screen();
		ShadowVibrator vibrator = shadowOf((Vibrator) stranger.get().getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_cancel) != null);
		assertEquals("No member has the SIP account 7999", ChatListTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alert_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_cancel).performClick();
		assertTrue(stranger.get().isFinishing());
		stranger.pause().stop().destroy();
		TestSupport.idleUntil(() -> unknown.getState() == InviteState.TERMINATED);
		assertFalse(vibrator.isVibrating());

		// reject: the member's SIP call ends unanswered; busy while it rang, the fortune teller is online again
		CallHistoryTest.init(MEMBER, AGENT);
		final NgnAVSession first = NgnAVSession.remoteCallIn(menu.get(), "7004");
		final LiveCallFortune ringing = ring();
		assertEquals("busy", new MySession(ringing).GetCall_Status());
		ringing.findViewById(R.id.user_calling_btn_cancel_call).performClick();
		destroyed(ringing, first);
		assertEquals("online", new MySession(ringing).GetCall_Status());

		// time up: the whole allowed time shows as used, and the call ends
		JSONObject init = CallHistoryTest.call("init", "user_param", MEMBER[1], AGENT[0], "standard-30m").getJSONObject("content");
		answered = init.getString("log_id");
		int allowed = init.getInt("call_duration");
		final NgnAVSession second = NgnAVSession.remoteCallIn(menu.get(), "7004");
		final LiveCallFortune call = ring();
		call.findViewById(R.id.user_calling_btn_ok_call).performClick();
		TestSupport.idleUntil(() -> second.getState() == InviteState.INCALL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		destroyed(call, second);
		assertEquals("Time left 00:00", text(call, R.id.called_time_remaining));
		assertEquals(String.format("Time used %02d:%02d", allowed / 60 % 60, allowed % 60), text(call, R.id.called_time_used));
	}

	@Test
	public void backTwiceLeavesAndHangsUp() throws Exception {
		menu = MenuFortune_ActivityTest.open(AGENT);
		String logId = answered = CallHistoryTest.init(MEMBER, AGENT);
		final NgnAVSession sip = NgnAVSession.remoteCallIn(menu.get(), "7004");
		final LiveCallFortune call = ring();
		call.findViewById(R.id.user_calling_btn_ok_call).performClick();
		TestSupport.idleUntil(() -> sip.getState() == InviteState.INCALL);
		// the hang-up request is answered only after the screen has gone: its dialog goes with the screen
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		call.onBackPressed();
		call.onBackPressed();
		destroyed(call, sip);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		TestSupport.idleUntil(() -> "endcall".equals(status(logId)));
	}

	/** Once the screen has ended itself, the framework destroys it: the SIP call ends. */
	private void destroyed(LiveCallFortune call, NgnAVSession sip) throws Exception {
		TestSupport.idleUntil(call::isFinishing);
		shown.pause().stop().destroy();
		TestSupport.idleUntil(() -> sip.getState() == InviteState.TERMINATED);
	}

	/** The call screen that SIPService opens, once the incoming call has reached the menu and started it. */
	private ActivityController<LiveCallFortune> screen() throws Exception {
		final Intent[] started = new Intent[1];
		TestSupport.idleUntil(() -> (started[0] = shadowOf(menu.get()).getNextStartedService()) != null
				&& started[0].getComponent().getClassName().equals(SIPService.class.getName()));
		Service service = Robolectric.buildService(SIPService.class, started[0]).create().startCommand(0, 1).get();
		Intent screen = shadowOf(service).getNextStartedActivity();
		assertEquals(LiveCallFortune.class.getName(), screen.getComponent().getClassName());
		return shown = Robolectric.buildActivity(LiveCallFortune.class, screen).setup();
	}

	/** The call screen, once it names the caller. */
	private LiveCallFortune ring() throws Exception {
		final LiveCallFortune call = screen().get();
		TestSupport.idleUntil(() -> "Nok".equals(text(call, R.id.user_calling_name)));
		assertTrue(call.findViewById(R.id.livecall_fortune_usercall).isShown());
		return call;
	}

	/** The call's status in the fortune teller's call log on the server. */
	private static String status(String logId) throws Exception {
		JSONArray log = CallHistoryTest.call("get call log", "agent_param", AGENT[1]).getJSONArray("content");
		for (int i = 0; i < log.length(); i++) {
			JSONObject c = log.getJSONObject(i);
			if (c.getString("log_id").equals(logId)) {
				return c.getString("status");
			}
		}
		return null;
	}

	private static String text(LiveCallFortune call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}
}
