// Stand-in for Google Maps' map fragment: a platform Fragment, inflatable from a layout, whose view is an empty View and whose map draws nothing; no map while Google Play services are not available.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MapFragment extends Fragment {

	private GoogleMap mMap;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public GoogleMap getMap() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			return null;
		}
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}
}
