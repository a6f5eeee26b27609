// Stand-in for Google Maps' map: it keeps its markers, camera, settings and listeners and draws nothing; the user's side is played through the members below.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The user's side (for runs and tests):
 * - getMarkers(): the markers on the map, oldest first.
 * - getCameraTarget(), getCameraZoom(): where the last moveCamera put the camera (null and 0 before).
 * - clickInfoWindow(Marker): taps the marker's info window -> OnInfoWindowClickListener.
 * - dragMarker(Marker, LatLng): drags a draggable marker there -> OnMarkerDragListener start, drag,
 *   end. False for a marker that is not draggable or not on the map.
 * - clickMyLocationButton(): taps the my-location button, shown when setMyLocationEnabled(true) and
 *   the UiSettings button is enabled -> OnMyLocationButtonClickListener. False when not shown.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private LatLng mCameraTarget;
	private float mCameraZoom;
	private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mOnMyLocationButtonClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void clear() {
		mMarkers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.target;
		mCameraZoom = update.zoom;
	}

	// ---- the user's side ----

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}

	public void clickInfoWindow(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	public boolean dragMarker(Marker marker, LatLng position) {
		if (!marker.isDraggable() || !mMarkers.contains(marker)) {
			return false;
		}
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(position);
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDrag(marker);
			mOnMarkerDragListener.onMarkerDragEnd(marker);
		}
		return true;
	}

	public boolean clickMyLocationButton() {
		if (!mMyLocationEnabled || !mUiSettings.mMyLocationButtonEnabled) {
			return false;
		}
		if (mOnMyLocationButtonClickListener != null) {
			mOnMyLocationButtonClickListener.onMyLocationButtonClick();
		}
		return true;
	}
}
