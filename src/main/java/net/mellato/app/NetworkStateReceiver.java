/*
 * Listeners are kept in the order they were added, duplicates allowed and none ever removed, and
 * each broadcast calls all of them in that order, so a listener added twice is called twice.
 */
package net.mellato.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. On each broadcast it tells every
 * listener whether a network is connected now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

	public interface NetworkStateReceiverListener {
		void networkAvailable() throws Exception;

		void networkUnavailable();
	}

	public void addListener(NetworkStateReceiverListener l) {
		listeners.add(l);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network and a network that exists but is not connected yet both count as
		// unavailable.
		boolean connected = ni != null && ni.isConnected();
		Config.LogD("NetworkStateReceiver", "connected:" + connected);
		for (NetworkStateReceiverListener l : listeners) {
			if (connected) {
				// networkAvailable may throw; the exception is printed and the loop goes on to the
				// next listener.
				try {
					l.networkAvailable();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				l.networkUnavailable();
			}
		}
	}
}
