/*
 * Keeps one XMPP connection over TCP (Smack) for the app, along with the screens that want to hear
 * about chat messages, roster presence and incoming calls. Login connects and signs in, then
 * registers this object as the listener for chat-type messages and the roster listener for
 * presence. processPacket decodes each message body, stores it through ChatDataSource and tells
 * the registered screens. Screens attach and detach through Create/Clear pairs that set or null
 * one field each, and every callback checks its field for null before use. Several paths reach the
 * connection through Config.msmack instead of this, so they act on whichever client that static
 * holds.
 */
package net.mellato.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.util.Collection;
import java.util.HashMap;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener slot holds at most one screen; registering a new one replaces the old one.
 */
public class SmackClient implements PacketListener,
		NetworkStateReceiver.NetworkStateReceiverListener {

	private String TAG = "SmackClient";
	private String CallTo;
	private ChatNoti_Fortune chatNoti_Fortune;
	private LiveChat liveChat;
	private Activity mac;
	private XMPPTCPConnection connection;
	private ChatDataSource datasource;
	AlertDialogManager alert = new AlertDialogManager();
	private MySession mysession;
	private NetworkStateReceiver networkStateReceiver;
	private MenuFortune_Activity MmenuFortune_Activity;
	private MenuMember_Activity MmenuMember_Activity;
	private ChatList MchatList;

	/**
	 * Only the receiver registration is wrapped in try/catch, so a failure in MySession or the
	 * data source reaches the caller.
	 */
	public SmackClient(Activity ac) throws Exception {
		mac = ac;
		mysession = new MySession(mac);
		chatNoti_Fortune = null;
		liveChat = null;

		// Create datasource class.
		datasource = new ChatDataSource(mac);
		// Open data source.
		datasource.open();

		// register network
		networkStateReceiver = new NetworkStateReceiver();
		// The receiver stays registered until UnregisNetwork is called on the same Activity.
		networkStateReceiver.addListener(this);
		try {
			mac.registerReceiver(this.networkStateReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void networkUnavailable() {
		// The only reaction to losing the network is this notice; networkAvailable does nothing.
		Toast toast = Toast.makeText(mac,
				mac.getResources().getString(R.string.cn_error),
				Toast.LENGTH_LONG);
		toast.show();

	}

	private LiveCall MliveCall = null;
	/**
	 * Package-private because FortuneDestroyTask reads it.
	 */
	LiveCallFortune MliveCallFortune = null;
	public String muser;
	public String mpass;

	private MainTab_Activity MmainTab_Activity = null;
	private MainTabFortune_Activity MmainTabFortune_Activity = null;
	private CallList McallList;

	/**
	 * Of the roster callbacks, only presenceChanged does any work.
	 */
	RosterListener MRosterListener = new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {
		}

		public void entriesDeleted(Collection<String> addresses) {
		}

		public void entriesUpdated(Collection<String> addresses) {
		}

		public void presenceChanged(Presence presence) {
			// The call screens are told only while CallTo is set (getphone or initiateCall sets
			// it); the chat and call lists below are told of every change.
				try {
					// isfortune, set by SIPClient, decides which call screen is told and whether
					// the roster comes from this instance or from Config.msmack.
					if (isfortune) {
						if (CallTo != null && CallTo.trim().length() > 0) {
							try {
								// getEntry returns null for a sender who is not in the roster, and
								// the catch below then swallows the resulting exception.
								Roster roster = GetRoster();
								RosterEntry rosterEntry = roster
										.getEntry(StringUtils.parseBareAddress(presence
												.getFrom()));
								String useName = rosterEntry.getUser();
								// Takes the local part of the roster JID, for example
								// "0812345678@host" becomes "0812345678", so it can be compared
								// with CallTo. A JID without '@' makes substring throw, which is
								// caught below.
								int Pat = useName.lastIndexOf('@');
								useName = useName.substring(0, Pat);

								if (useName.equals(CallTo)) {
									// The callee going offline and the callee returning to mode
									// available both end the call screen through onError. Other
									// modes such as away or dnd change nothing.
									if (!presence.isAvailable()) {
										if (MliveCallFortune != null) {
											MliveCallFortune.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Config.LogD(TAG,
															"MliveCallFortune.onError()");
													// Checked again on the UI thread because the field
													// can be cleared between posting the Runnable and
													// running it.
													if (MliveCallFortune != null)
														MliveCallFortune.onError();
												}
											});
										}
									} else if (presence.getMode() == Presence.Mode.available) {
										if (MliveCallFortune != null) {
											MliveCallFortune.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Config.LogD(TAG,
															"MliveCallFortune.onError()");
													if (MliveCallFortune != null)
														MliveCallFortune.onError();
												}
											});
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						if (CallTo != null && CallTo.trim().length() > 0) {
							try {
								// This is the same matching as the fortune branch, but it reads
								// the roster through Config.msmack and drives MliveCall.
								Roster roster = Config.msmack.GetRoster();
								RosterEntry rosterEntry = roster
										.getEntry(StringUtils.parseBareAddress(presence
												.getFrom()));
								String useName = rosterEntry.getUser();
								int Pat = useName.lastIndexOf('@');
								useName = useName.substring(0, Pat);
								Config.LogD(TAGSIP, " call " + useName + " "
										+ CallTo);
								if (useName.equals(CallTo)) {
									if (!presence.isAvailable()) {
										if (MliveCall != null) {
											MliveCall.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Config.LogD(TAG,
															"MliveCall.onError()");
													if (MliveCall != null)
														MliveCall.onError();
												}
											});
										}
									} else if (presence.getMode() == Presence.Mode.available) {
										if (MliveCall != null) {
											MliveCall.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Config.LogD(TAG,
															"MliveCall.onError()");
													if (MliveCall != null)
														MliveCall.onError();
												}
											});
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// These listeners get every presence change, matched to CallTo or not.
					if (chatNoti_Fortune != null) {
						chatNoti_Fortune.presenceChanged(presence);
					}

					if (MchatList != null) {
						MchatList.presenceChanged(presence);
					}

					if (McallList != null) {
						McallList.presenceChanged(presence);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	};
	/**
	 * The host can be set with the system property "mellato.host". Login uses it for both the XMPP
	 * host and the service name.
	 */
	public static final String SIP_DOMAIN = System.getProperty("mellato.host", "203.0.113.10");
	public static final int SIP_SERVER_PORT = 2030;
	/**
	 * These are static, so every instance shares the credentials last passed to SIPClient.
	 */
	public static String SIPuser, SIPpass;
	/**
	 * receiveCall sets this and getCallinCome returns it.
	 */
	NgnAVSession callavSession = null;
	private boolean mRingtoneEnabled = true; // Sets whether ringtone is enabled
	private Ringtone mRingtone;
	public static final String TAGSIP = "SIPClient";
	/**
	 * This is only set by SIPClient. It stays false until SIPClient is called.
	 */
	boolean isfortune = false;

	/**
	 * Unlike the presence path, this calls onError on the caller's thread.
	 */
	public void onFortuneError() {
		if (MliveCallFortune != null) {
			MliveCallFortune.onError();
		}
	}

	/**
	 * Login adds one of these to every new connection. When sign-in fails, Login removes it again.
	 */
	public class XMPPConnectionListener implements ConnectionListener {
		public void connected(final XMPPConnection connection) {
			if (!connection.isAuthenticated()) {

			}
		}

		public void authenticated(XMPPConnection xmppConnection) {

		}

		@Override
		public void connectionClosed() {

			Config.LogD(TAG, "XMPP connection was closed.");
			// ClearConnect nulls the connection. Login through Config.msmack then builds a fresh
			// one with the saved muser and mpass.
			ClearConnect();
			if (Config.msmack.Login(muser, mpass)) {
				if (liveChat != null) {
					try {
						// The chat is rebuilt only after Login succeeds.
						liveChat.CreateChat();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * These three callbacks only log. Smack handles reconnection itself because Login sets
		 * setReconnectionAllowed(true).
		 */
		public void connectionClosedOnError(Exception e) {
			Config.LogE(TAG, "Connection to XMPP server was lost.");
		}

		public void reconnectingIn(int seconds) {
			Config.LogE(TAG, "Reconnecting in " + seconds + " seconds.");
		}

		public void reconnectionFailed(Exception e) {
			Config.LogE(TAG, "Failed to reconnect to the XMPP server.");

		}

		/**
		 * The chat is recreated and "online" is resent only when a LiveChat screen is registered.
		 */
		public void reconnectionSuccessful() {
			Config.LogE(TAG, "Successfully reconnected to the XMPP server.");

			if (liveChat != null) {
				try {
					liveChat.CreateChat();
					ChatSetStatus("online");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Smack calls this on its own thread, so the Toast is posted to the UI thread.
			mac.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mac, mac.getResources().getString(R.string.cn_ok),Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Sends an unavailable presence while disconnecting. Until the next Login, GetRoster and
	 * ChatSetStatus on this instance have no connection to use. If disconnect throws, the
	 * assignment below is skipped and the old connection stays in the field.
	 */
	public void ClearConnect() {
		try {
			Presence presence = new Presence(Presence.Type.unavailable, null, 0,
					Presence.Mode.chat);
			if (connection != null)
				connection.disconnect(presence);
			connection = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The screen registered here gets every presence change and an onResume after each stored
	 * message.
	 */
	public void MPacketListener(ChatNoti_Fortune _chatListner) throws Exception {
		chatNoti_Fortune = _chatListner;
	}

	public void ClearMPacketListener() {
		chatNoti_Fortune = null;
	}

	/**
	 * The screen registered here receives messages from Config.LiveChat_User and has its chat
	 * rebuilt after a reconnect.
	 */
	public void CreateChatOneToOne(LiveChat _chatOneToOne) {
		liveChat = _chatOneToOne;
	}

	public void ClearCreateChatOneToOne() {
		liveChat = null;
	}

	/**
	 * Stores the credentials first, so connectionClosed can sign in again with them. Every failure
	 * is caught and printed. The result is whether the new connection ended up authenticated.
	 */
	public boolean Login(String user, String pass) {
		muser = user;
		mpass = pass;

		// Port 3222 on SIP_DOMAIN is used for the XMPP service, not SIP_SERVER_PORT.
		ConnectionConfiguration config = new ConnectionConfiguration(
				SIP_DOMAIN, 3222, SIP_DOMAIN);

		// Requires TLS, so the connection fails if the server cannot secure it.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setReconnectionAllowed(true);
		config.setSendPresence(true);
		connection = new XMPPTCPConnection(config);

		XMPPConnectionListener connectionListener = new XMPPConnectionListener();
		connection.addConnectionListener(connectionListener);

		// This is the 10000 ms limit Smack waits for replies to synchronous requests such as
		// login.
		connection.setPacketReplyTimeout(10000); // 10 seconds
		try {
			connection.connect();
			Roster roster = connection.getRoster();
			// Set before login so that subscription requests arriving during sign-in are already
			// accepted.
			roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			connection.login(user, pass);
			// This must come after login, because ChatSetStatus sends nothing unless the
			// connection is authenticated.
			Config.msmack.ChatSetStatus("online");
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			// Because of this filter, processPacket only ever receives Message packets of type
			// chat, so the cast there holds.
			connection.addPacketListener(this, filter);

			Config.msmack.GetRoster().addRosterListener(MRosterListener);

		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			Config.LogE("CATCH", "OFFLINE");
			ex.printStackTrace();
		}
		if (!connection.isAuthenticated()) {
			// Not signed in: closed, without the listener that would log in again.
			connection.removeConnectionListener(connectionListener);
			try {
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}

		return connection.isAuthenticated();
	}

	/**
	 * Callers get an exception here while connection is null, that is, after ClearConnect and
	 * before the next Login.
	 */
	public Roster GetRoster() throws Exception {

		return connection.getRoster();
	}

	public XMPPConnection GetConnection() throws Exception {
		return connection;
	}

	/**
	 * A message is processed only when it has a body and its sender is in the roster group
	 * "Fortune" or "Member". The body is Base64 of UTF-8 JSON. Messages from Config.LiveChat_User
	 * go to liveChat; all others are stored and announced.
	 */
	@Override
	public void processPacket(Packet packet) {
		Config.LogD(TAG, packet.toXML().toString());
		Message message = (Message) packet;
		if (message.getBody() != null) {
			String fromName = StringUtils.parseBareAddress(message.getFrom());
			String ToName = StringUtils.parseBareAddress(message.getTo());
			Config.LogD(TAG, "from: " + fromName);
			try {
				final Roster roster = Config.msmack.GetConnection().getRoster();
				final RosterEntry rosterEntry = roster.getEntry(fromName);
				boolean MGroup = false;
				// Both group names have the same effect, so being in either group lets the message
				// through.
				for (RosterGroup rosterGroup : rosterEntry.getGroups()) {
					if (rosterGroup.getName().toString().equals("Fortune")) {
						MGroup = true;
					} else if (rosterGroup.getName().toString()
							.equals("Member")) {
						MGroup = true;
					}

				}

				Config.LogD("XMPPClient",
						"Got text [" + message.getBody() + "] from ["
								+ rosterEntry.getName() + "]");

				JSONObject jobject = null;
				String text;
				try {
					// Base64.decode throws IllegalArgumentException on bad input, and that
					// exception reaches the outer catch rather than the JSONException catch.
					byte[] data = Base64.decode(message.getBody(),
							Base64.DEFAULT);
					text = new String(data, "UTF-8");

					jobject = new JSONObject(text);
				} catch (JSONException ex) {
					ex.printStackTrace();
					// A body that is not JSON is dropped, including one from the live-chat user,
					// because decoding happens before the sender is checked.
					return;
				}

				if (MGroup) {
					if (!Config.LiveChat_User
							.equals(StringUtils.parseBareAddress(packet
									.getFrom()))) {
						// A "type" key is required; its value is read with optInt.
						if (jobject != null && jobject.has("type")
								&& !jobject.isNull("type")) {
							HashMap<String, String> chatdata = new HashMap<String, String>();

							// Maps the JSON type to a stored typepackage: 0 gives "0", 1 gives
							// "1", 2 gives "3" and 3 gives "5". A type whose value is not a number
							// reads as 0 through optInt, so {"type":"x"} is stored as type 0. A
							// type such as 4 stores nothing, but the screens below are still
							// notified.
							if (jobject.optInt("type") == 0) {
								chatdata.put("sender",
										StringUtils.parseBareAddress(packet
												.getFrom()));
								chatdata.put("typepackage", "0");
								// Only type 0 stores the JSON re-serialized; the other types store
								// the decoded text exactly as received.
								chatdata.put("package", jobject.toString());
								chatdata.put("receiver",
										StringUtils.parseBareAddress(packet
												.getTo()));
								chatdata.put("created_at", Config.getDateTime());
								// Each stored row is marked with user_see "1".
								chatdata.put("user_see", "1");
								chatdata.put("name_display", rosterEntry.getName());
								chatdata.put("path", "");
								this.datasource.createChat(chatdata);

							} else if (jobject.optInt("type") == 1) {
								chatdata.put("sender",
										StringUtils.parseBareAddress(packet
												.getFrom()));
								chatdata.put("typepackage", "1");
								chatdata.put("package", text);
								chatdata.put("receiver",
										StringUtils.parseBareAddress(packet
												.getTo()));
								chatdata.put("created_at", Config.getDateTime());
								chatdata.put("user_see", "1");
								chatdata.put("name_display", rosterEntry.getName());
								this.datasource.createChat(chatdata);
							} else if (jobject.optInt("type") == 2) {
								chatdata.put("sender",
										StringUtils.parseBareAddress(packet
												.getFrom()));
								chatdata.put("typepackage", "3");
								chatdata.put("package", text);
								chatdata.put("receiver",
										StringUtils.parseBareAddress(packet
												.getTo()));
								chatdata.put("created_at", Config.getDateTime());
								chatdata.put("user_see", "1");
								chatdata.put("name_display", rosterEntry.getName());
								this.datasource.createChat(chatdata);
							} else if (jobject.optInt("type") == 3) {
								chatdata.put("sender",
										StringUtils.parseBareAddress(packet
												.getFrom()));
								chatdata.put("typepackage", "5");
								chatdata.put("package", text);
								chatdata.put("receiver",
										StringUtils.parseBareAddress(packet
												.getTo()));
								chatdata.put("created_at", Config.getDateTime());
								chatdata.put("user_see", "1");
								chatdata.put("name_display", rosterEntry.getName());
								this.datasource.createChat(chatdata);
							}

							// Every registered tab is told, whichever branch stored the message.
							if (MmenuFortune_Activity != null) {
								MmenuFortune_Activity.SetnotiTab();
							}

							if (MmenuMember_Activity != null) {
								MmenuMember_Activity.SetnotiTab();
							}

							if (MmainTab_Activity != null) {
								MmainTab_Activity.SetnotiTab();
							}

							if (MmainTabFortune_Activity != null) {
								MmainTabFortune_Activity.SetnotiTab();
							}

							if (MchatList != null) {
								MchatList.updateui(StringUtils
										.parseBareAddress(packet.getFrom()));
							}

							if (chatNoti_Fortune != null) {
								chatNoti_Fortune.onResume();
							}
						}
					} else {
						if (liveChat != null) {
							try {
								// The original packet is passed on, not the decoded JSON.
								liveChat.RecieveMessage(packet);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when both saved credentials are non-null and non-empty. For example, muser
	 * "a" with mpass "" gives false.
	 */
	private boolean hasUserPassword() {
		boolean bUser = false;
		boolean bPass = false;

		if (muser != null && muser.length() > 0) {
			bUser = true;
		}
		if (mpass != null && mpass.length() > 0) {
			bPass = true;
		}

		return (bUser && bPass);
	}

	@Override
	public void networkAvailable() throws Exception {

	}

	/**
	 * Sets the JID local part that presenceChanged compares with roster entries.
	 */
	public void getphone(String _phone) {
		CallTo = _phone;
	}

	/**
	 * Stores the SIP credentials in the shared statics and selects the fortune or member call path
	 * for presence handling.
	 */
	public void SIPClient(String _user, String _pass, boolean isfortune) {
		Config.LogD("SIPClient", "SIPClient");
		SIPuser = _user;
		SIPpass = _pass;
		this.isfortune = isfortune;

	}

	/**
	 * Only _phone is stored. callee is only logged.
	 */
	public void initiateCall(final String callee, String _phone) {
		CallTo = _phone;
		Config.LogD("peer", "Call to" + callee);

	}

	/**
	 * The Create/Clear pairs below each set or null a single slot, and the callbacks above skip
	 * any slot that is null.
	 */
	public void CreateLiveCallFortune(LiveCallFortune _liveCall) {
		MliveCallFortune = _liveCall;
	}

	public void ClearLiveCallFortune() {
		MliveCallFortune = null;
	}

	public void CreateLiveCall(LiveCall _liveCall) {
		MliveCall = _liveCall;
	}

	public void ClearLiveCall() {
		MliveCall = null;
	}

	public void CreateMainTab_Activity(MainTab_Activity _ac) {
		MmainTab_Activity = _ac;
	}

	public void ClearMainTab_Activity() {
		MmainTab_Activity = null;
	}

	public void CreateMainTabFortune_Activity(MainTabFortune_Activity _ac) {
		MmainTabFortune_Activity = _ac;
	}

	public void ClearMainTabFortune_Activity() {
		MmainTabFortune_Activity = null;
	}

	public void CreateChatList(ChatList _ac) {
		MchatList = _ac;
	}

	public void ClearChatList() {
		MchatList = null;
	}

	/**
	 * Undoes the constructor's registerReceiver on the same Activity. networkStateReceiver is left
	 * set afterwards.
	 */
	public void UnregisNetwork() {
		if (this.networkStateReceiver != null) {
			mac.unregisterReceiver(this.networkStateReceiver);
		}
	}

	public void CreateMenufortune_Activity(
			MenuFortune_Activity _menuFortune_Activity) {
		MmenuFortune_Activity = _menuFortune_Activity;
	}

	public void ClearMenufortune_Activity() {
		MmenuFortune_Activity = null;
	}

	public void CreateMenuMember_Activity(
			MenuMember_Activity _menuMember_Activity) {
		MmenuMember_Activity = _menuMember_Activity;
	}

	public void ClearMenuMember_Activity() {
		MmenuMember_Activity = null;
	}

	/**
	 * Maps "online" to available, "busy" to available with dnd, and "offline" to unavailable. Any
	 * other string logs an error and sends nothing. Nothing happens at all unless the connection
	 * is authenticated.
	 */
	public void ChatSetStatus(String stat) {
		if (connection.isAuthenticated()) {

			Presence p = null;
			if (stat.equals("online")) {
				p = new Presence(Presence.Type.available, null, 0, Presence.Mode.available);
			} else if (stat.equals("busy")) {
				p = new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd);
			} else if (stat.equals("offline")) {
				p = new Presence(Presence.Type.unavailable, null, 0, Presence.Mode.available);
			}

			if (p != null) {
				try {
					// The session is updated before sending, so if the send throws
					// NotConnectedException, the session still holds the new status.
					mysession.SetCall_Status(stat);

					// For users of type "agent", the Activity given to the constructor must be a
					// MenuFortune_Activity, or the cast below throws on the UI thread.
					if (mysession.getUserData().get("user_type")
							.equals("agent")) {
						mac.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MenuFortune_Activity mMenuFortune_Activity = (MenuFortune_Activity) mac;
								mMenuFortune_Activity.SetStat();

							}
						});
					}

					connection.sendPacket(p);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			} else {
				Config.LogE(TAG, "Set status error!!!");
			}
		}
	};

	public void CreateCallList(CallList _callList) {
		McallList = _callList;
	}

	public void ClearCallList() {
		McallList = null;
	}

	/**
	 * Keeps the session for getCallinCome and starts SIPService by explicit class name with
	 * FLAG_ACTIVITY_NEW_TASK. It returns true in every case.
	 */
	public boolean receiveCall(NgnAVSession avSession, Intent intent) {
		callavSession = avSession;
		intent.setClassName("net.mellato.app", "net.mellato.app.SIPService");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mac.startService(intent);

		return true;
	}

	/**
	 * Expects receiveCall to have run first so that callavSession is set.
	 */
	public NgnAVSession getCallinCome() {
		Config.LogD(TAG, "sip id:" + Long.toString(callavSession.getId()));
		return callavSession;
	}

	public synchronized void startRinging() {
		if (mRingtoneEnabled) {
			Vibrator mVibrator = (Vibrator) mac.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 0 ms and then vibrates 1000 ms, pauses 1000 ms and repeats from
			// index 1. The result is 1 s on and 1 s off until cancel is called.
			mVibrator.vibrate(new long[] { 0, 1000, 1000 }, 1);
			AudioManager audioManager = (AudioManager) mac.getSystemService(Context.AUDIO_SERVICE);
			// The ringtone plays only when the ring stream volume is above zero; vibration starts
			// either way.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
				String ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
						.toString();
				// Stops any earlier ringtone so that two never play at once.
				if (mRingtone != null)
					mRingtone.stop();
				mRingtone = RingtoneManager.getRingtone(mac,
						Uri.parse(ringtoneUri));
				mRingtone.play();
			}
		}
	}

	// Stops the ringing
	public synchronized void stopRinging() {
		((Vibrator) mac.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		// mRingtone is kept after stopping, so the next startRinging stops it again before
		// replacing it.
		if (mRingtone != null) {
			mRingtone.stop();
		}
	}
}
