/*
 * Shows the member's conversation list. The refresh runnable rebuilds ChatRow objects from
 * ChatDataSource and the roster, then swaps them into ChatAdapter, whose getView turns each row
 * into a chat_row view. Smack's callbacks only post refresh to the UI thread, so database reads
 * and adapter updates always happen there. onCreate opens the datasource and registers the
 * activity with Config.msmack before the first refresh in onResume; onDestroy calls ClearChatList.
 */
package net.mellato.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member tab 2: the conversations with fortune tellers, newest first, then the other fortune
 * tellers of the roster group "Fortune"; each with presence, last message and unread count. A tap
 * opens LiveChat. SmackClient calls updateui and presenceChanged from its own thread.
 */
public class ChatList extends Activity {
	private static final String TAG = "ChatList";
	private MySession mysession;
	private ChatDataSource datasource;
	private ListView list;
	private ChatAdapter adapter;
	private String chat_me;

	/**
	 * Rebuilds every row with the roster group "Fortune" appended and replaces the adapter's list;
	 * it touches views, so it must run on the UI thread.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			adapter.setRows(BuildRows(datasource, chat_me, "Fortune", true));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatlist);
		mysession = new MySession(this);
		datasource = new ChatDataSource(this);
		datasource.open();
		// Must be the same bare JID form stored in sender and receiver, or no stored row matches
		// the conversation queries.
		chat_me = GetMe(mysession);
		list = (ListView) findViewById(R.id.listchatview);
		adapter = new ChatAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenChat(ChatList.this, (ChatRow) adapter.getItem(position));
			}
		});
		// If Config.msmack is still null, the resulting NullPointerException is caught and logged
		// like any other failure.
		try {
			Config.msmack.CreateChatList(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every return, so counts that changed while the activity was paused show up.
		refresh.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			Config.msmack.ClearChatList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A message from bareJid was stored (Smack's thread). */
	public void updateui(String bareJid) {
		Config.LogD(TAG, "updateui " + bareJid);
		// bareJid is only logged; the whole list is rebuilt because the new message can move its
		// conversation to the top and change its unread count.
		runOnUiThread(refresh);
	}

	/** A roster presence changed (Smack's thread). */
	public void presenceChanged(Presence presence) {
		runOnUiThread(refresh);
	}

