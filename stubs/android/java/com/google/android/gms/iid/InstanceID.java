// Stand-in for Google Play services' instance ID: one token per sender and scope, made once per install and kept in SharedPreferences.
package com.google.android.gms.iid;

import java.io.IOException;
import java.security.SecureRandom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SharedPreferences mPreferences;

	private InstanceID(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * The token is this install's id, ":" and a random part.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			String key = "token|" + authorizedEntity + "|" + scope;
			String token = mPreferences.getString(key, null);
			if (token == null) {
				String id = mPreferences.getString("id", null);
				if (id == null) {
					id = random(8);
				}
				token = id + ":" + random(105);
				mPreferences.edit().putString("id", id).putString(key, token).commit();
			}
			return token;
		}
	}

	private static String random(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
