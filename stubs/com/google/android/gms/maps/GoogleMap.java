// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the Maps API v2 client
// library, a host program on the device): written from this app's callers only. It draws no tiles;
// it keeps what the app gives it (markers, camera, map type, settings, listeners) and works out
// the visible region from the camera and the size of its view.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map, handed out by {@link MapView} and {@link SupportMapFragment}. Call it on the UI thread.
 *
 * <p>Besides the members the app calls, a run or a test can read the map through
 * {@link #getMarkers()}, {@link #getUiSettings()}, {@link #isMyLocationEnabled()},
 * {@link #getInfoWindowMarker()} and {@link #getInfoWindowView()}, and stand in for the user and
 * the device with {@link #performMarkerClick(Marker)}, {@link #performInfoWindowClick(Marker)} and
 * {@link #performMyLocationChange(Location)}.</p>
 */
public class GoogleMap {

	/** A road map. */
	public static final int MAP_TYPE_NORMAL = 1;

	/** Satellite pictures with roads and names. */
	public static final int MAP_TYPE_HYBRID = 4;

	// The zoom range the camera is held in.
	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	// key of the map's state in a saved-instance bundle
	private static final String STATE_KEY = "com.google.android.gms.maps.GoogleMap";

	/**
	 * Told when a marker's info window is clicked.
	 */
	public interface OnInfoWindowClickListener {
		public void onInfoWindowClick(Marker marker);
	}

	/**
	 * Told when a marker is clicked. Returning true consumes the click; otherwise the map centres
	 * on the marker and opens its info window.
	 */
	public interface OnMarkerClickListener {
		public boolean onMarkerClick(Marker marker);
	}

	/**
	 * Told, on the UI thread after the move, each time the camera moves or the view changes size.
	 */
	public interface OnCameraChangeListener {
		public void onCameraChange(CameraPosition position);
	}

	/**
	 * Told of each new fix of the device's location while my location is enabled.
	 */
	public interface OnMyLocationChangeListener {
		public void onMyLocationChange(Location location);
	}

	/**
	 * Gives the views of info windows: the whole window, or when that is null, its contents.
	 */
	public interface InfoWindowAdapter {
		public View getInfoWindow(Marker marker);

		public View getInfoContents(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mInfoWindowMarker;
	private View mInfoWindowView;
	// the view showing the map; null while it has none
	private View mView;

	GoogleMap() {
	}

	// ----- Markers -----

	/**
	 * @param options The marker's position, title, snippet, icon and anchor.
	 * @return The new marker, now on the map.
	 */
	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, mMarkers);
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return The markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	// ----- Camera -----

	/**
	 * @return Where the camera looks now.
	 */
	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	/**
	 * Moves the camera at once.
	 *
	 * @param update The move.
	 */
	public void moveCamera(CameraUpdate update) {
		setCameraPosition(update.applyTo(mCameraPosition));
	}

	/**
	 * Moves the camera. The stand-in shows no animation: the camera is at its end position when
	 * this returns, and the listener is told as for {@link #moveCamera(CameraUpdate)}.
	 *
	 * @param update The move.
	 */
	public void animateCamera(CameraUpdate update) {
		setCameraPosition(update.applyTo(mCameraPosition));
	}

	/**
	 * @return The highest zoom level the camera takes.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * @return What the map shows for the camera now and the size of its view (the screen's size
	 * while the map has no view or the view is not laid out yet).
	 */
	public Projection getProjection() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;
		if (mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
			width = mView.getWidth();
			height = mView.getHeight();
			density = mView.getResources().getDisplayMetrics().density;
		}
		return new Projection(mCameraPosition, width / density, height / density);
	}

	private void setCameraPosition(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		mCameraPosition = new CameraPosition(position.target, zoom);
		notifyCameraChange();
	}

	/**
	 * Tells the camera listener, on the UI thread after the current work, of the camera position
	 * now.
	 */
	private void notifyCameraChange() {
		final CameraPosition position = mCameraPosition;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	// ----- Appearance and settings -----

	/**
	 * @return {@link #MAP_TYPE_NORMAL} or {@link #MAP_TYPE_HYBRID}.
	 */
	public int getMapType() {
		return mMapType;
	}

	/**
	 * @param type {@link #MAP_TYPE_NORMAL} or {@link #MAP_TYPE_HYBRID}.
	 */
	public void setMapType(int type) {
		mMapType = type;
	}

	/**
	 * @return The settings of the map's own controls.
	 */
	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * @param enabled Whether the map shows, and reports, the device's location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return Whether my location is enabled.
	 */
	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	// ----- Listeners -----

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	// ----- What the user and the device do -----

	/**
	 * Not called by the app: a click on a marker, for a run or a test. The marker click listener is
	 * told; unless it consumes the click, the camera centres on the marker and its info window
	 * opens. A marker no longer on the map is not clicked.
	 *
	 * @param marker A marker of this map.
	 */
	public void performMarkerClick(Marker marker) {
		if (mMarkers.contains(marker)) {
			boolean consumed = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
			if (!consumed) {
				animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				View view = null;
				if (mInfoWindowAdapter != null) {
					view = mInfoWindowAdapter.getInfoWindow(marker);
					if (view == null) {
						view = mInfoWindowAdapter.getInfoContents(marker);
					}
				}
				mInfoWindowMarker = marker;
				mInfoWindowView = view;
			}
		}
	}

	/**
	 * Not called by the app: a click on a marker's info window, for a run or a test.
	 *
	 * @param marker The marker whose info window is clicked.
	 */
	public void performInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * Not called by the app: a new fix of the device's location, for a run or a test. It reaches
	 * the listener only while my location is enabled.
	 *
	 * @param location The fix.
	 */
	public void performMyLocationChange(Location location) {
		if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
			mOnMyLocationChangeListener.onMyLocationChange(location);
		}
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return The marker whose info window is open, or null when none is (or its marker is gone).
	 */
	public Marker getInfoWindowMarker() {
		return mMarkers.contains(mInfoWindowMarker) ? mInfoWindowMarker : null;
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return The view the info window adapter gave for the open info window, or null.
	 */
	public View getInfoWindowView() {
		return getInfoWindowMarker() != null ? mInfoWindowView : null;
	}

	// ----- For the views that show the map -----

	/**
	 * @param view The view now showing the map, or null when it has none.
	 */
	void setView(View view) {
		mView = view;
	}

	/**
	 * The view's new size changes the visible region, so the camera listener is told.
	 */
	void onViewSizeChanged() {
		notifyCameraChange();
	}

	void saveState(Bundle outState) {
		Bundle state = new Bundle();
		state.putDouble("latitude", mCameraPosition.target.latitude);
		state.putDouble("longitude", mCameraPosition.target.longitude);
		state.putFloat("zoom", mCameraPosition.zoom);
		state.putInt("mapType", mMapType);
		outState.putBundle(STATE_KEY, state);
	}

	void restoreState(Bundle savedInstanceState) {
		Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
		if (state != null) {
			mMapType = state.getInt("mapType");
			setCameraPosition(new CameraPosition(
					new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
					state.getFloat("zoom")));
		}
	}
}
