// Stand-in for Google Cloud Messaging topic subscriptions: each subscription is kept in SharedPreferences.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class GcmPubSub {

	private final SharedPreferences mPreferences;

	private GcmPubSub(Context context) {
		mPreferences = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	/**
	 * Kept as "topic|" + topic -> the subscribing token.
	 */
	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		mPreferences.edit().putString("topic|" + topic, registrationToken).commit();
	}
}
