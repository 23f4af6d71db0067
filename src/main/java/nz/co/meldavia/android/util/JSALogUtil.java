package nz.co.meldavia.android.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging through {@link Log}. The tag is the simple name of the class given, or
 * {@value #DEFAULT_TAG} when none is given. It also times steps: reset a timer, then each
 * logTime logs the milliseconds since that reset. The timers kept for a class are apart from
 * the one without a class, so jobs of different classes running at once do not reset each
 * other's timer.
 */
public class JSALogUtil {

	// Tag used when no class is given
	private static final String DEFAULT_TAG = "JSALogUtil";

	// Start time of the timer without a class
	private static long sStartTime = System.currentTimeMillis();

	// Start times of the timers kept per class
	private static final Map<Class<?>, Long> sClassStartTimes = new HashMap<Class<?>, Long>();

	private static String tag(Class<?> tagClass) {
		return tagClass != null ? tagClass.getSimpleName() : DEFAULT_TAG;
	}

	//---------------------------------------------------------------------------------------------
	// MESSAGES
	//---------------------------------------------------------------------------------------------

	/**
	 * Logs a debug message.
	 * 
	 * @param message The message.
	 */
	public static void d(String message) {
		Log.d(DEFAULT_TAG, message);
	}

	/**
	 * Logs a verbose message.
	 * 
	 * @param message The message.
	 * @param tagClass The class whose name tags the message.
	 */
	public static void v(String message, Class<?> tagClass) {
		Log.v(tag(tagClass), message);
	}

	/**
	 * Logs a warning.
	 * 
	 * @param message The message.
	 * @param tagClass The class whose name tags the message.
	 */
	public static void w(String message, Class<?> tagClass) {
		Log.w(tag(tagClass), message);
	}

	/**
	 * Logs an error.
	 * 
	 * @param message The message.
	 */
	public static void e(String message) {
		Log.e(DEFAULT_TAG, message);
	}

	/**
	 * Logs an error.
	 * 
	 * @param message The message.
	 * @param tagClass The class whose name tags the message.
	 */
	public static void e(String message, Class<?> tagClass) {
		Log.e(tag(tagClass), message);
	}

	/**
	 * Logs an error with the throwable's stack trace.
	 * 
	 * @param message The message.
	 * @param throwable The cause of the error.
	 */
	public static void e(String message, Throwable throwable) {
		Log.e(DEFAULT_TAG, message, throwable);
	}

	/**
	 * Logs an error with the throwable's stack trace.
	 * 
	 * @param message The message.
	 * @param throwable The cause of the error.
	 * @param tagClass The class whose name tags the message.
	 */
	public static void e(String message, Throwable throwable, Class<?> tagClass) {
		Log.e(tag(tagClass), message, throwable);
	}

	/**
	 * Logs the class and name of the method that calls this, for example
	 * "RESHomeFragmentActivity.onResume", as a debug message tagged with the caller's class.
	 */
	public static void currentMethod() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		String className = caller.getClassName();
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		Log.d(simpleName, simpleName + "." + caller.getMethodName());
	}

	//---------------------------------------------------------------------------------------------
	// TIMING
	//---------------------------------------------------------------------------------------------

	/**
	 * Restarts the timer without a class.
	 */
	public static void resetTime() {
		sStartTime = System.currentTimeMillis();
	}

	/**
	 * Restarts the timer of the class.
	 * 
	 * @param timerClass The class whose timer restarts.
	 */
	public static void resetTime(Class<?> timerClass) {
		synchronized (sClassStartTimes) {
			sClassStartTimes.put(timerClass, System.currentTimeMillis());
		}
	}

	/**
	 * Logs the milliseconds since the timer without a class was reset.
	 */
	public static void logTime() {
		Log.d(DEFAULT_TAG, "time: " + (System.currentTimeMillis() - sStartTime) + "ms");
	}

	/**
	 * Logs the milliseconds since the class's timer was reset, for example
	 * "json complete: 120ms". A timer never reset starts now.
	 * 
	 * @param timerClass The class whose timer is read; its name tags the message.
	 * @param label What has been reached.
	 */
	public static void logTime(Class<?> timerClass, String label) {
		long now = System.currentTimeMillis();
		Long start;
		synchronized (sClassStartTimes) {
			start = sClassStartTimes.get(timerClass);
			if (start == null) {
				start = now;
				sClassStartTimes.put(timerClass, start);
			}
		}
		Log.d(tag(timerClass), label + ": " + (now - start) + "ms");
	}
}
