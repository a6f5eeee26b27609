package net.mellato.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Chats on the fortune teller's side: a member writes; the chat tab lists them with their presence, LiveChat opens. */
@RunWith(RobolectricTestRunner.class)
public class ChatNoti_FortuneTest {
	private ActivityController<MenuFortune_Activity> menu;
	private ActivityController<MainTabFortune_Activity> tabs;
	private XMPPTCPConnection peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.disconnect();
		}
		TestSupport.close(menu, tabs);
		MenuFortune_ActivityTest.restoreOnline(TestSupport.AGENT);
	}

	@Test
	public void memberWhoWroteIsListedFollowsPresenceAndOpensChat() throws Exception {
		menu = MenuFortune_ActivityTest.open(TestSupport.AGENT);
		peer = TestSupport.peer(TestSupport.MEMBER_NOCREDIT);
		String agent = TestSupport.AGENT[0] + "@" + TestSupport.HOST;
		String text = "my question " + System.nanoTime();

		// stored unread while the fortune teller is on the menu
		ChatListTest.send(peer, agent, text);
		TextView badge = (TextView) menu.get().findViewById(R.id.mainmenufortune_noti_updatechat);
		TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

		// the chat tile opens tab 2: only the member who wrote, with the last text and the unread count
		TestSupport.tap(menu.get().findViewById(R.id.btn_mainmenufortune_chatfortune));
		tabs = Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(menu.get())).setup();
		ChatNoti_Fortune chats = (ChatNoti_Fortune) tabs.get().getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) chats.findViewById(R.id.listchatview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(text, ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.chatlist_statustext));
		assertEquals("1", ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.chatlist_noti));

		// the open list follows the member's presence
		TestSupport.idleUntil(() -> ChatListTest.icon(list.getAdapter().getView(0, null, list)) == R.drawable.online);
		peer.disconnect();
		TestSupport.idleUntil(() -> ChatListTest.icon(list.getAdapter().getView(0, null, list)) == R.drawable.offline);

		// a tap opens LiveChat with the member under their name
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = TestSupport.nextStarted(chats);
		assertEquals(LiveChat.class.getName(), open.getComponent().getClassName());
		assertEquals(TestSupport.MEMBER_NOCREDIT[0] + "@" + TestSupport.HOST, open.getStringExtra("user"));
		assertEquals("Ton", open.getStringExtra("name"));
	}
}
