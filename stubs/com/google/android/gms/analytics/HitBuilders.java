// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (the Analytics
// client library of Play services, a host program on the device): written from this app's callers
// only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a {@link Tracker} sends (RESAnalyticsUtil). A hit is a map of parameters,
 * named as in the Measurement Protocol: "&t" the hit type, "&ec", "&ea", "&el", "&ev" an event's
 * category, action, label and value.
 */
public final class HitBuilders {

	private HitBuilders() {
	}

	/**
	 * Builds an event hit.
	 */
	public static class EventBuilder {

		private final Map<String, String> mParams = new HashMap<String, String>();

		public EventBuilder() {
			mParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		/**
		 * @param label The label, or null for none.
		 * @return This builder.
		 */
		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParams.put("&ev", Long.toString(value));
			return this;
		}

		/**
		 * @return The hit's parameters (a copy; the builder can go on).
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	/**
	 * Builds a screen-view hit; the screen is the one set on the tracker.
	 */
	public static class ScreenViewBuilder {

		public ScreenViewBuilder() {
		}

		/**
		 * @return The hit's parameters.
		 */
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
