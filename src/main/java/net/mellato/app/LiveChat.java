/*
 * Runs a one-to-one chat screen with the peer whose address comes in the "user" extra. Every
 * message is kept as a row in ChatDataSource, and the newest limit rows are shown oldest first
 * through MyAdapter. Text and location messages are sent as Base64-encoded JSON on the Smack Chat
 * held in mchat. Media goes through SendFile, which copies the file, adds a pending row, uploads
 * it by multipart POST and then sends the returned link. RecieveMessage stores incoming messages
 * from the same peer, and reloading history must also shift the row indices held by running
 * uploads.
 */
package net.mellato.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppEditText;
import net.mellato.app.widget.FontAppTextView;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity screen that finishes at once unless onCreate gets intent extras. onCreate fills
 * chat_id, chat_name and chat_me before initChat opens the chat, and every later send, store and
 * reload reads those three fields.
 */
public class LiveChat extends Activity {
	String TAG = "LiveChat";
	/**
	 * Bare address of the peer, read from the "user" extra. It is the chat target in initChat and
	 * CreateChat and the receiver on every stored outgoing row. RecieveMessage ignores any message
	 * whose bare sender differs from it.
	 */
	private String chat_id = "";
	/**
	 * Rows currently shown, oldest first. Reloads assign a new list from ChatDataSource, so each
	 * reload is followed by a new MyAdapter built on that list. Appends go into the same object
	 * the current adapter wraps.
	 */
	private List<ChatHIstory> messages = new ArrayList<ChatHIstory>();
	/**
	 * Smack chat with chat_id, set by initChat or CreateChat. initChat keeps the earlier value
	 * when creation throws, and CreateChat leaves it null when the connection is not
	 * authenticated.
	 */
	private Chat mchat;
	/**
	 * Own address: the "user" value of the session's "im" JSON plus "@" and
	 * SmackClient.SIP_DOMAIN, so an "im" user of abc gives abc@ followed by that domain. getView
	 * compares each row's sender with it to pick the sender or receiver layout.
	 */
	private String chat_me;
	private ChatDataSource datasource;
	private ListView list;
	private FontAppButton sendBtn;
	public MyAdapter adapter;
	/**
	 * Number of history rows loaded from ChatDataSource. Each press of the show-previous button
	 * adds 5, so 10 becomes 15 and then 20, and Refreshlist reloads with whatever value it has
	 * reached.
	 */
	private int limit = 10;
	private LinearLayout btn_showprevious;
	AlertDialogManager alert = new AlertDialogManager();
	private String chat_name = "";
	private LoadConfig LoadC;
	private FontAppEditText chatET;
	private FontAppTextView subhead_head_txt;
	private ImageView subhead_icon_main;
	private MySession mysession;
	/**
	 * Stays 0 until the show-previous button is first pressed, then stays 1. The scroll listener
	 * only changes the button while its visibility matches this flag.
	 */
	int frist = 0;
	
	/**
	 * Short month names; getView picks one by month number minus one, so month 3 reads months[2].
	 */
	String[] months;

	/**
	 * Short weekday names in Monday-first order; getView maps an English weekday from
	 * FormatDaytime to index 0 for Monday up to 6 for Sunday.
	 */
	String[] days;
	/**
	 * Peer's picture, loaded in the background in onCreate. It stays null until that finishes or
	 * when the download fails, and receiver rows then show the profile_m drawable.
	 */
	private Bitmap chat_pic;

	/**
	 * Panel with the photo, video and location buttons. btn_chat_plus toggles it, and touching the
	 * text field, choosing an item or pressing Back closes it.
	 */
	private LinearLayout menuhidden_chat;
	private ImageView btn_chat_plus;
	private ImageView choosefile, choose_clip, btn_location;
	private static final int FILE_SELECT_CODE = 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on the location, photo
	 * and video codes.
	 */
	protected static final int REQUEST_LOCATION = 120;
	protected static final int REQUEST_UPLOADPHOTO = 200;
	protected static final int REQUEST_UPLOADPHOTO_KITKAT = 201;
	protected static final int REQUEST_UPLOADVDO = 202;
	protected static final int REQUEST_UPLOADVDO_KITKAT = 203;

