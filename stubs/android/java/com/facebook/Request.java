// Stand-in for the Facebook SDK 3.x Graph API request: "me" answers the session's local account as a GraphUser.
package com.facebook;

import java.util.Properties;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Answers on the main looper: the account, or a null user when the session is not open.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Properties account = mSession != null && mSession.isOpened() ? mSession.getAccount() : null;
				mCallback.onCompleted(account == null ? null : new AccountUser(account), new Response());
			}
		});
	}

	private static final class AccountUser implements GraphUser {
		private final Properties mAccount;

		AccountUser(Properties account) {
			mAccount = account;
		}

		@Override
		public Object getProperty(String propertyName) {
			return mAccount.getProperty(propertyName);
		}

		@Override
		public String getBirthday() {
			return mAccount.getProperty("birthday");
		}

		@Override
		public String getFirstName() {
			return mAccount.getProperty("first_name");
		}

		@Override
		public String getLastName() {
			return mAccount.getProperty("last_name");
		}
	}
}
