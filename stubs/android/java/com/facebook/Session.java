// Stand-in for the Facebook SDK 3.x session: signs in to the one local account (class-path resource /facebook-account.properties) without a login screen.
package com.facebook;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Opening goes OPENING, then OPENED once the account is read (CLOSED_LOGIN_FAILED when the
 * account file is missing). The sign-in is remembered in SharedPreferences like the SDK's token
 * cache, so a later session starts CREATED_TOKEN_LOADED; closeAndClearTokenInformation forgets it.
 * State changes and their callbacks run on the main looper, as in the SDK.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions;

		public OpenRequest(Activity activity) {
		}

		/**
		 * The local account grants every permission.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	private static final String ACCOUNT_RESOURCE = "/facebook-account.properties";
	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy";

	private static Session sActiveSession;

	private final SharedPreferences mTokenCache;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState;
	private Properties mAccount;

	Session(Context context) {
		mTokenCache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		mState = mTokenCache.getBoolean("signed_in", false) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	public static synchronized void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * A new active session, opened when allowLoginUI or a remembered sign-in allows it; null when
	 * it is not opened.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public synchronized boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public synchronized boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		if (request != null && request.mCallback != null) {
			addCallback(request.mCallback);
		}
		synchronized (this) {
			mState = SessionState.OPENING;
		}
		final List<StatusCallback> callbacks = callbacks();
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, SessionState.OPENING, null);
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						Properties account = readAccount();
						synchronized (Session.this) {
							mAccount = account;
						}
						if (account == null) {
							changeState(SessionState.CLOSED_LOGIN_FAILED,
									new Exception("No local Facebook account: " + ACCOUNT_RESOURCE + " is not on the class path"));
						} else {
							mTokenCache.edit().putBoolean("signed_in", true).commit();
							changeState(SessionState.OPENED, null);
						}
					}
				});
			}
		});
	}

	public void closeAndClearTokenInformation() {
		mTokenCache.edit().clear().commit();
		synchronized (this) {
			mAccount = null;
			if (isClosed()) {
				return;
			}
			mState = SessionState.CLOSED;
		}
		final List<StatusCallback> callbacks = callbacks();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, SessionState.CLOSED, null);
				}
			}
		});
	}

	// ---- used by Request and UiLifecycleHelper ----

	synchronized SessionState getState() {
		return mState;
	}

	synchronized Properties getAccount() {
		return mAccount;
	}

	synchronized void addCallback(StatusCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	synchronized void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	// ---- internals ----

	private synchronized List<StatusCallback> callbacks() {
		return new ArrayList<StatusCallback>(mCallbacks);
	}

	/**
	 * Runs on the main looper: sets the state, then tells every callback.
	 */
	private void changeState(SessionState state, Exception exception) {
		synchronized (this) {
			if (isClosed()) {
				return;
			}
			mState = state;
		}
		for (StatusCallback callback : callbacks()) {
			callback.call(this, state, exception);
		}
	}

	private static Properties readAccount() {
		InputStream in = Session.class.getResourceAsStream(ACCOUNT_RESOURCE);
		if (in == null) {
			return null;
		}
		try {
			Properties account = new Properties();
			account.load(new InputStreamReader(in, "UTF-8"));
			return account;
		} catch (java.io.IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
	}
}
