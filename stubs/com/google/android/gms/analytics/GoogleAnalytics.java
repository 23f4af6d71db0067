// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (the Analytics
// client library of Play services, a host program on the device): written for the application's
// start, which makes the app's one Tracker from RESApplicationModelBase.getGoogleAnalyticsTrackingCode()
// for RESAnalyticsUtil.LoggedGoogleAnalyticsTracker.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The app's analytics: makes {@link Tracker}s.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	/**
	 * @param context Any context of the app.
	 * @return The one instance.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * @param trackingId The property's tracking id, such as "UA-0000000-1".
	 * @return A new tracker for it.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
