package net.mellato.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.jivesoftware.smack.packet.Presence;

/**
 * Fortune-teller tab 2: the members who wrote (the conversations in ChatDataSource, newest first),
 * with their presence from the roster and unread counts. A tap opens LiveChat.
 * SmackClient calls presenceChanged and onResume from its own thread.
 */
public class ChatNoti_Fortune extends Activity {
	private MySession mysession;
	private ChatDataSource datasource;
	private ListView list;
	private ChatList.ChatAdapter adapter;
	private String chat_me;

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			adapter.setRows(ChatList.BuildRows(datasource, chat_me, null, false));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatlist);
		mysession = new MySession(this);
		datasource = new ChatDataSource(this);
		datasource.open();
		chat_me = ChatList.GetMe(mysession);
		list = (ListView) findViewById(R.id.listchatview);
		adapter = new ChatList.ChatAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatList.OpenChat(ChatNoti_Fortune.this, (ChatList.ChatRow) adapter.getItem(position));
			}
		});
		try {
			Config.msmack.MPacketListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also called by SmackClient from its own thread when a message was stored: then only the list
	 * is refreshed, on the UI thread.
	 */
	@Override
	protected void onResume() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(refresh);
			return;
		}
		super.onResume();
		refresh.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			Config.msmack.ClearMPacketListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A roster presence changed (Smack's thread). */
	public void presenceChanged(Presence presence) {
		runOnUiThread(refresh);
	}
}
