package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Chats on the member side: a fortune teller writes; the menu badge, the chat tab and LiveChat follow. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tabs;
	private ActivityController<LiveChat> chat;
	private XMPPTCPConnection peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.disconnect();
		}
		if (chat != null) {
			chat.destroy();
		}
		TestSupport.close(menu, tabs);
	}

	@Test
	public void incomingChatShowsUnreadInMenuAndListThenOpensChat() throws Exception {
		menu = Robolectric.buildActivity(MenuMember_Activity.class,
				TestSupport.signIn(TestSupport.MEMBER_NOCREDIT, "user")).setup();
		// busy; the high priority makes this the presence the member sees, whatever other sessions the account has
		peer = TestSupport.peer(TestSupport.AGENT, new Presence(Presence.Type.available, null, 10, Presence.Mode.dnd));
		String me = TestSupport.MEMBER_NOCREDIT[0] + "@" + TestSupport.HOST;
		String agent = TestSupport.AGENT[0] + "@" + TestSupport.HOST;
		String text = "hello " + System.nanoTime();

		// written while the member is on the menu: stored unread, the menu badge shows it
		send(peer, me, text);
		final TextView badge = (TextView) menu.get().findViewById(R.id.mainmenumember_noti_updatechat);
		TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())
				&& Config.msmack.GetRoster().getPresence(agent).getMode() == Presence.Mode.dnd);

		// the chat tile opens tab 2: the conversation with the busy fortune teller, last text and count
		TestSupport.tap(menu.get().findViewById(R.id.btn_mainmenumember_chatfortune));
		tabs = Robolectric.buildActivity(MainTab_Activity.class, TestSupport.nextStarted(menu.get())).setup();
		ChatList chats = (ChatList) tabs.get().getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) chats.findViewById(R.id.listchatview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(text, text(row, R.id.chatlist_statustext));
		assertEquals("1", text(row, R.id.chatlist_noti));
		assertEquals(R.drawable.busy, icon(row));
		// the other fortune tellers of the roster follow, the offline one marked so
		int offline = -1;
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if ("0891000003".equals(((ChatList.ChatRow) list.getAdapter().getItem(i)).user.split("@")[0])) {
				offline = i;
			}
		}
		assertEquals(R.drawable.offline, icon(list.getAdapter().getView(offline, null, list)));

		// available again: the open list follows
		peer.sendPacket(new Presence(Presence.Type.available, null, 10, Presence.Mode.available));
		TestSupport.idleUntil(() -> icon(list.getAdapter().getView(0, null, list)) == R.drawable.online);
		// a second message: updateui refreshes the count, SetnotiTab the tab badge
		send(peer, me, text + " again");
		View chatTab = tabs.get().getTabWidget().getChildTabViewAt(2);
		TestSupport.idleUntil(() -> "2".equals(text(list.getAdapter().getView(0, null, list), R.id.chatlist_noti))
				&& "2".equals(text(chatTab, R.id.noti_updatechat)));

		// a tap opens LiveChat with the peer; it shows the messages and marks them read
		list.performItemClick(row, 0, 0);
		Intent open = TestSupport.nextStarted(chats);
		assertEquals(LiveChat.class.getName(), open.getComponent().getClassName());
		assertEquals(agent, open.getStringExtra("user"));
		assertEquals("Ajarn Somchai", open.getStringExtra("name"));
		chat = Robolectric.buildActivity(LiveChat.class, open).setup();
		TestSupport.idleUntil(() -> ((ListView) chat.get().findViewById(R.id.listMessages)).getAdapter() != null);
		ListView messages = (ListView) chat.get().findViewById(R.id.listMessages);
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals(text, text(messages.getAdapter().getView(0, null, messages), R.id.chat_receiver_descript));
		chat.pause().stop();
		tabs.pause().resume();
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.chatlist_noti).getVisibility());
		assertEquals(View.GONE, chatTab.findViewById(R.id.noti_updatechat).getVisibility());
	}

	/** Sends text the way the app does: Base64 of {"type":0,"msg":text}. */
	static void send(XMPPTCPConnection from, String to, String text) throws Exception {
		String json = new JSONObject().put("type", 0).put("msg", text).toString();
		ChatManager.getInstanceFor(from).createChat(to, null)
				.sendMessage(Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT));
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.chatlist_statuspic)).getDrawable()).getCreatedFromResId();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