	/**
	 * Reads the peer from the intent, picks the own address from the session and loads and sorts
	 * the stored history. It then wires the input, send, menu, scroll and show-previous handlers
	 * and starts the peer picture download. initChat runs before the send handler is set, so a
	 * send can use mchat. With no extras the screen finishes without building any of this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		months=getResources().getStringArray(R.array.monthsshort_array);
		days=getResources().getStringArray(R.array.daysshort_array);
		setContentView(R.layout.livachat);
		// Opened here and closed in onDestroy; the history loading below and every stored send
		// need it open.
		datasource = new ChatDataSource(this);
		datasource.open();
		// Allows all work on the main thread, which the send button and the location result rely
		// on: they call sendMessage and the connection checks directly from click and result
		// callbacks.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

		}
		LoadC = new LoadConfig(this);
		mysession = new MySession(this);
		// Empty until chat_id is known. It is set to chat_id further down and back to empty in
		// onDestroy, so it names the peer only while this screen holds a chat.
		Config.LiveChat_User = "";
		subhead_head_txt = (FontAppTextView) findViewById(R.id.subhead_head_txt);
		subhead_icon_main = (ImageView) findViewById(R.id.subhead_icon_main);
		subhead_icon_main.setVisibility(View.VISIBLE);
		// Gives press feedback on the header icon and closes the screen on release. Returning true
		// on ACTION_DOWN is what makes the view receive the later ACTION_UP, so the finish would
		// not fire without it. ACTION_CANCEL only clears the highlight.
		subhead_icon_main.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean action = false;
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:

					v.setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
					action = true;
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.TRANSPARENT);
					finish();
					action = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					action = true;
					break;
				}
				return action;
			}

		});
		btn_showprevious = (LinearLayout) findViewById(R.id.btn_showprevious);
		// Without extras there is no peer, and the else branch at the end of this method finishes
		// the activity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// Called with this activity before the peer is read, and onDestroy calls
				// ClearCreateChatOneToOne to match it. Any exception is printed and setup goes on.
				Config.msmack.CreateChatOneToOne(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			chat_id = extras.getString("user");
			// When the intent has no "name", the header uses the mainmenu_chatfortune string.
			chat_name = extras.getString("name", getResources().getString(R.string.mainmenu_chatfortune));
			// Both user types build chat_me the same way; only an agent also fetches the peer's
			// profile. For any other type, or when the "im" JSON does not parse, chat_me stays
			// null.
			if (mysession.getUserData().get("user_type").equals("user")) {
				try {
					chat_me = new JSONObject(mysession.getUserData().get("im")).optString("user") + "@" + SmackClient.SIP_DOMAIN;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (mysession.getUserData().get("user_type").equals("agent")) {
				try {
					chat_me = new JSONObject(mysession.getUserData().get("im")).optString("user") + "@" + SmackClient.SIP_DOMAIN;
					// Fetches the peer's profile from the "single_user" service on a background
					// thread. The URL is the service's web and path plus the local part of
					// chat_id, and the first configured parameter name carries the session's
					// ssoid. On success the username becomes chat_name, is passed to
					// updateProfileChat and is set on the roster entry. The header text was
					// already set from the intent, so it keeps the earlier name.
					new AsyncTask<Void, Void, Void>() {
						private HashMap<String, String> fixedweb;
						private HashMap<String, String> Single_User = new HashMap<String, String>();
						HashMap<String, String> Values = new HashMap<String, String>();
						private JSONArray params;

						@Override
						protected Void doInBackground(Void... arg0) {
							fixedweb = LoadC.getSERVICES("contact", "single_user");
							try {
								params = new JSONObject(fixedweb.get("params")).getJSONArray("params");
								// params holds parameter names; its first one is the key for the
								// ssoid value.
								Values.put(params.optString(0), mysession.getUserData().get("ssoid"));

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// StringUtils.parseName keeps the part before "@", so a chat_id of
							// abc@host adds /abc to the path.
							Single_User = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path") + "/"
									+ StringUtils.parseName(chat_id), Values, null, 1);
							return null;
						}

						@Override
						protected void onPostExecute(Void res) {

							if (Single_User != null) {
								// Status_Http holds the code as text, so it is compared with "200"
								// as a string.
								if (Single_User.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
									try {
										JSONObject json_data = new JSONObject(Single_User.get("Content_Http"));
										// The "result" member is itself JSON. A "code" of "0" lets
										// the content array be read; any other code is only logged
										// with its message.
										JSONObject result_json_data = new JSONObject(json_data.optString("result"));
										if (result_json_data.optString("code").equals("0")) {
											JSONArray content_json_data = new JSONArray(json_data.optString("content"));
											// Only the first user object of the content array is
											// used.
											JSONObject user_data = content_json_data.getJSONObject(0);
											datasource.updateProfileChat(chat_me, chat_id, user_data.optString("username"));
											chat_name=user_data.optString("username");
										try {
											// When the roster has no entry for chat_id, setName
											// throws and the catch below prints it. By then
											// chat_name has already changed.
											RosterEntry entry=Config.msmack.GetRoster().getEntry(chat_id);
											entry.setName(chat_name);
											Config.LogD(TAG, "name:"+entry.getName());
										} catch (Exception e) {
											e.printStackTrace();
										}
										} else {
											Config.LogD("Single_User","code:" + result_json_data.optString("code") + "\nmessage:"
													+ result_json_data.optString("message"));
										}
									} catch (JSONException jE) {
										Config.LogD("Single_User", jE.toString());
										jE.printStackTrace();
									}
								} else {
									Config.LogD("Single_User",Single_User.get("Status_Http") + "\n" + Single_User.get("Content_Http"));
								}
							} else {
								Config.LogD("Single_User",getResources().getString(R.string.cn_error));
							}
						}
					}.execute(null, null, null);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// From here on Config.LiveChat_User names this peer until onDestroy resets it.
			Config.LiveChat_User = chat_id;

			subhead_head_txt.setText(chat_name);
			datasource.UpdateMesNoti(chat_me, chat_id);
			// This overload returns up to limit rows; the two-argument one used by the scroll
			// listener returns a count. Sorting by getDateTime puts the oldest first, which is why
			// the list is later scrolled to its last position to show the newest message.
			messages = datasource.getOneChatHis(chat_me, chat_id, limit);
			Collections.sort(messages, new Comparator<ChatHIstory>() {
				public int compare(ChatHIstory o1, ChatHIstory o2) {

					return o1.getDateTime().compareTo(o2.getDateTime());
				}
			});

			list = (ListView) findViewById(R.id.listMessages);
			chatET = (FontAppEditText) findViewById(R.id.chatET);
			// Forwards the touch to the text field itself so editing still works, then closes the
			// plus menu. menuhidden_chat and btn_chat_plus are assigned later in onCreate, but
			// touches only arrive after it returns.
			chatET.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.onTouchEvent(event);
					menuhidden_chat.setVisibility(View.GONE);
					btn_chat_plus.setImageResource(R.drawable.btn_chat_plus);
					return true;
				}
			});
			sendBtn = (FontAppButton) findViewById(R.id.sendBtn);
			// Needs chat_id set above. If creating the chat fails, it reconnects without creating
			// the chat.
			initChat();
			
			// Sends the typed text as {"type":0,"msg":text}, Base64 of its UTF-8 bytes, so "hi"
			// goes out as the encoding of {"type":0,"msg":"hi"}. The row is stored as type 0 only
			// when the connection is authenticated and sendMessage returns. A throwing send or an
			// unauthenticated connection stores type 6, which getView shows with a retry icon. If
			// the presence or connection lookup itself throws, nothing is stored, the text stays
			// in the field and the client logs in again and reopens the chat.
			sendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String msg = chatET.getText().toString();
					if (msg.trim() != null) {
						if (msg.trim().length() > 0) {
							JSONObject object = new JSONObject();
							try {
								object.put("type", new Integer(0));
								object.put("msg", msg);
							} catch (JSONException e) {
								e.printStackTrace();
								Config.LogD(TAG, "sendbtn json error");
							}
							try {
								// getPresence(chat_id) is read here only for the log, but if it
								// throws, control goes to the outer catch and no row is stored.
								Config.LogD(
										TAG,
										"connect:"
												+ Config.msmack.GetConnection()
														.isAuthenticated()
												+ " peer status:"
												+ Config.msmack
														.GetRoster()
														.getPresence(chat_id)
														.isAvailable());
								// On this path a successful send stores type 0 and a send that
								// throws stores type 6.
								if (Config.msmack.GetConnection()
										.isAuthenticated()) {
								
									
									try {
										String encodedmsg = Base64.encodeToString(
												object.toString().getBytes("UTF-8"), Base64.DEFAULT);
										mchat.sendMessage(encodedmsg);
										HashMap<String, String> chatdata = new HashMap<String, String>();
										chatdata.put("sender", chat_me);
										chatdata.put("typepackage", "0");
										chatdata.put("package", object.toString());
										chatdata.put("receiver", chat_id);
										chatdata.put("user_see", "0");
										chatdata.put("created_at", Config.getDateTime());
										chatdata.put("name_display", chat_name);
										chatdata.put("path", "");
										// This local mchat is the stored row returned by
										// createChat, not the Smack chat field.
										ChatHIstory mchat = datasource.createChat(chatdata);
										messages.add(mchat);
									} catch (Exception e) {
										e.printStackTrace();
										HashMap<String, String> chatdata = new HashMap<String, String>();
										chatdata.put("sender", chat_me);
										chatdata.put("typepackage", "6");
										chatdata.put("package", object.toString());
										chatdata.put("receiver", chat_id);
										chatdata.put("user_see", "0");
										chatdata.put("created_at", Config.getDateTime());
										chatdata.put("name_display", chat_name);
										chatdata.put("path", "");
										ChatHIstory mchat = datasource.createChat(chatdata);
										messages.add(mchat);
									}
								} else {
									// not authenticated: stored as unsent
									
									try {
										// sendMessage is still attempted here; its failure is only
										// printed, and the finally block stores the row as type 6
										// either way.
										String encodedmsg = Base64.encodeToString(
												object.toString().getBytes("UTF-8"), Base64.DEFAULT);
										mchat.sendMessage(encodedmsg);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										HashMap<String, String> chatdata = new HashMap<String, String>();
										chatdata.put("sender", chat_me);
										chatdata.put("typepackage", "6");
										chatdata.put("package", object.toString());
										chatdata.put("receiver", chat_id);
										chatdata.put("user_see", "0");
										chatdata.put("created_at", Config.getDateTime());
										chatdata.put("name_display", chat_name);
										chatdata.put("path", "");
										ChatHIstory mchat = datasource.createChat(chatdata);
										messages.add(mchat);
									}

								}
								// A new MyAdapter is built instead of only notifying, because its
								// constructor reruns setDateinrow to mark which rows start a new
								// day.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter = new MyAdapter(LiveChat.this,messages);
										list.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										list.setSelection(adapter.getCount() - 1);
									}
								});
								
								// Cleared only after a row is stored; when the outer catch runs
								// instead, the text stays for another try.
								chatET.setText("");

							} catch (Exception e) {
								// Reached when the connection or roster lookups throw. After a
								// successful login initChat recreates mchat, and the user has to
								// press send again.
								Config.msmack.ClearConnect();
								if (Config.msmack.Login(Config.msmack.muser, Config.msmack.mpass)) {
									initChat();
								}
							}
						} else {
							Config.LogE(TAG, "msg trim lenght=0");
						}
					} else {
						Config.LogE(TAG, "msg null");
					}

				}
			});
			// Decides whether the show-previous button appears while the first row is at the top,
			// by comparing the stored row count with limit. With 23 stored rows and limit 10 it
			// shows; after three presses limit is 25 and it hides.
			list.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Only two states are handled: button hidden before any press, or button shown
					// after a press. A button shown before any press stays shown until pressed,
					// and one hidden after a press is not shown again.
					if (btn_showprevious.getVisibility() == View.GONE
							&& frist == 0) {
						if (firstVisibleItem == 0) {
							// This two-argument call returns a count and is queried on every
							// scroll callback while the top row is visible.
							if (datasource.getOneChatHis(chat_me, chat_id) > limit) {
								btn_showprevious.setVisibility(View.VISIBLE);
							} else {
								btn_showprevious.setVisibility(View.GONE);
							}

						}
					} else if (btn_showprevious.getVisibility() == View.VISIBLE
							&& frist == 1) {

						if (firstVisibleItem == 0) {
							if (datasource.getOneChatHis(chat_me, chat_id) > limit) {
								btn_showprevious.setVisibility(View.VISIBLE);
							} else {
								btn_showprevious.setVisibility(View.GONE);
							}

						}

					}

				}
			});
			btn_chat_plus = (ImageView) findViewById(R.id.btn_chat_plus);
			menuhidden_chat = (LinearLayout) findViewById(R.id.menuhidden_chat);
			choosefile = (ImageView) findViewById(R.id.choosefile);
			choose_clip=(ImageView) findViewById(R.id.choose_clip);
			btn_location=(ImageView) findViewById(R.id.btn_location);
			menuhidden_chat.setVisibility(View.GONE);
			// Toggles the plus menu. Opening it hides the keyboard and swaps the icon to the
			// cancel image; closing it shows the keyboard again.
			btn_chat_plus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (menuhidden_chat.getVisibility() == View.VISIBLE) {
						menuhidden_chat.setVisibility(View.GONE);
						btn_chat_plus
								.setImageResource(R.drawable.btn_chat_plus);
						imm.showSoftInput(chatET, 0);

					} else {
						menuhidden_chat.setVisibility(View.VISIBLE);
						btn_chat_plus
								.setImageResource(R.drawable.btn_chat_plus_cancel);
						imm.hideSoftInputFromWindow(chatET.getWindowToken(), 0);
					}

				}
			});
			// The three menu buttons share MenuPlus, which tells them apart by comparing the
			// touched view.
			choosefile.setOnTouchListener(MenuPlus);
			choose_clip.setOnTouchListener(MenuPlus);
			btn_location.setOnTouchListener(MenuPlus);
			
			// Loads 5 more older rows: keeps the current first visible index, sets frist, raises
			// limit, then reloads and sorts. Running uploads hold row positions, so each is
			// shifted by the number of rows added before the new adapter is set. The selection
			// goes back to the same index, so with 5 rows added above, the view now shows rows 5
			// positions earlier in the conversation.
			btn_showprevious.setOnClickListener(new OnClickListener() {

				private int pos=0;

				@Override
				public void onClick(View arg0) {
					pos = list.getFirstVisiblePosition();
					frist = 1;
					limit = limit + 5;
					// Row count before the reload, used to work out how far the upload indices
					// move.
					int shown = messages.size();
					messages = datasource
							.getOneChatHis(chat_me, chat_id, limit);
					Collections.sort(messages,
							new Comparator<ChatHIstory>() {
								public int compare(ChatHIstory o1,
										ChatHIstory o2) {
									return o1.getDateTime().compareTo(
											o2.getDateTime());
								}
							});
					// the older rows now shown come first, so a row being sent moves down by as many
					for (SendFile task : sending) {
						// With 10 rows shown and 15 loaded, an upload at row 9 moves to row 14.
						task.mIndex += messages.size() - shown;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter = new MyAdapter(LiveChat.this,messages);
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							list.setSelection(pos);

						}
					});
				}
			});
			Config.LogD(
					TAG,
					LoadC.getSERVER().get("app") + "/account/userImage/"
							+ StringUtils.parseName(chat_id));
			// Downloads the peer's picture off the main thread from the "app" server's
			// /account/userImage/ path plus the local part of chat_id, at full size since
			// inSampleSize is 1. Any error leaves chat_pic null. onPostExecute rebuilds the
			// adapter so receiver rows pick up the picture, then scrolls to the newest row.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					BitmapFactory.Options resample = new BitmapFactory.Options();
					resample.inSampleSize = 1;
					try {
						chat_pic = BitmapFactory.decodeStream(
								(InputStream) new URL(LoadC.getSERVER().get(
										"app")
										+ "/account/userImage/"
										+ StringUtils.parseName(chat_id))
										.getContent(), null, resample);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void res) {
					adapter = new MyAdapter(LiveChat.this,messages);
					list.setAdapter(adapter);
					list.setSelection(adapter.getCount() - 1);
					
				}
			}.execute(null, null, null);

		} else {
			// No extras means no peer to chat with.
			finish();
		}

	}

	/**
	 * Opens a Smack chat with chat_id through the connection's ChatManager, passing no listener.
	 * If anything throws, it clears the connection and logs in again with the stored credentials
	 * but does not retry the chat, so mchat keeps its previous value.
	 */
	private void initChat() {
		try {
			ChatManager chatManager = ChatManager.getInstanceFor(Config.msmack
					.GetConnection());
			Config.LogD(TAG, "chat_id:" + chat_id);
			mchat = chatManager.createChat(chat_id, null);
		} catch (Exception e) {
			Config.msmack.ClearConnect();
			Config.msmack.Login(Config.msmack.muser, Config.msmack.mpass);
		}
	}
	/**
	 * Opens a picker over external video media; the chosen item comes back to onActivityResult
	 * under REQUEST_UPLOADVDO.
	 */
	protected void showClipChooser() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.setType("video/*");
		startActivityForResult(Intent.createChooser(intent, "Select file to upload "), REQUEST_UPLOADVDO);
	}
	/**
	 * Shared touch handler for the plus menu's three buttons. ACTION_DOWN switches the background
	 * and the touched button's icon to the active images, and ACTION_CANCEL switches them back.
	 * ACTION_UP switches them back, closes the menu and starts the image picker, the video picker
	 * or Location_Activity. Returning true on ACTION_DOWN is what brings the later ACTION_UP or
	 * ACTION_CANCEL.
	 */
	OnTouchListener MenuPlus = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {

			boolean action = false;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				action = true;
				v.setBackgroundResource(R.drawable.boxicon_yellow);
				if(v.equals(choosefile)){
					choosefile.setImageResource(R.drawable.pic_active);
				}else if(v.equals(choose_clip)){
					choose_clip.setImageResource(R.drawable.vdo_active);
					
				}else if(v.equals(btn_location)){
					btn_location.setImageResource(R.drawable.btn_location_active);
				}
				
				break;
			case MotionEvent.ACTION_UP:
				action = true;
				v.setBackgroundResource(R.drawable.boxicon_white);
				if(v.equals(choosefile)){
					choosefile.setImageResource(R.drawable.pic);
				}else if(v.equals(choose_clip)){
					choose_clip.setImageResource(R.drawable.vdo);
				}else if(v.equals(btn_location)){
					btn_location.setImageResource(R.drawable.btn_location);
				}
				menuhidden_chat.setVisibility(View.GONE);
				btn_chat_plus.setImageResource(R.drawable.btn_chat_plus);
				if(v.equals(choosefile)){
					showFileChooser();					
				}else if(v.equals(choose_clip)){
					showClipChooser();
				}else if(v.equals(btn_location)){
					Intent intent_loc = new Intent(LiveChat.this,Location_Activity.class);
					startActivityForResult(intent_loc, REQUEST_LOCATION);
				}
				
				break;
			case MotionEvent.ACTION_CANCEL:
				action = true;
				v.setBackgroundResource(R.drawable.boxicon_white);
				if(v.equals(choosefile)){
					choosefile.setImageResource(R.drawable.pic);

				}else if(v.equals(choose_clip)){
					choose_clip.setImageResource(R.drawable.vdo);
				}else if(v.equals(btn_location)){
					btn_location.setImageResource(R.drawable.btn_location);
				}
				
				break;
			}

			return action;
		}

		
	};
	/**
	 * Builds, without showing, a full-screen untitled dialog from dialog_resend. Android requires
	 * requestFeature before setContentView, so the window is set up first. Callers look up
	 * alert_retry_btn_resend and alert_retry_btn_delete in it and call show themselves.
	 */
	private Dialog SetAlertRetry() {
		Dialog alertDialog = new Dialog(LiveChat.this);
		Window window = alertDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().setBackgroundColor(
				LiveChat.this.getResources().getColor(R.color.bg_white35));
		WindowManager.LayoutParams WMLP = window.getAttributes();
		WMLP.gravity = Gravity.CENTER;
		WMLP.width = WindowManager.LayoutParams.MATCH_PARENT;
		WMLP.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(WMLP);
		alertDialog.setContentView(R.layout.dialog_resend);
		alertDialog.setCancelable(true);
		return alertDialog;
	}

	/**
	 * Reloads the newest limit rows from ChatDataSource, sorts them oldest first, rebuilds the
	 * adapter and scrolls to the last row. It touches views directly, so callers run it on the UI
	 * thread. The reload replaces the row objects with the ones ChatDataSource returns.
	 */
	private void Refreshlist() {
		messages.clear();
		messages = datasource.getOneChatHis(chat_me, chat_id, limit);
		Collections.sort(messages, new Comparator<ChatHIstory>() {
			public int compare(ChatHIstory o1, ChatHIstory o2) {

				return o1.getDateTime().compareTo(o2.getDateTime());
			}
		});
		adapter = new MyAdapter(LiveChat.this,messages);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		list.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Undoes onCreate: clears Config.LiveChat_User, calls ClearCreateChatOneToOne to match
	 * CreateChatOneToOne, and closes the data source.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Config.LiveChat_User = "";
		Config.msmack.ClearCreateChatOneToOne();
		datasource.close();
	}

	/**
	 * Calls networkAvailable on the shared client each time the screen returns; failures are
	 * printed and ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			Config.msmack.networkAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back first closes an open plus menu and resets its icon; only a later press finishes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (menuhidden_chat.getVisibility() == View.VISIBLE) {
			menuhidden_chat.setVisibility(View.GONE);
			btn_chat_plus.setImageResource(R.drawable.btn_chat_plus);
		} else {

			finish();
		}
	}

	/**
	 * Sets mchat to null, then recreates it only when the connection is authenticated, so after a
	 * call on an unauthenticated connection mchat is null. Exceptions from the connection lookup
	 * reach the caller.
	 */
	public void CreateChat() throws Exception {
		mchat = null;
		if (Config.msmack.GetConnection().isAuthenticated()) {
			ChatManager chatManager = ChatManager.getInstanceFor(Config.msmack
					.GetConnection());
			mchat = chatManager.createChat(chat_id, null);
		}
	}
	/**
	 * Opens a picker over external image media; the result comes back under REQUEST_UPLOADPHOTO.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(
				Intent.createChooser(intent, "Select file to upload "),
				REQUEST_UPLOADPHOTO);
	}
	/**
	 * Turns a picked content Uri into a file path by reading the DATA column of its first row. It
	 * returns null when the query gives no cursor or no DATA column, and onActivityResult then
	 * starts no upload. The cursor comes from managedQuery, so the activity manages its lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Handles the three picker results. A location string is sent at once. A photo or video is
	 * resolved to a path and handed to a new SendFile, whose constructor adds the pending row on
	 * this thread before execute starts the upload.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOCATION:
			if (resultCode == RESULT_OK) {
				// The location extra is sent as Base64 of its UTF-8 bytes and stored as type 1
				// with the string as package. getView parses that package as JSON and shows its
				// "name" field.
				String result = data.getStringExtra("location");
				
				if(result.trim().length()>0){
					try {
						// Unlike text, a location is not stored when unauthenticated; only the
						// chat_error toast appears.
						if(Config.msmack.GetConnection().isAuthenticated()){
							String encodedmsg = Base64.encodeToString(result.getBytes("UTF-8"), Base64.DEFAULT);
							mchat.sendMessage(encodedmsg);
							HashMap<String, String> chatdata = new HashMap<String, String>();
							chatdata.put("sender", chat_me);
							chatdata.put("typepackage", "1");
							chatdata.put("package", result);
							chatdata.put("receiver", chat_id);
							chatdata.put("user_see", "0");
							chatdata.put("created_at", Config.getDateTime());
							chatdata.put("name_display", chat_name);
							chatdata.put("path", "");
							ChatHIstory mchat = datasource.createChat(chatdata);
							messages.add(mchat);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new MyAdapter(LiveChat.this,messages);
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									list.setSelection(adapter.getCount() - 1);
								}
							});
							// Also clears any text typed before the location was chosen.
							chatET.setText("");
						}else{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_error), Toast.LENGTH_LONG).show();
						}
						
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
			break;
		case REQUEST_UPLOADPHOTO:
			if (resultCode == RESULT_OK && data != null) {
				// Get the Uri of the selected file
				Uri selectedImageUri = data.getData();
				// Reset first, so a failed lookup leaves null and no upload starts.
				selectedPath1 = null;
				selectedPath1 = getPath(selectedImageUri);

				Config.LogE(TAG, "pathphoto:" + selectedPath1);
				// Mfile 0 marks an image, so SendFile adds a type 2 pending row.
				if (selectedPath1 != null)
					new SendFile(selectedPath1, selectedImageUri,0).execute();
			}
			break;
			case REQUEST_UPLOADVDO:
			if (resultCode == RESULT_OK && data != null) {
				// Get the Uri of the selected file
				Uri selectedImageUri = data.getData();
				selectedPath1 = null;
				selectedPath1 = getPath(selectedImageUri);

				Config.LogE(TAG, "pathvdo:" + selectedPath1);
				// Mfile 1 marks a video, so SendFile adds a type 4 pending row.
				if (selectedPath1 != null)
					new SendFile(selectedPath1, selectedImageUri,1).execute();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores an incoming message if it comes from chat_id. The body is Base64 of UTF-8 JSON, and
	 * its "type" maps to a stored type: 0 text to 0, 1 location to 1, 2 image to 3, 3 video to 5.
	 * Invalid JSON or a missing or other type stores nothing, and a body that is not Base64 throws
	 * into the outer catch. Rows carry the receive time from Config.getDateTime. The list is
	 * appended on the calling thread and the adapter is rebuilt through runOnUiThread.
	 */
	public void RecieveMessage(Packet packet) {
		Message message = (Message) packet;
		// Bare addresses drop any resource part, so the sender can compare equal to chat_id.
		String fromName = StringUtils.parseBareAddress(message.getFrom());
		String ToName = StringUtils.parseBareAddress(message.getTo());
		try {
		Roster roster=Config.msmack.GetRoster();
			RosterEntry entry=roster.getEntry(fromName);
			// Roster name when the sender is in the roster, otherwise the bare address; it becomes
			// the row's name_display.
			String name = entry != null ? entry.getName() : fromName;
			Config.LogD(TAG, "Got text [" + message.getBody() + "] from [" + name + "]");
			if (fromName.equals(chat_id)){
				JSONObject jobject = null;
				if (message.getBody() != null) {
					
					try {
						byte[] data = Base64.decode(message.getBody(), Base64.DEFAULT);
						String encodemsg = new String(data, "UTF-8");
						jobject = new JSONObject(encodemsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (jobject != null) {
					
					if (jobject.has("type")
							&& (!jobject.isNull("type"))) {
						if (jobject.optInt("type") == 0) {
							// text
							HashMap<String, String> chatdata = new HashMap<String, String>();
							chatdata.put("sender", fromName);
							// The decoded JSON is stored whole as package; getView reads its "msg"
							// field.
							chatdata.put("typepackage", "0");
							chatdata.put("package", jobject.toString());
							chatdata.put("receiver", ToName);
							chatdata.put("user_see", "0");
							chatdata.put("created_at", Config.getDateTime());
							chatdata.put("name_display", name);
							chatdata.put("path", "");
							ChatHIstory mchat = datasource.createChat(chatdata);
							messages.add(mchat);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new MyAdapter(LiveChat.this,messages);
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									list.setSelection(adapter.getCount() - 1);
								}
							});
						} else if (jobject.optInt("type") == 1) {
							// location
							HashMap<String, String> chatdata = new HashMap<String, String>();
							chatdata.put("sender", fromName);
							chatdata.put("typepackage", "1");
							chatdata.put("package", jobject.toString());
							chatdata.put("receiver", ToName);
							chatdata.put("user_see", "0");
							chatdata.put("created_at", Config.getDateTime());
							chatdata.put("name_display", name);
							chatdata.put("path", "");
							ChatHIstory mchat = datasource.createChat(chatdata);
							messages.add(mchat);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new MyAdapter(LiveChat.this,messages);
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									list.setSelection(adapter.getCount() - 1);
								}
							});
							
						} else if (jobject.optInt("type") == 2) {
							// image file
							HashMap<String, String> chatdata = new HashMap<String, String>();
							chatdata.put("sender", fromName);
							// Incoming media is stored with the uploaded types 3 and 5, the same
							// types an own upload reaches after SendFile succeeds, so getView
							// draws them from their "url" without a progress bar.
							chatdata.put("typepackage", "3");
							chatdata.put("package", jobject.toString());
							chatdata.put("receiver", ToName);
							chatdata.put("user_see", "0");
							chatdata.put("created_at", Config.getDateTime());
							chatdata.put("name_display", name);
							chatdata.put("path", "");
							ChatHIstory mchat = datasource.createChat(chatdata);
							messages.add(mchat);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new MyAdapter(LiveChat.this,messages);
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									list.setSelection(adapter.getCount() - 1);
								}
							});
							
							
						} else if (jobject.optInt("type") == 3) {
							// video file
							HashMap<String, String> chatdata = new HashMap<String, String>();
							chatdata.put("sender", fromName);
							// Video is stored as type 5, and getView opens its "url" on tap.
							chatdata.put("typepackage", "5");
							chatdata.put("package", jobject.toString());
							chatdata.put("receiver", ToName);
							chatdata.put("user_see", "0");
							chatdata.put("created_at", Config.getDateTime());
							chatdata.put("name_display", name);
							chatdata.put("path", "");
							ChatHIstory mchat = datasource.createChat(chatdata);
							messages.add(mchat);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new MyAdapter(LiveChat.this,messages);
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									list.setSelection(adapter.getCount() - 1);
								}
							});
						} 
					}
					
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * True when the Uri's authority is the Android media documents provider; the comparison does
	 * not throw on a null authority.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	/**
	 * Reads the "_data" column of the first row matching selection and selectionArgs, or returns
	 * null when there is no cursor or no row. The finally block closes the cursor even when
	 * getColumnIndexOrThrow throws because the column is missing.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	/**
	 * Holds the child views of one inflated livechat_row and is stored as that row's tag, so
	 * recycled rows skip the findViewById calls. The sender views draw own messages and the
	 * receiver views the peer's. chatsender_progress_image carries the upload preview and
	 * chat_sender_send_f the retry icon.
	 */
	class ViewHolder {
		CircleImageView sender_pic;
		CircleImageView receiver_pic;
		FontAppTextView chat_sender_descript;
		FontAppTextView chat_receiver_descript;
		FontAppTextView chat_sender_time;
		FontAppTextView chat_receiver_time;
		FontAppTextView chat_day_time;
		LinearLayout sender_group;
		LinearLayout receiver_group;
		ImageView chat_sender_file_image;
		ImageView chat_receiver_file_image;
		ImageView chat_sender_file_vdo;
		ImageView chat_receiver_file_vdo;
		FontAppTextView chat_sender_file_stat;
		FontAppTextView chat_receiver_file_image_stat;
		LinearLayout chat_receiver_for_file;
		LinearLayout chat_receiver_for_image;
		LinearLayout chat_sender_for_file;
		LinearLayout chat_sender_for_image;
		LinearLayout chat_sender_file_g;
		LinearLayout chat_receiver_file_g;
		FontAppTextView chat_receiver_file_name;
		FontAppTextView chat_sender_file_name;
		ProgressBar chat_sender_progress;
		ImageView chatsender_progress_image;
		ImageView chat_sender_send_f;

	}
	/**
	 * List adapter over the chat rows. It keeps the list it is given, so rows appended to messages
	 * show through it. Each constructor runs setDateinrow, which is why callers build a new
	 * adapter after changing the list instead of only notifying. getView picks the own or peer
	 * layout by comparing the sender with chat_me, then draws by stored type.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;  
		private List<ChatHIstory> MyAdaptermessages;
		private Bitmap MthumbImage = null;
		private ImageLoader imageLoader;

		public MyAdapter(Context context, List<ChatHIstory> messages) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			MyAdaptermessages = messages;
			mInflater = LayoutInflater.from(context);
			imageLoader=new ImageLoader(context);
			setDateinrow();

		}
		// Marks each message that starts a new day so its date header is shown.
		private void setDateinrow(){
			// The first row always gets a date header. Each later row compares its date with the
			// previous row's: the text of getDateTimeShow before the first space, split on "/" and
			// read as year, month and day. If parsing fails, that row gets no header.
			for (int xx = 0; xx < MyAdaptermessages.size(); xx++) {
				ChatHIstory mobj = MyAdaptermessages.get(xx);
				if (xx==0) {
					mobj.setShowDate();
				}else{
					try {
						String[] date = Config.getDateTimeShow(mobj.getTime()).split(" ")[0].split("/");
						int current_date_day = Integer.parseInt(date[2]);
						int current_date_month = Integer.parseInt(date[1]);
						int current_date_year = Integer.parseInt(date[0]);
						ChatHIstory Pre_MesObject = MyAdaptermessages.get(xx-1);
						String[] pre_date = Config.getDateTimeShow(Pre_MesObject.getTime()).split(" ")[0].split("/");
						int pre_date_day = Integer.parseInt(pre_date[2]);
						int pre_date_month = Integer.parseInt(pre_date[1]);
						int pre_date_year = Integer.parseInt(pre_date[0]);
						if(!(current_date_day==pre_date_day && current_date_month==pre_date_month && current_date_year==pre_date_year)){
							mobj.setShowDate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		/**
		 * Same as the first constructor, but also keeps thumbImage in MthumbImage.
		 */
		public MyAdapter(Context context, List<ChatHIstory> messages,
				Bitmap thumbImage) {
			MyAdaptermessages = messages;
			mInflater = LayoutInflater.from(context);
			imageLoader=new ImageLoader(context);
			MthumbImage = thumbImage;
			setDateinrow();
		}

		public int getCount() {

			return MyAdaptermessages.size();
		}

		public Object getItem(int position) {
			return MyAdaptermessages.get(position);
		}

		/**
		 * Writes an upload's percentage into the row at mpos; SendFile calls it with its mIndex
		 * and then notifies the list.
		 */
		public void setprogress(int mpos, int pb) {
			MyAdaptermessages.get(mpos).setFile_Progress(pb);
		}
		
		/**
		 * Row ids are positions, so they change whenever rows are added above.
		 */
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Get the view in the suppied position in the list.
		 */
		public View getViewByPosition(int pos, ListView listView) {
			// For a row on screen, returns the ListView child at pos minus the first visible
			// position: with rows 8 to 12 visible, pos 10 gives child 2. Otherwise it asks the
			// adapter for a fresh view that is not attached to the list, so changes made to it do
			// not show.
			final int firstListItemPosition = listView.getFirstVisiblePosition();
			final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
			 
			if (pos < firstListItemPosition || pos > lastListItemPosition ) {
				return listView.getAdapter().getView(pos, null, listView);
			} else {
				final int childIndex = pos - firstListItemPosition;
				return listView.getChildAt(childIndex);
			}
		}
		
		public View getView(final int mpos, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.
			ViewHolder holder;

			// Rows are recycled: a new row is inflated once with its ViewHolder kept as tag, and a
			// reused row gets its holder back. The branches below then set the visibility of each
			// part they rely on.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.livechat_row, null);
				// Creates a ViewHolder and stores references to the children
				// views

				holder = new ViewHolder();
				holder.sender_group = (LinearLayout) convertView
						.findViewById(R.id.chat_sender);
				holder.receiver_group = (LinearLayout) convertView
						.findViewById(R.id.chat_receiver);
				holder.chat_receiver_descript = (FontAppTextView) convertView
						.findViewById(R.id.chat_receiver_descript);
				holder.chat_sender_descript = (FontAppTextView) convertView
						.findViewById(R.id.chat_sender_descript);

				holder.sender_pic = (CircleImageView) convertView
						.findViewById(R.id.sender_pic);
				holder.receiver_pic = (CircleImageView) convertView
						.findViewById(R.id.receiver_pic);
				holder.chat_sender_file_image = (ImageView) convertView
						.findViewById(R.id.chat_sender_file_image);
				holder.chat_sender_file_vdo = (ImageView) convertView
						.findViewById(R.id.chat_sender_file_vdo);
				holder.chat_receiver_file_image = (ImageView) convertView
						.findViewById(R.id.chat_receiver_file_image);
				holder.chat_receiver_file_vdo = (ImageView) convertView
						.findViewById(R.id.chat_receiver_file_vdo);
				holder.chat_sender_file_stat = (FontAppTextView) convertView
						.findViewById(R.id.chat_sender_file_stat);
				holder.chat_receiver_file_image_stat = (FontAppTextView) convertView
						.findViewById(R.id.chat_receiver_file_image_stat);
				holder.chat_receiver_for_file = (LinearLayout) convertView
						.findViewById(R.id.chat_receiver_for_file);
				holder.chat_sender_for_file = (LinearLayout) convertView
						.findViewById(R.id.chat_sender_for_file);
				holder.chat_receiver_for_image = (LinearLayout) convertView
						.findViewById(R.id.chat_receiver_for_image);
				holder.chat_sender_for_image = (LinearLayout) convertView
						.findViewById(R.id.chat_sender_for_image);
				holder.chat_sender_file_g = (LinearLayout) convertView
						.findViewById(R.id.chat_sender_file_g);
				holder.chat_receiver_file_g = (LinearLayout) convertView
						.findViewById(R.id.chat_receiver_file_g);
				holder.chat_sender_progress = (ProgressBar) convertView
						.findViewById(R.id.chat_sender_progress);
				holder.chatsender_progress_image = (ImageView) convertView
						.findViewById(R.id.chatsender_progress_image);
				holder.chat_receiver_time = (FontAppTextView) convertView
						.findViewById(R.id.chat_receiver_time);
				holder.chat_sender_time = (FontAppTextView) convertView
						.findViewById(R.id.chat_sender_time);
				holder.chat_day_time = (FontAppTextView) convertView
						.findViewById(R.id.chat_day_time);
				holder.chat_sender_send_f=(ImageView) convertView.findViewById(R.id.chat_sender_send_f);
				
				
				// The holder rides on the row as its tag, so the reuse branch and SendFile's
				// preview code can reach the child views.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind the data efficiently with the holder
			final ChatHIstory MesObject = MyAdaptermessages
					.get(mpos);
			// getDateTimeShow's text is split on spaces; the second piece is the clock time shown
			// beside the bubble.
			String[] time = Config.getDateTimeShow(MesObject.getTime()).split(
					" ");
			// For a row that starts a new day, FormatDaytime is split on spaces into weekday, day
			// and month number. An English weekday becomes days[0] for Monday through days[6] for
			// Sunday, an unknown one stays as is, and month number m becomes months[m-1]. Any
			// parse or index error shows "unknow" instead.
			if(MesObject.getShowDate()){
				try {
					String[] timeshow=MesObject.FormatDaytime().split(" ");
					Config.LogD(TAG, "time:"+MesObject.getTime());
					Config.LogD(TAG, "time split:"+MesObject.getTime());
					Config.LogD(TAG, "timeshow:"+MesObject.FormatDaytime());
					String show_day = timeshow[0];
					if(show_day.equals("Monday")){
						show_day=days[0];
					}else if(show_day.equals("Tuesday")){
						show_day=days[1];
					}else if(show_day.equals("Wednesday")){
						show_day=days[2];
					}else if(show_day.equals("Thursday")){
						show_day=days[3];
					}else if(show_day.equals("Friday")){
						show_day=days[4];
					}else if(show_day.equals("Saturday")){
						show_day=days[5];
					}else if(show_day.equals("Sunday")){
						show_day=days[6];
					}
					String show_date = timeshow[1];
					String show_month =  months[Integer.parseInt(timeshow[2])-1];
					holder.chat_day_time.setText(show_day+" "+show_date+" "+show_month);
					holder.chat_day_time.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					holder.chat_day_time.setText("unknow");
					holder.chat_day_time.setVisibility(View.VISIBLE);

				}
				
			}else{
				holder.chat_day_time.setText("");
				holder.chat_day_time.setVisibility(View.GONE);

			}
			
			// Own messages are those whose sender equals chat_me. The stored type then picks text
			// (0), unsent text (6), location (1), uploaded image (3), uploaded video (5) or a
			// pending upload (2 image, 4 video).
			if (MesObject.getSender().equals(chat_me)) {
				holder.chat_sender_time.setText(time[1]);
				holder.chat_sender_time.setVisibility(View.VISIBLE);
				
				holder.chat_sender_file_image
						.setImageResource(R.drawable.default_thumbnail);
				holder.chatsender_progress_image.setVisibility(View.GONE);
				holder.sender_pic.setVisibility(View.GONE);
				holder.sender_group.setVisibility(View.VISIBLE);
				holder.receiver_group.setVisibility(View.GONE);

				// Plain text shows the "msg" field of the stored JSON, or empty text when the JSON
				// does not parse. A long press asks to delete the row.
				if (MesObject.getType() == 0) {
					// Sender TXT
					try {

						JSONObject jobject = new JSONObject(
								MesObject.getPackage());

						holder.chat_sender_descript.setText("" + jobject.optString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
						holder.chat_sender_descript.setText("");
					}
					holder.chat_sender_descript
							.setVisibility(View.VISIBLE);
					holder.chat_sender_progress.setVisibility(View.GONE);
					holder.chat_sender_file_g.setVisibility(View.GONE);
					holder.chat_sender_descript.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							DeleteRow(MesObject);
							return false;
						}
					});
				}else if (MesObject.getType() == 6) {
					// Sender TXT not sent
					holder.chat_sender_time.setText("");
					// Unsent text hides the time and shows the retry icon, which opens the
					// resend-or-delete dialog.
					holder.chat_sender_time.setVisibility(View.GONE);
					holder.chat_sender_send_f.setVisibility(View.VISIBLE);
					try {

						JSONObject jobject = new JSONObject(
								MesObject.getPackage());

						holder.chat_sender_descript.setText("" + jobject.optString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
						holder.chat_sender_descript.setText("");
					}
					holder.chat_sender_descript
							.setVisibility(View.VISIBLE);
					holder.chat_sender_progress.setVisibility(View.GONE);
					holder.chat_sender_file_g.setVisibility(View.GONE);
					holder.chat_sender_descript.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							DeleteRow(MesObject);
							return false;
						}
					});
					holder.chat_sender_send_f.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
					final Dialog malertDialog=SetAlertRetry();
					View.OnClickListener RetryOnClick=new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// A tapped button is made unclickable while it is handled, so a second
							// tap is ignored, then made clickable again before the dialog closes.
							if(v.isClickable()){
								v.setClickable(false);
								if(v.equals((FontAppTextView)(malertDialog.findViewById(R.id.alert_retry_btn_resend)))){
									//resend 
									JSONObject object=new JSONObject();
									try {
										// Resending reuses the stored JSON, so the peer gets the
										// same {"type":0,"msg":...} as a first send. The list
										// reloads only when UpdateFiletoSuccess for this row
										// returns 1. When unauthenticated or on any error, a toast
										// appears and the row stays unsent.
										object =new JSONObject(MesObject.getPackage());
										if (Config.msmack.GetConnection().isAuthenticated()){
											String encodedmsg = Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.DEFAULT);
											mchat.sendMessage(encodedmsg);
											if(datasource.UpdateFiletoSuccess(MesObject,2)==1){
												Refreshlist();
											}
										}else{
											Toast.makeText(LiveChat.this, getResources().getString(R.string.alert_retry_btn_resend), Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Config.LogE(TAG, "type msg json error");
										Toast.makeText(LiveChat.this, getResources().getString(R.string.alert_retry_btn_resend), Toast.LENGTH_LONG).show();
									}catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(LiveChat.this, getResources().getString(R.string.alert_retry_btn_resend), Toast.LENGTH_LONG).show();
									}
									
								}else if(v.equals((FontAppTextView)(malertDialog.findViewById(R.id.alert_retry_btn_delete)))){
									//delete
									Config.LogD(TAG, "delete");
									// DeleteRow only shows its confirmation here; the list reloads
									// now, and again after the user confirms.
									DeleteRow(MesObject);
									Refreshlist();
								}
								v.setClickable(true);
								malertDialog.dismiss();
							}
							
						}
					};
					malertDialog.findViewById(R.id.alert_retry_btn_resend).setOnClickListener(RetryOnClick);
					
					malertDialog.findViewById(R.id.alert_retry_btn_delete).setOnClickListener(RetryOnClick);
					malertDialog.show();
					
							}
						});
				}else if (MesObject.getType() == 1) {
					// Sender location
					holder.chat_sender_descript.setVisibility(View.VISIBLE);
					holder.chat_sender_progress.setVisibility(View.GONE);
					holder.chat_sender_file_g.setVisibility(View.GONE);
					try {

						final JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						holder.chat_sender_descript.setText("Address:"
								+ jobject.optString("name"));
						holder.chat_sender_descript
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent_loc = new Intent(
												LiveChat.this,
												Location_Activity.class);
										intent_loc.putExtra("edit_loc", false);
										intent_loc.putExtra("loc",
												jobject.toString());
										startActivityForResult(intent_loc,
												REQUEST_LOCATION);
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
						holder.chat_sender_descript.setText("Address:");
					}
					// This long press shows its own confirmation; pressing OK there calls
					// DeleteRow, which asks a second time before deleting.
					holder.chat_sender_descript.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							final Dialog Myalert = alert
									.showAlertDialogOKButton(LiveChat.this,
											getResources().getString(
													R.string.chat_delete));
							FontAppButton alert_bt_ok = (FontAppButton) Myalert
									.findViewById(R.id.alert_btn_ok);
							alert_bt_ok.setVisibility(View.VISIBLE);
							FontAppButton alert_bt_cancel = (FontAppButton) Myalert
									.findViewById(R.id.alert_btn_cancel);
							alert_bt_cancel.setVisibility(View.VISIBLE);
							alert_bt_ok
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											DeleteRow(MesObject);
											Myalert.dismiss();
											Refreshlist();
										}
									});
							alert_bt_cancel
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Myalert.dismiss();
										}
									});
							Myalert.show();
							return false;
						}
					});

				} else if (MesObject.getType() == 3) {
					// Sender image
					holder.chat_sender_send_f.setVisibility(View.GONE);
					// Uploaded image: the file group shows only its image part, which ImageLoader
					// fills from the JSON "url" with default_thumbnail until it arrives. A tap
					// opens LiveChat_ShowImage with that URL.
					holder.chat_sender_for_file.setVisibility(View.GONE);
					holder.chat_sender_file_stat.setVisibility(View.GONE);
					holder.chat_sender_progress.setVisibility(View.GONE);
					holder.chat_sender_descript.setVisibility(View.GONE);
					holder.chat_sender_file_g.setVisibility(View.VISIBLE);
					holder.chat_sender_for_image.setVisibility(View.VISIBLE);
					holder.chat_sender_file_image.setVisibility(View.VISIBLE);
					try {

						final JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						if (jobject != null) {
							final String mfile = jobject.optString("url");
							imageLoader.DisplayImage(mfile,
									holder.chat_sender_file_image,
									R.drawable.default_thumbnail);
							holder.chat_sender_file_image
									.setOnClickListener(new OnClickListener() {

										public void onClick(View arg0) {
											Intent i = new Intent(
													LiveChat.this,
													LiveChat_ShowImage.class);
											i.putExtra("imageurl", mfile);
											startActivity(i);
										}
									});
							holder.chat_sender_file_image.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View arg0) {
									DeleteRow(MesObject);
									return false;
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (MesObject.getType() == 5) {
					// Sender vdo
					holder.chat_sender_for_file.setVisibility(View.VISIBLE);
					// Uploaded video: only a video icon is shown, and a tap opens LiveChat_ShowVDO
					// with the JSON "url".
					holder.chat_sender_send_f.setVisibility(View.GONE);
					holder.chat_sender_for_image.setVisibility(View.GONE);
					holder.chat_sender_progress.setVisibility(View.GONE);
					holder.chat_sender_descript.setVisibility(View.GONE);
					holder.chat_sender_file_g.setVisibility(View.VISIBLE);
					holder.chat_sender_file_stat.setVisibility(View.GONE);
					holder.chat_sender_file_vdo.setVisibility(View.VISIBLE);
					try {

						final JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						if (jobject != null) {
							final String mfile = jobject.optString("url");
							holder.chat_sender_file_vdo
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent i = new Intent(
													LiveChat.this,
													LiveChat_ShowVDO.class);
											i.putExtra("vdourl", mfile);
											startActivity(i);
										}
									});
							holder.chat_sender_file_vdo.setOnLongClickListener(new OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View arg0) {
									DeleteRow(MesObject);
									return false;
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (MesObject.getType() == 2 || MesObject.getType() == 4) {
					// Sender file not uploaded yet
					if (MesObject.getPackage().equals("") ) {
						// A pending upload has an empty package until SendFile stores the link.
						// File status 0 means the upload is not running or has failed, so the
						// retry icon is shown. Any other status draws the progress bar from
						// getFile_Progress.
						if(MesObject.getFile_Status()==0){//error
							// เห็น retry+delete
							if(MesObject.getType()==4){
								//vdo
								holder.chat_sender_file_vdo
								.setImageResource(R.drawable.rsz_photo_video);
								holder.chat_sender_file_vdo.setVisibility(View.VISIBLE);
								holder.chat_sender_for_file.setVisibility(View.VISIBLE);
								holder.chat_sender_for_image.setVisibility(View.GONE);
								holder.chatsender_progress_image.setVisibility(View.GONE);
								
								holder.chat_sender_file_vdo.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										
									}
								});
								holder.chat_sender_send_f.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										
								final Dialog malertDialog=SetAlertRetry();
								View.OnClickListener RetryOnClick=new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if(v.isClickable()){
											v.setClickable(false);
											if(v.equals(malertDialog.findViewById(R.id.alert_retry_btn_resend))){
												//resend 
												try {
													if (Config.msmack.GetConnection().isAuthenticated()){
														// The resend task gets this row and its position
														// mpos, which it uses as its index for progress and
														// the final update.
														new SendFile(1,MesObject,true,mpos).execute();
													}else{
														Toast.makeText(LiveChat.this, getResources().getString(R.string.alert_retry_btn_resend), Toast.LENGTH_LONG).show();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												
											}else if(v.equals(malertDialog.findViewById(R.id.alert_retry_btn_delete))){
												//delete
												DeleteRow(MesObject);
												Refreshlist();
											}
											v.setClickable(true);
											malertDialog.dismiss();
										}
										
									}
								};
								malertDialog.findViewById(R.id.alert_retry_btn_resend).setOnClickListener(RetryOnClick);
								
								malertDialog.findViewById(R.id.alert_retry_btn_delete).setOnClickListener(RetryOnClick);
								malertDialog.show();
								
										}
									});
							}else if(MesObject.getType()==2){
								//image
								holder.chatsender_progress_image
								.setImageResource(R.drawable.default_thumbnail);
								// Image retry rows show default_thumbnail in the preview slot, in
								// place of any earlier preview.
								holder.chatsender_progress_image
								.setVisibility(View.VISIBLE);
								holder.chat_sender_file_image
								.setImageResource(R.drawable.default_thumbnail);
								holder.chat_sender_for_file.setVisibility(View.GONE);
								holder.chat_sender_for_image.setVisibility(View.GONE);
								
								holder.chat_sender_file_image.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										
									}
								});
								holder.chat_sender_send_f.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
								final Dialog malertDialog=SetAlertRetry();
								View.OnClickListener RetryOnClick=new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if(v.isClickable()){
											v.setClickable(false);
											if(v.equals(malertDialog.findViewById(R.id.alert_retry_btn_resend))){
												//resend 
												try {
													if (Config.msmack.GetConnection().isAuthenticated()){
														new SendFile(0,MesObject,true,mpos).execute();
													}else{
														Toast.makeText(LiveChat.this, getResources().getString(R.string.alert_retry_btn_resend), Toast.LENGTH_LONG).show();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												
											}else if(v.equals(malertDialog.findViewById(R.id.alert_retry_btn_delete))){
												//delete
												DeleteRow(MesObject);
												Refreshlist();
											}
											v.setClickable(true);
											malertDialog.dismiss();
										}
										
									}
								};
								malertDialog.findViewById(R.id.alert_retry_btn_resend).setOnClickListener(RetryOnClick);
								
								malertDialog.findViewById(R.id.alert_retry_btn_delete).setOnClickListener(RetryOnClick);
								malertDialog.show();
								
										}
									});
							}
							
										// Shared by both failed cases: hides progress and text,
										// shows the file group and the retry icon, and blanks the
										// time.
										holder.chat_sender_progress.setVisibility(View.GONE);
										holder.chat_sender_descript.setVisibility(View.GONE);
										holder.chat_sender_file_g.setVisibility(View.VISIBLE);
										holder.chat_sender_file_stat.setVisibility(View.GONE);
										holder.chat_sender_time.setText("");
										holder.chat_sender_time.setVisibility(View.GONE);
										holder.chat_sender_send_f.setVisibility(View.VISIBLE);
						}else{
							//ยังโหลดอยู่
							if(MesObject.getType()==4){
								// Video upload in progress: the video placeholder with a progress
								// bar, with the time and retry icon hidden.
								holder.chat_sender_send_f.setVisibility(View.GONE);
								holder.chat_sender_time.setVisibility(View.GONE);
								holder.chat_sender_descript.setVisibility(View.GONE);
								holder.chat_sender_file_vdo
								.setImageResource(R.drawable.rsz_photo_video);
								holder.chat_sender_file_vdo.setVisibility(View.VISIBLE);
								holder.chat_sender_for_file.setVisibility(View.VISIBLE);
								holder.chat_sender_for_image.setVisibility(View.GONE);
								holder.chat_sender_file_vdo.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										
									}
								});
								
								holder.chat_sender_progress.setProgress(MesObject
										.getFile_Progress());
								holder.chat_sender_progress.setVisibility(View.VISIBLE);
								holder.chat_sender_descript.setVisibility(View.GONE);
								holder.chat_sender_file_g.setVisibility(View.VISIBLE);
								holder.chat_sender_file_stat.setVisibility(View.GONE);
							}else if(MesObject.getType()==2){
								// Sending File View
								holder.chat_sender_send_f.setVisibility(View.GONE);
								// Image upload in progress: the preview slot holds the bitmap
								// SendFile places there, shown together with the progress bar.
								holder.chat_sender_time.setVisibility(View.GONE);
								holder.chat_sender_descript.setVisibility(View.GONE);
								holder.chat_sender_file_g.setVisibility(View.VISIBLE);
								holder.chat_sender_for_file.setVisibility(View.GONE);
								holder.chat_sender_for_image.setVisibility(View.GONE);
								holder.chat_sender_file_stat.setVisibility(View.GONE);
								holder.chat_sender_progress.setVisibility(View.VISIBLE);
								holder.chatsender_progress_image.setVisibility(View.VISIBLE);

								holder.chat_sender_progress.setProgress(MesObject
										.getFile_Progress());
								holder.chat_sender_file_image
										.setOnClickListener(new OnClickListener() {

											public void onClick(View arg0) {
												
											}
										});
							}
							
						}
					}
				}
			} else {
				// Receiver
				holder.chat_receiver_time.setText(time[1]);
				// Peer messages use the downloaded chat_pic when it is loaded, and profile_m
				// otherwise.
				holder.chat_receiver_time.setVisibility(View.VISIBLE);

				if (chat_pic != null) {

					holder.receiver_pic.setImageBitmap(chat_pic);
				} else {
					holder.receiver_pic.setImageResource(R.drawable.profile_m);
				}
				holder.sender_group.setVisibility(View.GONE);
				holder.receiver_group.setVisibility(View.VISIBLE);
				// Peer text reads the same "msg" field as own text.
				if (MesObject.getType() == 0) {//txt normal
					try {
						JSONObject jobject = new JSONObject(
								MesObject.getPackage());
					
						holder.chat_receiver_descript.setText(""
								+ jobject.optString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
						holder.chat_receiver_descript.setText("");
					}
					holder.chat_receiver_descript
							.setVisibility(View.VISIBLE);
					holder.chat_receiver_file_g.setVisibility(View.GONE);
					holder.chat_receiver_descript
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							DeleteRow(MesObject);
							return false;
						}
					});
				}else if (MesObject.getType() == 1) {
					// Receiver location
					
					try {
						// Peer location works like an own one. The long press is set again after
						// the try, so rows whose JSON fails to parse can still be deleted.
						final JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						holder.chat_receiver_descript.setText("Address:"
								+ jobject.optString("name"));
						holder.chat_receiver_descript
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent_loc = new Intent(
												LiveChat.this,
												Location_Activity.class);
										intent_loc.putExtra("edit_loc", false);
										intent_loc.putExtra("loc",
												jobject.toString());
										startActivityForResult(intent_loc,
												REQUEST_LOCATION);
									}
								});
						holder.chat_receiver_descript.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {

								DeleteRow(MesObject);
								return false;
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						holder.chat_receiver_descript.setText("Address:");
					}
					holder.chat_receiver_descript
							.setVisibility(View.VISIBLE);
					holder.chat_receiver_file_g.setVisibility(View.GONE);
					holder.chat_receiver_descript.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							DeleteRow(MesObject);
							return false;
						}
					});
				} else if (MesObject.getType() == 3) {//picture receiver
					// Peer image, loaded from the JSON "url" like an own uploaded image.
					holder.chat_receiver_descript.setVisibility(View.GONE);
					holder.chat_receiver_for_file.setVisibility(View.GONE);
					holder.chat_receiver_file_g.setVisibility(View.VISIBLE);
					holder.chat_receiver_for_image.setVisibility(View.VISIBLE);
					holder.chat_receiver_file_image_stat.setVisibility(View.GONE);
					try {
						JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						if (jobject != null) {
							final String mfile = jobject.optString("url");
							imageLoader.DisplayImage(mfile,
									holder.chat_receiver_file_image,
									R.drawable.default_thumbnail);
							holder.chat_receiver_file_image
									.setOnClickListener(new OnClickListener() {

										public void onClick(View arg0) {
											Intent i = new Intent(
													LiveChat.this,
													LiveChat_ShowImage.class);
											i.putExtra("imageurl", mfile);
											startActivity(i);
										}
									});
							holder.chat_receiver_file_image.setOnLongClickListener(new OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View arg0) {
									DeleteRow(MesObject);
									return false;
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if(MesObject.getType()==5){
					// vdo receiver
					holder.chat_receiver_descript.setVisibility(View.GONE);
					// Peer video: a tap opens LiveChat_ShowVDO with the JSON "url".
					holder.chat_receiver_for_file.setVisibility(View.VISIBLE);
					holder.chat_receiver_file_g.setVisibility(View.VISIBLE);
					holder.chat_receiver_for_image.setVisibility(View.GONE);
					holder.chat_receiver_file_image_stat.setVisibility(View.GONE);
					
					try {
						JSONObject jobject = new JSONObject(
								MesObject.getPackage());
						if (jobject != null) {
							
							final String mfile = jobject.optString("url");
							holder.chat_receiver_file_vdo
							.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									Intent i = new Intent(
											LiveChat.this,
											LiveChat_ShowVDO.class);
									i.putExtra("vdourl", mfile);
									startActivity(i);
								}
							});
							holder.chat_receiver_file_vdo.setOnLongClickListener(new OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View arg0) {
									DeleteRow(MesObject);
									return false;
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return convertView;
		}

		/**
		 * Asks for confirmation. OK deletes the row from ChatDataSource, closes the dialog and
		 * reloads the list; cancel only closes it.
		 */
		private void DeleteRow(final ChatHIstory mesobj) {
			final Dialog Myalert = alert.showAlertDialogOKButton(LiveChat.this,
					getResources().getString(R.string.chat_delete));
			FontAppButton alert_bt_ok = (FontAppButton) Myalert
					.findViewById(R.id.alert_btn_ok);
			alert_bt_ok.setVisibility(View.VISIBLE);
			FontAppButton alert_bt_cancel = (FontAppButton) Myalert
					.findViewById(R.id.alert_btn_cancel);
			alert_bt_cancel.setVisibility(View.VISIBLE);
			alert_bt_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					datasource.deleteRowChat(mesobj);
					Myalert.dismiss();
					Refreshlist();
				}
			});
			alert_bt_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Myalert.dismiss();
				}
			});
			Myalert.show();
		}

	}
	/**
	 * Path of the last picked photo or video, from getPath.
	 */
	private String selectedPath1;
	String path=null;
	/**
	 * Uploads in progress. A new upload adds itself once its pending row is in the list, a resend
	 * adds itself in its constructor, and each removes itself in onPostExecute. The show-previous
	 * handler shifts their mIndex when rows are added above.
	 */
	private List<SendFile> sending = new ArrayList<SendFile>();
	/**
	 * Uploads one photo or video and sends its link. The first constructor copies the picked file
	 * into external storage, stores a pending row (type 2 image, type 4 video) with an empty
	 * package and adds it to the list. The second constructor reuses a failed row for a retry.
	 * doInBackground prepares an image and posts a multipart upload, and onPostExecute turns the
	 * row into an uploaded one (3 or 5) and sends the link, or marks it for retry.
	 */
	private class SendFile extends AsyncTask<Void, Integer, Void> {
		private String sourceFileUri;
		private File chooseFile;
		private String type;
		private File uploadFile;
		private Uri mselectedImageUri;
		private HashMap<String, String> EditImage = new HashMap<String, String>();
		private ChatHIstory mesObject;
		/**
		 * 0 for an image, 1 for a video; it picks the pending and uploaded row types and the
		 * "type" sent to the peer.
		 */
		int typeMfile=-1;
			Bitmap bitmap;
			/**
			 * Position of this upload's row in the adapter; progress, preview and the final update
			 * all go to this row.
			 */
			int mIndex;
			/**
			 * Set when the EXIF orientation asks for a 90, 180 or 270 degree turn; the upload copy
			 * is then rewritten rotated.
			 */
			boolean rotatepic=false;
			/**
			 * True for a retry. A retry skips the image work and does not scroll to the bottom
			 * when done.
			 */
			boolean IsResend=false;
			private ChatHIstory resend_mesObject;
		public SendFile(String sourceFileUri, Uri selectedImageUri,int Mfile) {
            this.sourceFileUri=sourceFileUri;
            mselectedImageUri=selectedImageUri;
            chooseFile = new File(sourceFileUri);
            ContentResolver cR = LiveChat.this.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Extension from the picked item's MIME type, such as jpg for image/jpeg; it names the
            // copy.
            type = mime.getExtensionFromMimeType(cR.getType(selectedImageUri));
            typeMfile=Mfile;
            File imageStorageDir = new File(
					Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "Horo_Cache" + File.separator+"Send");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
        // The copy is named Horo_Store_ plus the current milliseconds and the extension, inside
        // the Send folder created above.
        uploadFile = new File(imageStorageDir + File.separator+ "Horo_Store_" + String.valueOf(System.currentTimeMillis()) +"."+ type);
        
        try {
			Config.copyFile(chooseFile, uploadFile);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy cancels the task and returns before any row is created.
			cancel(true);
			return;
		}
        
        // Both branches store the same fields and differ only in typepackage, 2 for an image and 4
        // for a video; package stays empty until the upload finishes.
        if(typeMfile==0){
        	Config.LogE(TAG, "File image");
        	HashMap<String, String> chatdata = new HashMap<String, String>();
			chatdata.put("sender", chat_me);
			chatdata.put("typepackage", "2");
			chatdata.put("package", "");
			chatdata.put("receiver", chat_id);
			chatdata.put("user_see", "0");
			chatdata.put("created_at", Config.getDateTime());
			chatdata.put("name_display", chat_name);
			chatdata.put("path", uploadFile.getPath());
			mesObject = datasource.createChat(chatdata);
			try {
				Config.LogE(TAG, "File image Filestatus "+ Config.msmack.GetConnection().isAuthenticated());
				// Status 1 when authenticated makes getView show progress, and 0 shows the retry
				// icon at once. If the check throws, the status is left as createChat set it.
				mesObject.setFile_Status((Config.msmack.GetConnection().isAuthenticated())?1:0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			messages.add(mesObject);
		}else if(typeMfile==1){
			HashMap<String, String> chatdata = new HashMap<String, String>();
			chatdata.put("sender", chat_me);
			chatdata.put("typepackage", "4");
			chatdata.put("package", "");
			chatdata.put("receiver", chat_id);
			chatdata.put("user_see", "0");
			chatdata.put("created_at", Config.getDateTime());
			chatdata.put("name_display", chat_name);
			chatdata.put("path", uploadFile.getPath());
			mesObject = datasource.createChat(chatdata);
			try {
				Config.LogE(TAG, "File vdo Filestatus "+ Config.msmack.GetConnection().isAuthenticated());
				mesObject.setFile_Status((Config.msmack.GetConnection().isAuthenticated())?1:0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			messages.add(mesObject);
		}
        
		// The constructor is called on the UI thread from onActivityResult, so runOnUiThread runs
		// this at once and mIndex is the new last row before execute starts the upload.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter = new MyAdapter(LiveChat.this,messages);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				list.setSelection(adapter.getCount() - 1);
				mIndex=adapter.getCount()-1;
				sending.add(SendFile.this);
			
			}
		});
	}
		/**
		 * Retry of a failed row: uploads the row's local file again, using the row's position as
		 * mIndex, and stores no new row.
		 */
		public SendFile(int Mfile,ChatHIstory Obj,boolean retry,int mpos) {//resend
            typeMfile=Mfile;
            resend_mesObject=Obj;
            IsResend=retry;
            uploadFile=new File(resend_mesObject.getLocalFile());
            mIndex=mpos;
            sending.add(this);
 }
		@Override
		protected void onPreExecute() {
			
		}
		/**
		 * Prepares an image, then uploads the file. A new image with an EXIF rotation is decoded
		 * with a computed inSampleSize, rotated and written back over the copy as PNG. Without a
		 * rotation it is decoded only to build a preview with scaleDownBitmap, passing 100. A
		 * retry only sets file status 1. The response status and body are kept in EditImage for
		 * onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Upload address on SmackClient.SIP_DOMAIN; the link sent afterwards uses the same
			// host and port.
			String urlServer = "http://"+SmackClient.SIP_DOMAIN+":3200/api/fileupload";
			
	        String LINE_FEED = "\r\n";
	        String charset = "UTF-8";
	        // Boundary built from the current milliseconds, so it differs per upload.
	        String boundary =  "===" + System.currentTimeMillis() + "===";
			String fieldName="userFile";
			if(!IsResend){
				if(typeMfile==0){
					try {
						ExifInterface ei = new ExifInterface(uploadFile.getPath());
						// Any other orientation, including a missing tag read as
						// ORIENTATION_NORMAL, leaves rotatepic false.
						int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Config.LogD(TAG, "orientation:"+orientation);
						Matrix matrix = new Matrix();
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							matrix.postRotate(270);
							rotatepic=true;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.postRotate(90);
							rotatepic=true;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							rotatepic=true;
							break;
						}
						if(rotatepic){
							BitmapFactory.Options options = new BitmapFactory.Options();
					        // The first decode only fills outWidth and outHeight. The second, with
					        // inJustDecodeBounds off, returns the pixels at the computed sample
					        // size.
					        options.inJustDecodeBounds = true;
							bitmap = BitmapFactory.decodeFile(uploadFile.getPath(), options);
							Config.LogE(TAG, "w: " + options.outWidth + " ,h: "+ options.outHeight);
					    			    
					        options.inSampleSize = Config.calculateInSampleSize(options, options.outWidth, options.outHeight);
					        // now set to bitmap
					        options.inJustDecodeBounds = false;
					        bitmap = BitmapFactory.decodeFile(uploadFile.getPath(),options);
							// The matrix filled above applies the rotation, and writing PNG at
							// quality 100 replaces the copy that gets uploaded.
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							FileOutputStream os = new FileOutputStream(uploadFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
							os.flush();
							os.close();
						}else{
							Config.LogE(TAG, "not rotate");
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							Config.LogE(TAG, "pathshow :"+uploadFile.getPath());
							Bitmap mIcon11 =BitmapFactory.decodeFile(uploadFile.getPath(), options);
							// In this branch the decoded image is used only for the preview, and
							// the copy on disk is uploaded unchanged.
							bitmap = Config.scaleDownBitmap(mIcon11,100, LiveChat.this);
							Config.LogE(TAG,"bitmap w:"+bitmap.getWidth()+",h:"+bitmap.getHeight());
						}
						// Runs on the UI thread because it touches views. getViewByPosition
						// returns the on-screen row for mIndex, or a detached view when that row
						// is off screen.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// show the preview in the pending row
								View ViewIndex = adapter.getViewByPosition(mIndex, list);
								ViewHolder holder = (ViewHolder) ViewIndex.getTag();
								holder.chatsender_progress_image.setImageBitmap(bitmap);
								list.invalidateViews();
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else if(typeMfile==1){
					
				}
			}else{
				//resend
				resend_mesObject.setFile_Status(1);
			}
			
	        try {
	            URL url = new URL(urlServer);
						
	            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            httpConn.setUseCaches(false);
	            httpConn.setDoOutput(true);
	            httpConn.setDoInput(true);
	            httpConn.setRequestMethod("POST");
	            httpConn.setRequestProperty("Connection", "Keep-Alive");
	            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	            OutputStream os = httpConn.getOutputStream();
	            // Append file data
	            PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, charset),
	                    true);
	            String fileName = uploadFile.getName();
	            
		        // Part headers go through the writer, which is flushed before the file bytes go
		        // straight to the output stream, so the headers come first. The filename sent is
		        // the full local path.
		        writer.append("--" + boundary).append(LINE_FEED);
		            
		        writer.append(
		                    "Content-Disposition: form-data; name=\"" + fieldName
		                            + "\"; filename=\"" + uploadFile.getPath()+"\"")
		                    .append(LINE_FEED);
		        writer.append(
		                    "Content-Type: "
		                            + URLConnection.guessContentTypeFromName(fileName))
		                    .append(LINE_FEED);
		        writer.append("Content-Transfer-Encoding: binary").append(
		                    LINE_FEED);
		        writer.append(LINE_FEED);
		        
		        writer.flush();
		        long total = 0;
	            // An empty file makes read return -1 at once, so the percentage division never
	            // runs with totalSize 0.
	            long totalSize = uploadFile.length();
		        FileInputStream fileInputStream = new FileInputStream(uploadFile);
		        byte[] buffer = new byte[1024];
		        int bytesRead = -1;
		        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
		            total += bytesRead;
		            // Percentage of bytes read so far: 1024 of 4096 gives 25.
		            publishProgress((int) ((total * 100) / totalSize));
		            os.write(buffer, 0, bytesRead);
		        }
		        
		            os.flush();
		            fileInputStream.close();
		 
		            // After the bytes, a line break ends the part, and the closing boundary with a
		            // trailing -- ends the body.
		            writer.append(LINE_FEED);
		            writer.flush();
		         
		            
		            // Write the closing boundary.
		            writer.append(LINE_FEED).flush();
		            writer.append("--" + boundary + "--").append(LINE_FEED);
		            writer.close();

	            // getResponseCode sends the request and waits for the reply. Status_Http is stored
	            // for any code but Content_Http only for 200; other codes throw into the
	            // IOException catch.
	            int status = httpConn.getResponseCode();
                String mstatus=String.valueOf(status);
	            EditImage.put("Status_Http", mstatus);
	            if (status == HttpURLConnection.HTTP_OK) {
	                InputStream inputStream = httpConn.getInputStream();
	                
	                ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	                int i = 0; 
	                while ((i = inputStream.read()) != -1) { 
		               bos.write(i); 
		            } 

		            // convert it into a byte array 
		            byte[] result = bos.toByteArray();
		            bos.close();
		            String mcontent=new String(result);
		            Config.LogD(TAG, "status:"+mstatus+" content:"+mcontent);
		            EditImage.put("Content_Http", mcontent);
	            } else {
	            	throw new IOException("Server returned non-OK status: " + status);
	            }
	            httpConn.disconnect();
	        } catch (ProtocolException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * onProgressUpdate already runs on the UI thread, so runOnUiThread runs this at once; it
		 * writes the percentage into the row and redraws the list.
		 */
		protected void onProgressUpdate(final Integer... progress) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setprogress(mIndex, progress[0]);
					adapter.notifyDataSetChanged();
				}
			});
			
		}
		
		/**
		 * With a 200 status, builds {"url":..., "type":2 or 3} from the server's "FileName" and
		 * turns the row into an uploaded image (3) or video (5). It then sends the link and
		 * deletes the local copy when UpdateFiletoSuccess returns 1. A JSON error, a failed send,
		 * a non-200 status or a missing status return the row to its pending type with status 0,
		 * which shows the retry icon. A non-200 status also shows the code and body in an alert.
		 */
		@Override
		protected void onPostExecute(Void res) {
			// Removed first, so the show-previous handler no longer shifts this task's index.
			sending.remove(this);

			if(EditImage!=null){
				
				if(EditImage.get("Status_Http")!=null){
					if (EditImage.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						JSONObject object = new JSONObject();
						
						try {
							JSONObject json_data=new JSONObject(EditImage.get("Content_Http"));
							
							object.put("url",
									"http://"+SmackClient.SIP_DOMAIN+":3200/file/"
											+ json_data.optString("FileName"));
							// Wire type 2 with stored type 3 for an image, wire type 3 with stored
							// type 5 for a video; the peer's RecieveMessage maps them back the
							// same way.
							if(typeMfile==0){
								object.put("type", new Integer(2));
								((ChatHIstory)adapter.getItem(mIndex)).setType(3);
							}else{
								object.put("type", new Integer(3));
								((ChatHIstory)adapter.getItem(mIndex)).setType(5);
							}

							
							((ChatHIstory)adapter.getItem(mIndex)).setFile_Status(0);
							Config.LogD(TAG, "setpackage :"+object.toString());
							((ChatHIstory)adapter.getItem(mIndex)).setPackage(object.toString());
							String encodedmsg = Base64.encodeToString(
									object.toString().getBytes("UTF-8"), Base64.DEFAULT);
							mchat.sendMessage(encodedmsg);
							// The local copy is deleted only when this update returns 1; otherwise
							// the copy stays and the row keeps its in-memory changes.
							if(datasource.UpdateFiletoSuccess((ChatHIstory)adapter.getItem(mIndex), typeMfile)==1){
								try {
									//DELETE FILE
									uploadFile.delete();
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();

											if(!IsResend){
												list.setSelection(adapter.getCount() - 1);
											}
										}
									});
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							UpdateAfterUpload(typeMfile);
						} catch (Exception e) {
							// the link was not sent: kept as a file not sent, which offers a retry
							e.printStackTrace();
							((ChatHIstory)adapter.getItem(mIndex)).setPackage("");
							UpdateAfterUpload(typeMfile);
						}
					} else {
						//status not 200
						UpdateAfterUpload(typeMfile);
						alert.showAlertDialogNoButton(
								LiveChat.this,
								EditImage.get("Status_Http")
										+ "\n"
										+ EditImage
												.get("Content_Http"));
					}
				}else{
					UpdateAfterUpload(typeMfile);
					try {
						Config.LogE(TAG,
								EditImage.get("Status_Http")
										+ "\n"
										+ EditImage
												.get("Content_Http"));
					} catch (Exception e) {
						Config.LogE(TAG,"status or cintent null");
						e.printStackTrace();
					}
					
				}
					
				
			}else{
				//error
				Config.LogE(TAG,"EditImage null");
				UpdateAfterUpload(typeMfile);
				alert.showAlertDialogNoButton(LiveChat.this,
						getResources().getString(R.string.cn_error));
			}
			
		}

		/**
		 * Returns the row at mIndex to its pending type, 2 for an image or 4 for a video, with
		 * file status 0, so getView draws the retry icon. Only the in-memory row changes. The list
		 * is redrawn and scrolled to the bottom unless this is a retry.
		 */
		private void UpdateAfterUpload(int typeMfile2) {
			if(typeMfile2==0){
				((ChatHIstory)adapter.getItem(mIndex)).setType(2);
				((ChatHIstory)adapter.getItem(mIndex)).setFile_Status(0);
			}else if(typeMfile2==1){
				((ChatHIstory)adapter.getItem(mIndex)).setType(4);
				((ChatHIstory)adapter.getItem(mIndex)).setFile_Status(0);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					if(!IsResend){
						list.setSelection(adapter.getCount() - 1);
					}
				}
			});
			
		}
		
	}
	
}
