// Stand-in for Google Maps' marker: made by GoogleMap.addMarker from its options; equal only to itself.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng mPosition;
	private final boolean mDraggable;

	public Marker(MarkerOptions options) {
		mPosition = options.position;
		mDraggable = options.draggable;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	/**
	 * The map draws nothing, so there is no window to show.
	 */
	public void showInfoWindow() {
	}
}
