/*
 * Tests for the fortune teller's menu against the stub servers. open signs the seed agent in and
 * builds the menu. status reads the agent's online_status from list_agent, queried as the credit
 * member. The first test also watches the agent's XMPP presence from a peer signed in as that
 * member. tearDown disconnects that peer, closes the menu and the chat connection, then puts the
 * agent back online so the next test starts from "online".
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenvavia.ngn.NgnEngine;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The fortune teller's menu: status, SIP registration, tiles and logout. */
@RunWith(RobolectricTestRunner.class)
public class MenuFortune_ActivityTest {
	/**
	 * The menu opened by the running test. tearDown closes it, and it stays null if the test fails
	 * before opening it.
	 */
	private ActivityController<MenuFortune_Activity> menu;
	private XMPPTCPConnection peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.disconnect();
		}
		TestSupport.close(menu);
		// Runs after the menu is destroyed, because the menu's onDestroy queues an "offline"
		// request that must land first.
		restoreOnline(TestSupport.AGENT);
	}

	@Test
	public void setsStatusRegistersSipAndOpensTabs() throws Exception {
		menu = open(TestSupport.AGENT);
		// Opening the menu must already have registered the SIP service, as both the service and
		// its log report.
		assertTrue(NgnEngine.getInstance().getSipService().isRegistered());
		assertTrue(ShadowLog.getLogsForTag("SIPClient").stream().anyMatch(l -> l.msg.contains("now registered")));

		// The member's roster sees the agent's presence, so each status tap can be checked from
		// the chat side as well as over HTTP.
		peer = TestSupport.peer(TestSupport.MEMBER_CREDIT);
		final Roster roster = peer.getRoster();
		final String jid = TestSupport.AGENT[0] + "@" + TestSupport.HOST;
		menu.get().findViewById(R.id.icon_stat_busy).performClick();
		// "busy" on the server is matched by the agent's presence in dnd mode.
		TestSupport.idleUntil(() -> "busy".equals(status(TestSupport.AGENT))
				&& roster.getPresence(jid).getMode() == Presence.Mode.dnd);
		menu.get().findViewById(R.id.icon_stat_offline).performClick();
		// "offline" makes the agent's presence unavailable.
		TestSupport.idleUntil(() -> "offline".equals(status(TestSupport.AGENT)) && !roster.getPresence(jid).isAvailable());
		menu.get().findViewById(R.id.icon_stat_online).performClick();
		TestSupport.idleUntil(() -> "online".equals(status(TestSupport.AGENT)) && roster.getPresence(jid).isAvailable()
				&& roster.getPresence(jid).getMode() != Presence.Mode.dnd);

		int[] tiles = {R.id.btn_mainmenufortune_dooduang, R.id.btn_mainmenufortune_chatfortune,
				R.id.btn_mainmenufortune_follow_fortune, R.id.btn_mainmenufortune_myprofile, R.id.btn_mainmenufortune_promotion};
		// The tiles are listed in tab order, so tile i must open tab i + 1.
		for (int i = 0; i < tiles.length; i++) {
			TestSupport.tap(menu.get().findViewById(tiles[i]));
			Intent next = TestSupport.nextStarted(menu.get());
			assertEquals(MainTabFortune_Activity.class.getName(), next.getComponent().getClassName());
			assertEquals(i + 1, next.getIntExtra("tabindex", -1));
		}

		// the tab host closes its chat database when it goes
		TestSupport.tap(menu.get().findViewById(R.id.btn_mainmenufortune_chatfortune));
		ActivityController<MainTabFortune_Activity> tabs = Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(menu.get())).setup();
		// Reads the private datasource.database field by reflection, so the test can check it
		// after the tab host is destroyed.
		SQLiteDatabase db = ReflectionHelpers.getField(ReflectionHelpers.getField(tabs.get(), "datasource"), "database");
		tabs.pause().stop().destroy();
		assertFalse(db.isOpen());
	}

	@Test
	@SuppressWarnings("removal")
	public void logoutGoesOfflineAndExits() throws Exception {
		menu = open(TestSupport.AGENT);
		// the menu ends the process (System.exit) once the server has the fortune teller offline
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			TestSupport.tap(menu.get().findViewById(R.id.btn_mainmenufortune_logout));
			// The condition never holds, so idleUntil only leaves through the SecurityException
			// from exit. A timeout ends in fail instead, which assertThrows rejects.
			SecurityException exit = assertThrows(SecurityException.class, () -> TestSupport.idleUntil(() -> false));
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Removed in finally so that later tests run without the exit trap.
			System.setSecurityManager(null);
		}
		assertTrue(menu.get().isFinishing());
		assertEquals("offline", status(TestSupport.AGENT));
	}

	/** Signs account in as a fortune teller and opens its menu, once its "online" request has been answered. */
	static ActivityController<MenuFortune_Activity> open(String[] account) throws Exception {
		Intent intent = TestSupport.signIn(account, "agent");
		assertEquals(MenuFortune_Activity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MenuFortune_Activity> c = Robolectric.buildActivity(MenuFortune_Activity.class, intent).setup();
		// Waits until the progress dialog shown while the "online" request runs has been
		// dismissed.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	/** The online_status the server's list_agent gives for account. */
	static String status(String[] account) throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		// Any signed-in ssoid can list agents; the credit member's is used.
		v.put("ssoid", TestSupport.MEMBER_CREDIT[1]);
		JSONArray agents = TestSupport.post("/contact/list_agent", v).getJSONArray("content");
		for (int i = 0; i < agents.length(); i++) {
			JSONObject a = agents.getJSONObject(i);
			if (a.getString("phone_number").equals(account[0])) {
				return a.getString("online_status");
			}
		}
		// Null when the list has no agent with that phone.
		return null;
	}

	/** Once the app's queued background work is done (the menu's onDestroy says "offline"), puts account online again. */
	static void restoreOnline(String[] account) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another, so the latch opens only after every task
		// queued before it, such as the offline request, has run. The wait is at most 20 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", account[1]);
		v.put("status", "online");
		TestSupport.post("/account/setOnlineStatus", v);
	}
}
