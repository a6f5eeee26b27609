// Stand-in for Google Play services' fused location provider: the device's fix comes from the system property mellato.location ("lat,lng"; unset: no fix).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	/**
	 * The fix from mellato.location, or null when it is unset.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		String value = System.getProperty("mellato.location");
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] latLng = value.split(",");
		Location location = new Location("fused");
		location.setLatitude(Double.parseDouble(latLng[0].trim()));
		location.setLongitude(Double.parseDouble(latLng[1].trim()));
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * The device does not move: its fix, if any, is delivered once on the main looper while the
	 * client is still connected.
	 */
	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		final Location location = getLastLocation(client);
		if (location == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (client.isConnected()) {
					listener.onLocationChanged(location);
				}
			}
		});
	}
}
