package nz.co.meldavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * String support.
 */
public class JSAStringUtil {

	// Size of the buffer used when reading streams
	private static final int BUFFER_SIZE = 8192;

	// Charset of the text read from streams
	private static final String CHARSET = "UTF-8";

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 * 
	 * @param inputStream The stream to read.
	 * @return The text read.
	 * @throws UnsupportedEncodingException If UTF-8 is not supported.
	 * @throws IOException If the stream cannot be read.
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;

			while((count = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		}
		finally {
			inputStream.close();
		}

		return bytes.toString(CHARSET);
	}

	/**
	 * Converts an enum to the string read back by {@link #stringToEnum}.
	 * 
	 * @param value The enum value.
	 * @return The name of the enum constant.
	 */
	public static String enumToString(Enum<?> value) {
		return value.name();
	}

	/**
	 * Converts a string made by {@link #enumToString} back to the enum.
	 * 
	 * @param string The name of the enum constant, may be null.
	 * @param defaultValue Returned when the string is null or names no constant of the enum.
	 * @param cls The enum class.
	 * @return The enum constant named, or the default value.
	 */
	public static <T extends Enum<T>> T stringToEnum(String string, T defaultValue, Class<T> cls) {
		T result = defaultValue;
		if (string != null) {
			try {
				result = Enum.valueOf(cls, string);
			} catch (IllegalArgumentException e) {
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Removes every occurrence of a string, for example removing "," from "$450,000" gives
	 * "$450000".
	 * 
	 * @param toRemove The string to remove.
	 * @param source The string to remove it from.
	 * @return The source without any occurrence of toRemove.
	 */
	public static String remove(String toRemove, String source) {
		return source.replace(toRemove, "");
	}
}