	/** The own bare JID, as LiveChat keeps it in the sender and receiver columns. */
	static String GetMe(MySession mysession) {
		try {
			// The local part is the user field of the JSON stored under "im" in the session; on a
			// JSON error the list is queried with "" as the own JID.
			return new JSONObject(mysession.getUserData().get("im")).optString("user") + "@" + SmackClient.SIP_DOMAIN;
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	static void OpenChat(Activity ac, ChatRow row) {
		Intent i = new Intent(ac, LiveChat.class);
		i.putExtra("user", row.user);
		i.putExtra("name", row.name);
		ac.startActivity(i);
	}

	/**
	 * One row per conversation of me (newest first). With addGroup, the entries of the roster
	 * group without a conversation follow. Names and presence come from the roster when connected.
	 */
	static List<ChatRow> BuildRows(ChatDataSource datasource, String me, String group, boolean addGroup) {
		// The roster stays null when the client is not authenticated or throws, for example while
		// Config.msmack is null; rows then come from the database alone, with stored names and
		// offline status.
		Roster roster = null;
		try {
			if (Config.msmack.GetConnection().isAuthenticated()) {
				roster = Config.msmack.GetRoster();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<ChatRow> rows = new ArrayList<ChatRow>();
		Set<String> seen = new HashSet<String>();
		// getLastChats already gives one row per peer; seen also keeps the roster group from
		// adding a second row for a peer who has a conversation.
		for (ChatHIstory last : datasource.getLastChats(me)) {
			String peer = last.getSender().equals(me) ? last.getReceiver() : last.getSender();
			if (seen.add(peer)) {
				ChatRow row = new ChatRow();
				row.user = peer;
				row.name = last.getName_display();
				row.last = last;
				row.noti = datasource.getNoti(me, peer);
				rows.add(row);
			}
		}
		if (roster != null) {
			if (addGroup) {
				RosterGroup rosterGroup = roster.getGroup(group);
				if (rosterGroup != null) {
					for (RosterEntry entry : rosterGroup.getEntries()) {
						// Group entries without a conversation get no last message and noti 0, so
						// they show empty text and time.
						if (seen.add(entry.getUser())) {
							ChatRow row = new ChatRow();
							row.user = entry.getUser();
							rows.add(row);
						}
					}
				}
			}
			for (ChatRow row : rows) {
				RosterEntry entry = roster.getEntry(row.user);
				// A roster name overrides the name_display stored with the messages.
				if (entry != null && entry.getName() != null) {
					row.name = entry.getName();
				}
				Presence presence = roster.getPresence(row.user);
				// An available presence with a null mode counts as "available"; an unavailable one
				// leaves stat null, which is shown as offline.
				if (presence.isAvailable()) {
					row.stat = (presence.getMode() == null) ? Presence.Mode.available.name()
							: presence.getMode().name();
				}
			}
		}
		for (ChatRow row : rows) {
			if (row.name == null || row.name.length() == 0) {
				// Last fallback is the JID's local part; for example, "teller1@host" gives
				// "teller1".
				row.name = StringUtils.parseName(row.user);
			}
		}
		return rows;
	}

	/** The text of a stored message as shown in the list. */
	static String LastText(Context ctx, ChatHIstory last) {
		switch (last.getType()) {
		case 0:
		case 6:
			try {
				// Text types show the words under "msg"; a package that is not valid JSON shows as
				// empty text.
				return new JSONObject(last.getPackage()).optString("msg");
			} catch (JSONException e) {
				return "";
			}
		case 1:
			return ctx.getResources().getString(R.string.chat_last_location);
		// Images share one label whether uploaded or not; videos do the same below.
		case 2:
		case 3:
			return ctx.getResources().getString(R.string.chat_last_image);
		case 4:
		case 5:
			return ctx.getResources().getString(R.string.chat_last_vdo);
		default:
			return "";
		}
	}

	static class ChatRow {
		String user;
		String name;
		ChatHIstory last;
		int noti;
		/** Presence.Mode name while available, null while offline. */
		String stat;
	}

	static class ChatAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private List<ChatRow> rows = new ArrayList<ChatRow>();
		private ImageLoader imageLoader;
		private LoadConfig LoadC;

		ChatAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
			LoadC = new LoadConfig(context);
		}

		/**
		 * Keeps the given list itself, not a copy, and redraws; getItem positions index into this
		 * list.
		 */
		void setRows(List<ChatRow> rows) {
			this.rows = rows;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled, so the holder caches the child lookups. Every field below is set
			// on each call, including clearing text and hiding the badge, or a reused row would
			// show old values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.chat_row, null);
				holder = new ViewHolder();
				holder.chatlist_name = (FontAppTextView) convertView.findViewById(R.id.chatlist_name);
				holder.chatlist_statustext = (FontAppTextView) convertView.findViewById(R.id.chatlist_statustext);
				holder.chatlist_statuspic = (ImageView) convertView.findViewById(R.id.chatlist_statuspic);
				holder.chatlist_time = (FontAppTextView) convertView.findViewById(R.id.chatlist_time);
				holder.chatlist_pic = (CircleImageView) convertView.findViewById(R.id.chatlist_pic);
				holder.chatlist_noti = (FontAppButton) convertView.findViewById(R.id.chatlist_noti);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChatRow row = rows.get(pos);
			holder.chatlist_name.setText(row.name);
			if (row.last != null) {
				holder.chatlist_statustext.setText(LastText(context, row.last));
				holder.chatlist_time.setText(Config.getDateTimeShow(row.last.getTime()));
			} else {
				holder.chatlist_statustext.setText("");
				holder.chatlist_time.setText("");
			}
			// dnd shows busy; any other mode, such as away or chat, shows online.
			if (row.stat == null) {
				holder.chatlist_statuspic.setImageResource(R.drawable.offline);
			} else if (row.stat.equals(Presence.Mode.dnd.name())) {
				holder.chatlist_statuspic.setImageResource(R.drawable.busy);
			} else {
				holder.chatlist_statuspic.setImageResource(R.drawable.online);
			}
			if (row.noti > 0) {
				holder.chatlist_noti.setText("" + row.noti);
				holder.chatlist_noti.setVisibility(View.VISIBLE);
			} else {
				holder.chatlist_noti.setVisibility(View.GONE);
			}
			// The avatar URL is the server's "app" base plus the JID's local part.
			imageLoader.DisplayImage(LoadC.getSERVER().get("app") + "/account/userImage/"
					+ StringUtils.parseName(row.user), holder.chatlist_pic);
			return convertView;
		}

		class ViewHolder {
			ImageView chatlist_statuspic;
			FontAppTextView chatlist_name, chatlist_statustext, chatlist_time;
			FontAppButton chatlist_noti;
			CircleImageView chatlist_pic;
		}
	}
}
