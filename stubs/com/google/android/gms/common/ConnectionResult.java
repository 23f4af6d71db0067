// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the client
// library of Play services, a host program on the device): written from this app's callers only.
package com.google.android.gms.common;

/**
 * Result codes of a check on Play services.
 */
public final class ConnectionResult {

	/** Play services are there and usable. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
