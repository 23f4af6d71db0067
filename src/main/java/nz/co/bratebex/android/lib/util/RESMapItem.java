/*
 * Extends the marker bag's simple map item with two answers each concrete subclass must give:
 * whether the item can be selected and whether directions are shown for it; both constructors pass
 * straight through to the parent.
 */
package nz.co.bratebex.android.lib.util;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import nz.co.bratebex.android.lib.ui.searchmap.RESMarkerBag;

public abstract class RESMapItem extends RESMarkerBag.SimpleMapItem {

	public RESMapItem(LatLng position, String title, String snippet) {
		super(position, title, snippet);
	}

	public RESMapItem(LatLng position, String title, String snippet, BitmapDescriptor icon) {
		super(position, title, snippet, icon);
	}

	abstract public boolean isSelectable();

	abstract public boolean isShowDirections();
}
