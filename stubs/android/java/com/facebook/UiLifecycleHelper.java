// Stand-in for the Facebook SDK 3.x screen lifecycle helper: keeps an active session and the screen's callback on it while the screen is in front.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	/**
	 * Makes a new active session when there is none.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(mActivity));
		}
	}

	/**
	 * Adds the callback; a remembered sign-in is opened again.
	 */
	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (mCallback != null) {
				session.addCallback(mCallback);
			}
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				session.openForRead(null);
			}
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null && mCallback != null) {
			session.removeCallback(mCallback);
		}
	}

	/**
	 * No login screen is ever started, so no result comes back for the session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
	}

	/**
	 * The active session lives as long as the process, so nothing needs saving.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}
}
