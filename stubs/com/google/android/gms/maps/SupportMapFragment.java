// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment showing a map in a {@link MapView} (layouts name it in a fragment tag). Its map
 * exists from the first {@link #getMap()} and lasts as long as the fragment.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;
	private MapView mMapView;

	public SupportMapFragment() {
	}

	/**
	 * @return The fragment's map.
	 */
	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}

	/**
	 * Hands the map to the callback on the UI thread, after the current work.
	 *
	 * @param callback Told when the map is ready.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		final GoogleMap map = getMap();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapView(inflater.getContext(), getMap());
		mMapView.onCreate(savedInstanceState);
		return mMapView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
		super.onDestroyView();
	}
}
