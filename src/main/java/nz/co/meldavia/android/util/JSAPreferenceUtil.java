package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared preferences support.
 * <p>
 * Preferences are written as text one to a line, in the form <code>key [type] : value</code>,
 * where the type is boolean, float, int, long or string.
 */
public class JSAPreferenceUtil {

	/**
	 * Lets the user e-mail the application's default shared preferences, one to a line in the
	 * form <code>key [type] : value</code>, sorted by key.
	 * 
	 * @param activity The activity starting the e-mail application.
	 */
	public static void emailPreferences(Activity activity) {
		Map<String, ?> preferences = new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(activity).getAll());
		StringBuilder text = new StringBuilder();

		for(Map.Entry<String, ?> preference : preferences.entrySet()) {
			text.append(preference.getKey()).append(" [").append(getTypeName(preference.getValue())).append("] : ")
					.append(preference.getValue()).append('\n');
		}

		JSAEmailUtil.sendEmail(activity, activity.getPackageName() + " preferences", text.toString(), new ArrayList<Uri>());
	}

	/**
	 * Returns the keys of all the preferences.
	 * 
	 * @param preferences The preferences.
	 * @return A copy of the keys, which later changes to the preferences leave as it is.
	 */
	public static Collection<String> getPreferenceKeys(SharedPreferences preferences) {
		return new ArrayList<String>(preferences.getAll().keySet());
	}

	/**
	 * Writes the values to the preferences and commits them.
	 * 
	 * @param preferences The preferences to write to.
	 * @param values The values by key, each a Boolean, Float, Integer, Long or String.
	 * @param overwrite <code>true</code> to replace the values of keys already present,
	 *        <code>false</code> to keep them.
	 */
	public static void writePreferences(SharedPreferences preferences, Map<String, Object> values, boolean overwrite) {
		SharedPreferences.Editor editor = preferences.edit();

		for(Map.Entry<String, Object> value : values.entrySet()) {
			String key = value.getKey();

			if(!overwrite && preferences.contains(key)) {
				continue;
			}

			if(value.getValue() instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value.getValue());
			}
			else if(value.getValue() instanceof Float) {
				editor.putFloat(key, (Float) value.getValue());
			}
			else if(value.getValue() instanceof Integer) {
				editor.putInt(key, (Integer) value.getValue());
			}
			else if(value.getValue() instanceof Long) {
				editor.putLong(key, (Long) value.getValue());
			}
			else if(value.getValue() instanceof String) {
				editor.putString(key, (String) value.getValue());
			}
		}

		editor.commit();
	}

	// Type name of a preference value as written in the text form
	private static String getTypeName(Object value) {
		if(value instanceof Boolean) {
			return "boolean";
		}
		else if(value instanceof Float) {
			return "float";
		}
		else if(value instanceof Integer) {
			return "int";
		}
		else if(value instanceof Long) {
			return "long";
		}
		else if(value instanceof String) {
			return "string";
		}

		// A string set has no type of its own in the text form
		return value.getClass().getSimpleName();
	}
}
