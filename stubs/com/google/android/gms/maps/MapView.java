// Stand-in for Google Play services' com.google.android.gms.maps.MapView (the Maps API v2 client
// library, a host program on the device): written from this app's callers only. A plain
// FrameLayout that holds a GoogleMap; it draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view showing a map (RESTouchableMapView extends it; a layout may name it). The host forwards
 * its lifecycle to it; the map's camera and type are kept across a saved instance state.
 */
public class MapView extends FrameLayout {

	// a light grey, the colour of an empty map
	private static final int BACKGROUND_COLOR = 0xFFE5E3DF;

	private final GoogleMap mMap;

	public MapView(Context context) {
		this(context, null, 0);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMap = new GoogleMap();
		init();
	}

	/**
	 * @param context The view's context.
	 * @param options Options of the map (none are set by the app).
	 */
	public MapView(Context context, GoogleMapOptions options) {
		this(context, null, 0);
	}

	/**
	 * For SupportMapFragment, which keeps its map across its views.
	 */
	MapView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		init();
	}

	private void init() {
		mMap.setView(this);
		setBackgroundColor(BACKGROUND_COLOR);
	}

	/**
	 * Hands the map to the callback on the UI thread, after the current work (such as the rest of
	 * the host's lifecycle step).
	 *
	 * @param callback Told when the map is ready.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.onViewSizeChanged();
	}

	// ----- Lifecycle, forwarded by the host -----

	/**
	 * @param savedInstanceState The host's saved state, or null: the camera and map type saved by
	 * {@link #onSaveInstanceState(Bundle)} are restored from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		mMap.restoreState(savedInstanceState);
	}

	/**
	 * @param outState The host's state: the camera and map type are saved in it.
	 */
	public void onSaveInstanceState(Bundle outState) {
		mMap.saveState(outState);
	}

	public void onResume() {
		// Nothing to start: the stand-in loads no tiles and follows no location.
	}

	public void onPause() {
		// Nothing to stop (see onResume).
	}

	public void onDestroy() {
		mMap.setView(null);
	}

	public void onLowMemory() {
		// The stand-in holds no tile cache to free.
	}
}
