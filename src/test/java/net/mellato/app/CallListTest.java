/*
 * Tests the member's call list with real XMPP peer sessions for two agents, so row order and icons
 * follow live presence. The first test checks the order online, busy, offline, then follows
 * presence changes, search and refresh; the second checks that an offline agent is refused and
 * that a member without credit is sent to the package tab. The After step disconnects whichever
 * peers were opened.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The fortune-teller list (CallList, tab 1): agents with their presence, search, refresh, no credit. */
@RunWith(RobolectricTestRunner.class)
public class CallListTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;
	private XMPPTCPConnection online, busy;

	@After
	public void tearDown() throws Exception {
		TestSupport.close(menu, tab);
		// A peer is still null when a test never opened it or failed before opening it.
		for (XMPPTCPConnection p : new XMPPTCPConnection[] {online, busy}) {
			if (p != null) {
				p.disconnect();
			}
		}
	}

	@Test
	public void sortsByPresenceFollowsItSearchesAndRefreshes() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		online = TestSupport.peer(TestSupport.AGENT2);
		// the high priority makes this the presence the member sees, whatever other sessions the account has
		busy = TestSupport.peer(TestSupport.AGENT, new Presence(Presence.Type.available, null, 10, Presence.Mode.dnd));
		// The list is opened only after the member's roster sees both presences, so its first load
		// already has them.
		TestSupport.idleUntil(() -> presence(TestSupport.AGENT2).isAvailable() && presence(TestSupport.AGENT).getMode() == Presence.Mode.dnd);
		tab = MenuMember_ActivityTest.openTab(menu.get(), R.id.btn_mainmenumember_dooduang);
		assertEquals(1, tab.get().getTabHost().getCurrentTab());
		CallList list = (CallList) tab.get().getLocalActivityManager().getCurrentActivity();
		final ListView rows = (ListView) list.findViewById(R.id.listcallview);
		TestSupport.idleUntil(() -> names(rows).size() == 3);
		// Mae Wan is AGENT2 and online, Ajarn Somchai is AGENT and busy through dnd, and Khun
		// Narin has no peer and stays offline, so the order is online, busy, offline.
		assertEquals(Arrays.asList("Mae Wan", "Ajarn Somchai", "Khun Narin"), names(rows));
		// away shows as busy too, also in a row that last showed an online fortune teller
		busy.sendPacket(new Presence(Presence.Type.available, null, 10, Presence.Mode.away));
		TestSupport.idleUntil(() -> "away".equals(((Chatuser) rows.getAdapter().getItem(1)).getChatuserStat()));
		View row = rows.getAdapter().getView(0, null, rows);
		// Passing row 0's view as convertView makes row 1 reuse a row that showed the online icon.
		assertEquals(R.drawable.busy, ChatListTest.icon(rows.getAdapter().getView(1, row, rows)));

		EditText search = (EditText) list.findViewById(R.id.edit_fortune);
		search.setText("AJARN");
		// Uppercase AJARN still matches, so the search ignores case.
		TestSupport.idleUntil(() -> names(rows).equals(Arrays.asList("Ajarn Somchai")));
		search.setText("");
		TestSupport.idleUntil(() -> names(rows).size() == 3);

		// the open list follows a fortune teller going offline
		online.disconnect();
		// With AGENT2 offline, the busy agent moves to the top and the two offline agents follow
		// in an order the test leaves open, hence the set comparison.
		TestSupport.idleUntil(() -> names(rows).size() == 3 && names(rows).get(0).equals("Ajarn Somchai"));
		assertEquals(new HashSet<String>(Arrays.asList("Mae Wan", "Khun Narin")), new HashSet<String>(names(rows).subList(1, 3)));
		// refresh asks the server for the list again
		final Object shown = rows.getAdapter();
		list.findViewById(R.id.listcall_refresh).performClick();
		TestSupport.idleUntil(() -> rows.getAdapter() != shown && names(rows).size() == 3);
		assertEquals("Ajarn Somchai", names(rows).get(0));
	}

	@Test
	public void unavailableIsNotCalledAndNoCreditLeadsToPackageTab() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_NOCREDIT);
		online = TestSupport.peer(TestSupport.AGENT2);
		tab = openList(menu.get());
		ListView rows = rows(tab);
		CallList list = (CallList) tab.get().getLocalActivityManager().getCurrentActivity();

		// Khun Narin has no peer session, so tapping that row only raises the calling_error toast.
		rows.performItemClick(null, names(rows).indexOf("Khun Narin"), 0);
		assertEquals(list.getString(R.string.calling_error), ShadowToast.getTextOfLatestToast());
		rows.performItemClick(null, names(rows).indexOf("Mae Wan"), 0);
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.package_nocredit), ((TextView) d.findViewById(R.id.alert_title)).getText().toString());
		d.findViewById(R.id.alert_btn_ok).performClick();
		// Index 4 counts the hidden start tab as 0, so it is the fourth visible member tab.
		assertEquals(4, tab.get().getTabHost().getCurrentTab());
		assertTrue(tab.get().getLocalActivityManager().getCurrentActivity() instanceof InAppBillingActivity);
	}

	/** Opens the call list tab from the open menu, once it lists the fortune tellers with AGENT2 online. */
	static ActivityController<MainTab_Activity> openList(MenuMember_Activity m) throws Exception {
		// AGENT2 must be seen online before the tab opens, and three rows must be present before
		// callers look rows up by name.
		TestSupport.idleUntil(() -> presence(TestSupport.AGENT2).isAvailable());
		ActivityController<MainTab_Activity> tab = MenuMember_ActivityTest.openTab(m, R.id.btn_mainmenumember_dooduang);
		TestSupport.idleUntil(() -> names(rows(tab)).size() == 3);
		return tab;
	}

	static ListView rows(ActivityController<MainTab_Activity> tab) {
		return (ListView) tab.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.listcallview);
	}

	/** The presence the signed-in member sees for account. */
	static Presence presence(String[] account) throws Exception {
		// Presence is looked up by bare address, the account's first field at HOST; the Smack
		// roster returns the highest-priority presence among the account's sessions.
		return Config.msmack.GetRoster().getPresence(account[0] + "@" + TestSupport.HOST);
	}

	/** The fortune tellers' names as the list shows them. */
	static List<String> names(ListView rows) {
		List<String> names = new ArrayList<String>();
		// A list with no adapter yet gives an empty result, so waits on names can poll before the
		// data arrives.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			names.add(((Chatuser) rows.getAdapter().getItem(i)).getUserName());
		}
		return names;
	}
}
