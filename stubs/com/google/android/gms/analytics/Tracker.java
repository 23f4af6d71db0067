// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (the Analytics client
// library of Play services, a host program on the device): written from this app's callers only.
// Nothing leaves the device: the hits are kept in the tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id, made by {@link GoogleAnalytics#newTracker(String)}. Each hit
 * sent carries the tracking id ("&tid") and the screen set last ("&cd").
 */
public class Tracker {

	private final String mTrackingId;
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	/**
	 * @param screenName The screen that later hits belong to.
	 */
	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/**
	 * @param params A hit, as made by {@link HitBuilders}.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		synchronized (mSentHits) {
			mSentHits.add(hit);
		}
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return The hits sent so far, oldest first.
	 */
	public List<Map<String, String>> getSentHits() {
		synchronized (mSentHits) {
			return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mSentHits));
		}
	}
}
