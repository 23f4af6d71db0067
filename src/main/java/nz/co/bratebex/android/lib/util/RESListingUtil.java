/*
 * Formats prices and open-home times and dates for display, and converts dates to and from ISO
 * 8601 text. It also checks listing ids against a debug or live promotion list and opens URLs in a
 * browser. Date fields are read in the device's default time zone, and formats follow the default
 * locale.
 */
package nz.co.bratebex.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RESListingUtil {

	public static String formatPrice(int price) {
		// Grouping follows the default locale, e.g. 1250000 becomes $1,250,000.
		return "$" + String.format("%,d", Integer.valueOf(price));
	}

	public static String formatPrice(double price) {
		// Always two decimals, e.g. 1234.5 becomes $1,234.50.
		return "$" + String.format("%,.2f", Double.valueOf(price));
	}

	public static String formatPriceWithoutCommas(int price) {
		return "$" + String.format("%d", Integer.valueOf(price));
	}

	public static String getOpenHomeTimesText(OpenHome openHome) {
		return getOpenHomeTimesText(openHome, " - ");
	}

	public static String getOpenHomeTimesText(OpenHome openHome, String delimiter) {
		String result = null;
		// Returns null when there is no open home or no start time.
		if ((openHome != null) && (openHome.time_start != null)) {
			DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
			Date start = new Date(parser.parseMillis(openHome.time_start));
			Date end = new Date(parser.parseMillis(openHome.time_end));

			boolean isAPMStart = start.getHours() >= 12;
			boolean isAPMEnd = end.getHours() >= 12;

			// The start shows am/pm only when the two times fall in different halves of the day,
			// e.g. 10:00 to 11:30 gives 10 - 11:30am, while 11:30 to 13:00 gives 11:30am - 1pm.
			String startFormat = (start.getMinutes() == 0 ? "h" : "h:mm");
			startFormat += (isAPMStart != isAPMEnd ? "a" : "");

			// Minutes are dropped when zero; the marker from SimpleDateFormat is lowercased below.
			String endFormat = (end.getMinutes() == 0 ? "ha" : "h:mma");

			// Equal start and end show a single time in the end format, e.g. 10am.
			result = start.equals(end)
					? new SimpleDateFormat(endFormat).format(start).toLowerCase()
					: new SimpleDateFormat(startFormat).format(start).toLowerCase()
							+ delimiter
							+ new SimpleDateFormat(endFormat).format(end).toLowerCase();

		}

		return result;
	}

	public static String getOpenHomeDateText(OpenHome openHome) {
		// openHome must not be null here; the output uses the full weekday and month names.
		return getOpenHomeDateText(openHome.getStartTime());
	}

	public static String getOpenHomeDateText(Date date) {
		return new SimpleDateFormat("EEEE d MMMM").format(date);
	}

	public static String getOpenHomeDateTimeText(OpenHome openHome, String format) {
		String result = null;
		if ((openHome != null) && (openHome.time_start != null)) {
			Date date = openHome.getStartTime();
			if (date == null) {
				// An empty string, not null, when start time text exists but yields no date.
				result = "";
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM");
				SimpleDateFormat timeFormat = (date.getMinutes() == 0
						? new SimpleDateFormat("ha")
						: new SimpleDateFormat("h:mma"));

				String dateString = dateFormat.format(date);
				String timeString = timeFormat.format(date).toLowerCase();
				// format receives the date and then the time as its two string arguments, the time
				// looking like 2pm or 2:30pm.
				result = String.format(format, dateString, timeString);
			}
		}

		return result;
	}

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Throws ActivityNotFoundException when nothing can handle the URL.
		context.startActivity(intent);
	}

	public static boolean isListingOnPromotion(BasicListing listing) {
		return isOnPromotion(listing.id);
	}

	public static boolean isOnPromotion(int id) {
		// The debug id list is used when the application is debugging, otherwise the live list.
		return JSAArrayUtil.contains((RESApplicationBase.isDebugging()
				? RESConstantsBase.GOLDEN_PIN_IDS_DEBUG
				: RESConstantsBase.GOLDEN_PIN_IDS_LIVE), id);
	}

	public static List<BasicListing> mapToBasicListing(List<FullListing> arrayList) {
		return JSAArrayUtil.map(arrayList, new JSAArrayUtil.MapFunction<FullListing, BasicListing>() {
			@Override
			public BasicListing map(FullListing item) {
				// The cast neither converts nor copies; each result element is the same object as
				// its source.
				return (BasicListing) item;
			}
		});
	}

	public static String encodeDate(Date date) {
		// Prints full ISO 8601 with milliseconds and the offset of the default zone.
		return ISODateTimeFormat.dateTime().print(date.getTime());
	}

	public static Date decodeDate(String string, Date defaultValue) {
		Date result = defaultValue;

		// Any parse exception, including one from malformed text, leaves defaultValue as the
		// result.
		try {
			DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
			result = new Date(parser.parseMillis(string));
		} catch (Exception ex) {
			// Don't care
		}

		return result;
	}

	/**
	 * Get a date at local midnight on the calendar day of the given date.
	 *
	 * @param datetime the date to retrieve a local calendar date for
	 * @return the local time calendar date
	 */
	public static Date getCalendarDate(Date datetime) {
		if (datetime == null) {
			throw new IllegalArgumentException();
		}

		// Year, month and day come from the local calendar, and the deprecated constructor builds
		// midnight in the same zone.
		return new Date(datetime.getYear(), datetime.getMonth(), datetime.getDate());
	}
}
