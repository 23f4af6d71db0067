/*
 * Builds slash-separated screen paths and forwards analytics events and screen views to a Google
 * Analytics Tracker, logging each hit verbosely first when the application is debugging.
 */
package nz.co.bratebex.android.lib.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

public class RESAnalyticsUtil {
	public static String buildPageViewUrl(Object... levels) {
		// Doubled slashes from empty levels are collapsed in a single pass, e.g. levels search,
		// empty, map join to /search//map and become /search/map.
		String url = "/" + JSAArrayUtil.join(levels, "/");
		return url.replace("//", "/");
	}

	public static interface AnalyticsTracker {
		public void trackEvent(String category, String action, String label, long value);

		public void trackPageView(String word);
	}

	public static class LoggedGoogleAnalyticsTracker implements AnalyticsTracker {
		private Tracker mTracker;

		public LoggedGoogleAnalyticsTracker(Tracker tracker) {
			mTracker = tracker;
		}

		@Override
		public void trackEvent(String category, String action, String label, long value) {
			if (RESApplicationBase.isDebugging()) {
				JSALogUtil.v(
						JSAArrayUtil.join(new String[]{category, action, label, Long.toString(value),}, ":"),
						LoggedGoogleAnalyticsTracker.class);
			}
			mTracker.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).setLabel(label).setValue(value).build());
		}

		@Override
		public void trackPageView(String page) {
			if (RESApplicationBase.isDebugging()) {
				JSALogUtil.v(page, LoggedGoogleAnalyticsTracker.class);
			}

			// The screen name is set on the tracker before sending, so the screen view hit is
			// reported under this page.
			mTracker.setScreenName(page);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
