// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

/**
 * Options for a new map view. The app only passes it through (RESTouchableMapView's constructor)
 * and sets none, so it holds nothing.
 */
public final class GoogleMapOptions {
}
