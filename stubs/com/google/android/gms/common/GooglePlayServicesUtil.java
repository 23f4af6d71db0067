// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the
// client library of Play services, a host program on the device): written from this app's callers
// only. The stand-ins of Play services (stubs/com/google/android/gms) are part of this program, so
// they are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks Play services (RESStartActivityBase, before the home screen).
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * @param context Any context of the app.
	 * @return {@link ConnectionResult#SUCCESS}: the stand-in services are part of the program.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @param errorCode A code from {@link #isGooglePlayServicesAvailable(Context)}.
	 * @param activity The activity to show the dialog over.
	 * @param requestCode The request code a resolution would be started with (none is offered).
	 * @return A dialog telling the user the services are not usable, or null for
	 * {@link ConnectionResult#SUCCESS}, which needs none.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
