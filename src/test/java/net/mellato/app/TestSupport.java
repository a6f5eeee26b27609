package net.mellato.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: waiting on the app's background work, and signing in through MainActivity. */
final class TestSupport {
	static final String HOST = SmackClient.SIP_DOMAIN;
	static final String APP = "http://" + HOST + ":70/monoadmin/index.php";

	// Seed accounts of stubs/server/data.json: phone, ssoid
	static final String[] AGENT = {"0891000001", "sso-agent-1", "im-agent-1"};
	static final String[] AGENT2 = {"0891000002", "sso-agent-2", "im-agent-2"};
	static final String[] MEMBER_CREDIT = {"0812000004", "sso-member-credit", "im-member-4"};
	static final String[] MEMBER_NOCREDIT = {"0812000005", "sso-member-nocredit", "im-member-5"};
	static final String[] MEMBER_PROMO = {"0812000006", "sso-member-promo", "im-member-6"};

	static {
		// Host shim: on Android URL.getContent() of an image is its InputStream, as LiveChat reads
		// it; the JVM's own handler answers an AWT image source.
		try {
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set in an earlier sandbox of this JVM
		}
	}

	private TestSupport() {
	}

	/** Runs the main looper until cond holds (background tasks and servers answer meanwhile); fails after 20 s. */
	static void idleUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** The next activity started from a, once it starts. */
	static Intent nextStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A finger's tap on v (the menus' tiles act on touch). */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Loads the server config the way the launcher does. */
	static void loadConfig() {
		HashMap<String, String> config = GetJson.FeedJson(APP + "/config", null, null, 2);
		assertNotNull("stub servers not running", config);
		new LoadConfig(RuntimeEnvironment.getApplication()).createConFigSession(config.get("Content_Http"));
	}

	/**
	 * Signs in a known account as a returning user: MainActivity logs in again and stores the
	 * session; returns the menu it opens.
	 */
	static Intent signIn(String[] account, String type) throws Exception {
		loadConfig();
		Context c = RuntimeEnvironment.getApplication();
		MySession s = new MySession(c);
		s.createLoginSession(account[0], type, account[1], "", "");
		s.createUserProfile("x", "", "", "", "", "", "", "", "x", "", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return nextStarted(main);
	}

	/**
	 * Closes the chat connection for good: with Config.msmack cleared first, SmackClient does not log
	 * in again when its connection closes, and the menus' onDestroy leaves it alone.
	 */
	static void signOut() {
		SmackClient smack = Config.msmack;
		Config.msmack = null;
		if (smack != null) {
			smack.ClearConnect();
		}
	}

	/** Closes the screens a test opened: its pages, then the chat connection, then the menu. */
	static void close(ActivityController<?> menu, ActivityController<?>... pages) {
		for (ActivityController<?> page : pages) {
			if (page != null) {
				page.pause().stop().destroy();
			}
		}
		signOut();
		if (menu != null) {
			menu.pause().stop().destroy();
		}
	}

	/** The other side of a chat: a plain XMPP client signed in as account, available. */
	static XMPPTCPConnection peer(String[] account) throws Exception {
		return peer(account, new Presence(Presence.Type.available));
	}

	/**
	 * The same, online with the one presence given: the server may deliver two presences sent back
	 * to back in either order, so login sends none of its own.
	 */
	static XMPPTCPConnection peer(String[] account, Presence presence) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, 3222, HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setSendPresence(false);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login(account[0], account[2]);
		connection.sendPacket(presence);
		return connection;
	}

	/** The JSON of a server answer, for checking the server's state. */
	static JSONObject post(String path, HashMap<String, String> values) throws Exception {
		return new JSONObject(GetJson.FeedJson(APP + path, values, null, 1).get("Content_Http"));
	}
}
