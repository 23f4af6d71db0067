package nz.co.meldavia.android.util;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Date support. Dates are stored as ISO-8601 text with milliseconds and the zone offset, for
 * example "2013-05-01T10:15:30.123+12:00", the same form the server uses.
 */
public class JSATimeUtil {

	/**
	 * @param date The date to encode.
	 * @return The date as ISO-8601 text in the default time zone, to the millisecond.
	 */
	public static String encodeDate(Date date) {
		return ISODateTimeFormat.dateTime().print(date.getTime());
	}

	/**
	 * Reads ISO-8601 text, such as that made by {@link #encodeDate}.
	 * 
	 * @param string The text to decode, may be null.
	 * @param defaultValue Returned when the text is null or cannot be parsed.
	 * @return The date read, or the default value.
	 */
	public static Date decodeDate(String string, Date defaultValue) {
		Date result = defaultValue;

		try {
			result = new Date(ISODateTimeFormat.dateTimeParser().parseMillis(string));
		} catch (Exception e) {
			result = defaultValue;
		}

		return result;
	}
}
