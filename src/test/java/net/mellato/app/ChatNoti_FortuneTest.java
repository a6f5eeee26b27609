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

/** J18 and J19 on the fortune teller's side: a member writes; the chat tab lists them, LiveChat opens. */
@RunWith(RobolectricTestRunner.class)
public class ChatNoti_FortuneTest {
	private ActivityController<MenuFortune_Activity> menu;
	private ActivityController<MainTabFortune_Activity> tabs;
	private ActivityController<LiveChat> chat;
	private XMPPTCPConnection peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.disconnect();
		}
		TestSupport.close(menu, chat, tabs);
		MenuFortune_ActivityTest.restoreOnline(TestSupport.AGENT);
	}

	@Test
	public void memberWhoWroteIsListedWithUnreadCountAndOpensChat() throws Exception {
		menu = MenuFortune_ActivityTest.open(TestSupport.AGENT);
		peer = TestSupport.peer(TestSupport.MEMBER_NOCREDIT);
		String agent = TestSupport.AGENT[0] + "@" + TestSupport.HOST;
		String member = TestSupport.MEMBER_NOCREDIT[0] + "@" + TestSupport.HOST;
		String text = "my question " + System.nanoTime();

		// J19: stored unread while the fortune teller is on the menu
		ChatListTest.send(peer, agent, text);
		TextView badge = (TextView) menu.get().findViewById(R.id.mainmenufortune_noti_updatechat);
		TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

		// the chat tile opens tab 2: the member with the last text and the unread count
		ChatListTest.tap(menu.get().findViewById(R.id.btn_mainmenufortune_chatfortune));
		tabs = Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(menu.get())).setup();
		ChatNoti_Fortune chats = (ChatNoti_Fortune) tabs.get().getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) chats.findViewById(R.id.listchatview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(text, ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.chatlist_statustext));
		assertEquals("1", ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.chatlist_noti));

		// another message while the tab is open: the list and the tab badge count it
		ChatListTest.send(peer, agent, "and another");
		View chatTab = tabs.get().getTabWidget().getChildTabViewAt(2);
		TestSupport.idleUntil(() -> "2".equals(ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.chatlist_noti))
				&& "2".equals(ChatListTest.text(chatTab, R.id.noti_updatechat)));

		// a tap opens LiveChat with the member under their name, the messages read
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = TestSupport.nextStarted(chats);
		assertEquals(member, open.getStringExtra("user"));
		chat = Robolectric.buildActivity(LiveChat.class, open).setup();
		ListView messages = (ListView) chat.get().findViewById(R.id.listMessages);
		TestSupport.idleUntil(() -> messages.getAdapter() != null);
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals("and another", ChatListTest.text(messages.getAdapter().getView(1, null, messages),
				R.id.chat_receiver_descript));
		assertEquals("Ton", ChatListTest.text(chat.get().getWindow().getDecorView(), R.id.subhead_head_txt));
		ChatDataSource rows = new ChatDataSource(chat.get());
		rows.open();
		assertEquals(0, rows.getNoti(agent, member));
	}
}
