// Stand-in for Google Play services' location request (interval and priority of updates).
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * These values are stored but never read, unlike Play services, where they set how updates
	 * arrive.
	 */
	private long mInterval;
	private long mFastestInterval;
	private int mPriority;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}
}
