/*
 * Tests for the member's menu against the stub servers. open signs a seed member in and waits for
 * both the free-promotion answer and the XMPP login. The first test seeds two unread chat rows,
 * then checks the badge, the GetMe result, the GCM token upload, which tab each tile opens, the
 * main-icon behaviour on a profile tab and a failed upload. The second holds back AsyncTask work
 * to show the chat login is not done during setup. The third shows the promotion dialog appears
 * only after a sign-in. tearDown closes the tab page, then the chat connection, then the menu.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import net.mellato.app.gcmservice.QuickstartPreferences;
import net.mellato.app.gcmservice.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The member's menu: tiles, XMPP login, unread badge, GCM registration, GetMe, free-promotion dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuMember_ActivityTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;

	@After
	public void tearDown() {
		TestSupport.close(menu, tab);
	}

	@Test
	public void tilesOpenTabsAfterXmppLoginGcmAndMe() throws Exception {
		// Both rows go from the agent to the member with user_see "1", so the badge must count 2.
		HashMap<String, String> unread = new HashMap<String, String>();
		unread.put("sender", TestSupport.AGENT[0] + "@" + TestSupport.HOST);
		unread.put("receiver", TestSupport.MEMBER_CREDIT[0] + "@" + TestSupport.HOST);
		unread.put("user_see", "1");
		ChatDataSource chats = new ChatDataSource(RuntimeEnvironment.getApplication());
		chats.open();
		chats.createChat(unread);
		chats.createChat(unread);

		menu = open(TestSupport.MEMBER_CREDIT);
		MenuMember_Activity m = menu.get();
		assertTrue(Config.msmack.GetConnection().isAuthenticated());
		TextView badge = (TextView) m.findViewById(R.id.mainmenumember_noti_updatechat);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		// Updates the member/agent pair's rows. The pause and resume make the menu count again,
		// and with none left the badge is hidden.
		chats.UpdateMesNoti(TestSupport.MEMBER_CREDIT[0] + "@" + TestSupport.HOST, TestSupport.AGENT[0] + "@" + TestSupport.HOST);
		menu.pause().resume();
		assertEquals(View.GONE, badge.getVisibility());

		// GetMe keeps the session's own entry of /contact/user/<phone>
		final MySession session = new MySession(m);
		// GetMe runs in the background and writes to the session. The wait ends once anything has
		// been stored.
		TestSupport.idleUntil(() -> session.getInformationOnline().length() > 0);
		assertEquals(TestSupport.MEMBER_CREDIT[0], new JSONObject(session.getInformationOnline()).getJSONArray("content")
				.getJSONObject(0).getString("phone_number"));

		// GCM: the started registration service hands the token to the server
		Intent gcm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), gcm.getComponent().getClassName());
		// handleIntent runs the service's work synchronously on this thread.
		Robolectric.buildIntentService(RegistrationIntentService.class, gcm).create().handleIntent();
		// Asks InstanceID for the token with the same sender id and scope. The stub's
		// /debug/gcm/<phone> reports the last token it received.
		final String token = InstanceID.getInstance(m).getToken(m.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		TestSupport.idleUntil(() -> token.equals(TestSupport.post("/debug/gcm/" + TestSupport.MEMBER_CREDIT[0], null)
				.getJSONObject("content").getString("token")));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m);
		assertTrue(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));

		int[] tiles = {R.id.btn_mainmenumember_dooduang, R.id.btn_mainmenumember_chatfortune, R.id.btn_mainmenumember_profile_fortune,
				R.id.btn_mainmenumember_follow_fortune, R.id.btn_mainmenumember_dooduang_birthday, R.id.btn_mainmenumember_myprofile,
				R.id.btn_mainmenumember_dooduang_package, R.id.btn_mainmenumember_dooduang_prepaid, R.id.btn_mainmenumember_forum};
		// tabs[i] is the tab index expected from tiles[i]. The profile, birthday and prepaid tiles
		// all open tab 6.
		int[] tabs = {1, 2, 6, 3, 6, 5, 4, 6, 7};
		Intent[] started = new Intent[tiles.length];
		for (int i = 0; i < tiles.length; i++) {
			TestSupport.tap(m.findViewById(tiles[i]));
			started[i] = TestSupport.nextStarted(m);
			assertEquals(MainTab_Activity.class.getName(), started[i].getComponent().getClassName());
			assertEquals(tabs[i], started[i].getIntExtra("tabindex", -1));
		}
		// started[3] (follow tile) and started[4] (birthday tile) also carry the page URL and a
		// feed label.
		assertEquals(TestSupport.APP + "/feed/webview_get_post_by_follow", started[3].getStringExtra("web"));
		assertEquals("webview get post by follow", started[3].getStringExtra("feed"));
		assertEquals(TestSupport.APP + "/feed/webview_horo_zodiac", started[4].getStringExtra("web"));
		assertEquals("zodiac", started[4].getStringExtra("feed"));

		// on a fortune teller's profile a tap on the main icon goes back to the call list
		tab = Robolectric.buildActivity(MainTab_Activity.class, started[2]).setup();
		// Tab 8 stands for a fortune teller's profile. A tap on the main icon must go to tab 1 and
		// keep the host open.
		tab.get().getTabHost().setCurrentTab(8);
		TestSupport.tap(tab.get().findViewById(R.id.tab_icon_main));
		assertEquals(1, tab.get().getTabHost().getCurrentTab());
		assertFalse(tab.get().isFinishing());

		// an upload that does not reach the server leaves the token marked unsent
		MainActivityTest.appServerDown();
		Robolectric.buildIntentService(RegistrationIntentService.class, gcm).create().handleIntent();
		assertFalse(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
	}

	@Test
	public void chatLoginLeavesTheMainThread() throws Exception {
		Intent intent = TestSupport.signIn(TestSupport.MEMBER_CREDIT, "user");
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run. The executor is reset right after setup so
		// later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		menu = Robolectric.buildActivity(MenuMember_Activity.class, intent).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// No connection exists yet, so setup did not log in on the main thread.
		assertNull(Config.msmack.GetConnection());
		// Running the held tasks by hand performs the login.
		background.forEach(Runnable::run);
		assertTrue(Config.msmack.GetConnection().isAuthenticated());
	}

	@Test
	public void freePromotionDialogOncePerSignIn() throws Exception {
		menu = open(TestSupport.MEMBER_PROMO);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		// The promotion alert is recognised by its title text.
		assertEquals(menu.get().getString(R.string.mellato_dooduang15mins),
				((TextView) d.findViewById(R.id.alert_title)).getText().toString());
		d.dismiss();
		menu.pause().stop().destroy();

		// the menu again without a new sign-in: the server answers "0", no dialog
		menu = Robolectric.buildActivity(MenuMember_Activity.class).setup();
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && Config.msmack.GetConnection() != null
				&& Config.msmack.GetConnection().isAuthenticated());
		// The newest dialog is still the progress dialog, so no promotion alert was shown after
		// it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/**
	 * Signs account in as a member and opens its menu, once its free-promotion check has been answered
	 * and its XMPP login is done.
	 */
	static ActivityController<MenuMember_Activity> open(String[] account) throws Exception {
		Intent intent = TestSupport.signIn(account, "user");
		assertEquals(MenuMember_Activity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MenuMember_Activity> c = Robolectric.buildActivity(MenuMember_Activity.class, intent).setup();
		// The promotion alert may still be showing (a dialog with alert_title) and must not block
		// the wait. The XMPP login must also be finished.
		TestSupport.idleUntil(() -> (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
				|| ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null) && Config.msmack.GetConnection() != null
				&& Config.msmack.GetConnection().isAuthenticated());
		return c;
	}

	/** Opens the member tab host the way tile tileId of the open menu does. */
	static ActivityController<MainTab_Activity> openTab(MenuMember_Activity menu, int tileId) throws Exception {
		// Builds the tab host from the intent the tap started, not from a hand-made one, so its
		// extras match the tile's.
		TestSupport.tap(menu.findViewById(tileId));
		return Robolectric.buildActivity(MainTab_Activity.class, TestSupport.nextStarted(menu)).setup();
	}
}
