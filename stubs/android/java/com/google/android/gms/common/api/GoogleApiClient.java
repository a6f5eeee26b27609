// Stand-in for Google Play services' client: connecting always succeeds and is reported on the main looper.
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		/**
		 * Connecting never fails here, so the listener is never called.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * The API is ignored here. In Play services, addApi registers the API for the client to
		 * connect to.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnecting;
	private boolean mConnected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/**
	 * Posts onConnected(null) to every callback on the main looper, unless disconnect() comes first.
	 */
	public synchronized void connect() {
		if (mConnecting || mConnected) {
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (!mConnecting) {
						return;
					}
					mConnecting = false;
					mConnected = true;
				}
				for (ConnectionCallbacks callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public synchronized void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}
}
