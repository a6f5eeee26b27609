package net.mellato.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat rows kept on the device, one table for every conversation. A conversation is the rows
 * between two bare JIDs in either direction. user_see is 1 for a received row not yet read.
 * Each instance has its own connection; open() before use.
 */
public class ChatDataSource {
	private static final String TABLE_CHAT = "chat_history";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_SENDER = "sender";
	private static final String COLUMN_RECEIVER = "receiver";
	private static final String COLUMN_TYPE = "typepackage";
	private static final String COLUMN_PACKAGE = "package";
	private static final String COLUMN_CREATED_AT = "created_at";
	private static final String COLUMN_USER_SEE = "user_see";
	private static final String COLUMN_NAME_DISPLAY = "name_display";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_FILE_STATUS = "file_status";

	private static final String[] allColumns = { COLUMN_ID, COLUMN_SENDER, COLUMN_RECEIVER,
			COLUMN_TYPE, COLUMN_PACKAGE, COLUMN_CREATED_AT, COLUMN_NAME_DISPLAY, COLUMN_PATH,
			COLUMN_FILE_STATUS };
	// Both directions of one conversation: args me, peer, peer, me.
	private static final String CONVERSATION = "((" + COLUMN_SENDER + "=? AND " + COLUMN_RECEIVER
			+ "=?) OR (" + COLUMN_SENDER + "=? AND " + COLUMN_RECEIVER + "=?))";
	private static final String NEWEST_FIRST = COLUMN_CREATED_AT + " DESC, " + COLUMN_ID + " DESC";

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

	public ChatDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Stores one row from the keys sender, receiver, typepackage, package, created_at, user_see,
	 * name_display and path (path may be absent) and returns it.
	 */
	public ChatHIstory createChat(HashMap<String, String> chatdata) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SENDER, chatdata.get("sender"));
		values.put(COLUMN_RECEIVER, chatdata.get("receiver"));
		values.put(COLUMN_TYPE, chatdata.get("typepackage"));
		values.put(COLUMN_PACKAGE, chatdata.get("package"));
		values.put(COLUMN_CREATED_AT, chatdata.get("created_at"));
		values.put(COLUMN_USER_SEE, chatdata.get("user_see"));
		values.put(COLUMN_NAME_DISPLAY, chatdata.get("name_display"));
		values.put(COLUMN_PATH, chatdata.get("path"));
		values.put(COLUMN_FILE_STATUS, 0);
		long insertId = database.insert(TABLE_CHAT, null, values);
		Cursor cursor = database.query(TABLE_CHAT, allColumns, COLUMN_ID + "=?",
				new String[] { String.valueOf(insertId) }, null, null, null);
		try {
			cursor.moveToFirst();
			return cursorToChat(cursor);
		} finally {
			cursor.close();
		}
	}

	/** The last limit rows between me and peer, oldest first, in a list the caller may change. */
	public List<ChatHIstory> getOneChatHis(String me, String peer, int limit) {
		List<ChatHIstory> chats = new ArrayList<ChatHIstory>();
		Cursor cursor = database.query(TABLE_CHAT, allColumns, CONVERSATION,
				new String[] { me, peer, peer, me }, null, null, NEWEST_FIRST, String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				chats.add(cursorToChat(cursor));
			}
		} finally {
			cursor.close();
		}
		// Oldest first, so a stable sort by time keeps rows of the same second in order.
		Collections.reverse(chats);
		return chats;
	}

	/** How many rows there are between me and peer. */
	public int getOneChatHis(String me, String peer) {
		return (int) DatabaseUtils.queryNumEntries(database, TABLE_CHAT, CONVERSATION,
				new String[] { me, peer, peer, me });
	}

	/** The newest row of each conversation me has, newest first. */
	public List<ChatHIstory> getLastChats(String me) {
		List<ChatHIstory> chats = new ArrayList<ChatHIstory>();
		Set<String> peers = new HashSet<String>();
		Cursor cursor = database.query(TABLE_CHAT, allColumns, COLUMN_SENDER + "=? OR "
				+ COLUMN_RECEIVER + "=?", new String[] { me, me }, null, null, NEWEST_FIRST);
		try {
			while (cursor.moveToNext()) {
				ChatHIstory chat = cursorToChat(cursor);
				String peer = me.equals(chat.getSender()) ? chat.getReceiver() : chat.getSender();
				if (peers.add(peer)) {
					chats.add(chat);
				}
			}
		} finally {
			cursor.close();
		}
		return chats;
	}

	/** Unread rows in all conversations. */
	public int getAllNoti() {
		return (int) DatabaseUtils.queryNumEntries(database, TABLE_CHAT, COLUMN_USER_SEE + "=1");
	}

	/** Unread rows from peer to me. */
	public int getNoti(String me, String peer) {
		return (int) DatabaseUtils.queryNumEntries(database, TABLE_CHAT, COLUMN_SENDER + "=? AND "
				+ COLUMN_RECEIVER + "=? AND " + COLUMN_USER_SEE + "=1", new String[] { peer, me });
	}

	/** Marks the rows from peer to me read. */
	public void UpdateMesNoti(String me, String peer) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_SEE, 0);
		database.update(TABLE_CHAT, values, COLUMN_SENDER + "=? AND " + COLUMN_RECEIVER + "=? AND "
				+ COLUMN_USER_SEE + "=1", new String[] { peer, me });
	}

	/** Shows username as the name of the conversation between me and peer. */
	public void updateProfileChat(String me, String peer, String username) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_DISPLAY, username);
		database.update(TABLE_CHAT, values, CONVERSATION, new String[] { me, peer, peer, me });
	}

	/**
	 * Marks a row sent: kind 0 an uploaded image (type 3), 1 an uploaded video (type 5), both with
	 * m's package (the file url JSON); 2 a resent text (type 0). Returns the rows changed, 1 when
	 * done.
	 */
	public int UpdateFiletoSuccess(ChatHIstory m, int kind) {
		ContentValues values = new ContentValues();
		if (kind == 0) {
			values.put(COLUMN_TYPE, 3);
			values.put(COLUMN_PACKAGE, m.getPackage());
		} else if (kind == 1) {
			values.put(COLUMN_TYPE, 5);
			values.put(COLUMN_PACKAGE, m.getPackage());
		} else if (kind == 2) {
			values.put(COLUMN_TYPE, 0);
		} else {
			return 0;
		}
		values.put(COLUMN_FILE_STATUS, m.getFile_Status());
		return database.update(TABLE_CHAT, values, COLUMN_ID + "=?",
				new String[] { String.valueOf(m.getId()) });
	}

	public void deleteRowChat(ChatHIstory m) {
		database.delete(TABLE_CHAT, COLUMN_ID + "=?", new String[] { String.valueOf(m.getId()) });
	}

	private ChatHIstory cursorToChat(Cursor cursor) {
		return new ChatHIstory(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
				cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
				cursor.getString(7), cursor.getInt(8));
	}

	private static class MySQLiteHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "chat.db";
		private static final int DATABASE_VERSION = 1;

		MySQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CHAT + " (" + COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SENDER + " TEXT, "
					+ COLUMN_RECEIVER + " TEXT, " + COLUMN_TYPE + " INTEGER, " + COLUMN_PACKAGE
					+ " TEXT, " + COLUMN_CREATED_AT + " TEXT, " + COLUMN_USER_SEE + " INTEGER, "
					+ COLUMN_NAME_DISPLAY + " TEXT, " + COLUMN_PATH + " TEXT, " + COLUMN_FILE_STATUS
					+ " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
			onCreate(db);
		}
	}
}
