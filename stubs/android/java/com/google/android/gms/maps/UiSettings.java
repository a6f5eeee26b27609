// Stand-in for Google Maps' map controls settings (kept; nothing is drawn).
package com.google.android.gms.maps;

/**
 * Flags are only stored; the library's class also has isCompassEnabled-style getters.
 */
public final class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mRotateGesturesEnabled = true;
	boolean mMyLocationButtonEnabled = true;
	private boolean mTiltGesturesEnabled = true;
	private boolean mMapToolbarEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbarEnabled = enabled;
	}
}
