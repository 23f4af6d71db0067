/*
 * Loads typed preference values from an asset text file into the default SharedPreferences. Lines
 * are parsed into a key-to-value map, then JSAPreferenceUtil writes the map with overwrite passed
 * through.
 */
package nz.co.bratebex.android.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

public class RESPreferenceUtil {

	public static boolean writePreferences(Context context, String filename, boolean overwrite) {
		boolean result = false;

		try {
			InputStream is = context.getAssets().open(
					filename,
					AssetManager.ACCESS_RANDOM);

			ByteArrayOutputStream baos = JSAFileUtil.readFileStream(is);
			String preferenceText = baos.toString();

			// Each line has the form "key [type] : value"
			Pattern p = Pattern.compile("^(.*) \\[(.*)\\] : (.*)$", Pattern.CASE_INSENSITIVE);
			String[] lines = preferenceText.split("\n");
			Map<String, Object> preferenceMap = new HashMap<String, Object>();

			// Lines not matching the pattern and unknown types are skipped; a repeated key keeps
			// the value from its last line. For example, the line zoom [int] : 12 stores Integer
			// 12 under zoom.
			for (String line : lines) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					String key = m.group(1);
					String type = m.group(2);
					String value = m.group(3);

					if (type.equalsIgnoreCase("boolean")) {
						// Any value other than true, in any letter case, becomes false.
						preferenceMap.put(key, Boolean.valueOf(value));
					} else if (type.equalsIgnoreCase("float")) {
						// A malformed number throws NumberFormatException, which the IOException
						// catch does not handle.
						preferenceMap.put(key, Float.valueOf(Float.parseFloat(value)));
					} else if (type.equalsIgnoreCase("int")) {
						preferenceMap.put(key, Integer.valueOf(value));
					} else if (type.equalsIgnoreCase("long")) {
						preferenceMap.put(key, Long.valueOf(value));
					} else if (type.equalsIgnoreCase("string")) {
						preferenceMap.put(key, value);
					}
				}
			}

			JSAPreferenceUtil.writePreferences(
					PreferenceManager.getDefaultSharedPreferences(context),
					preferenceMap,
					overwrite);
			// True only when the asset was read and the write call returned without an I/O
			// failure.
			result = true;
		} catch (IOException ex) {
			// Don't Care
		}

		return result;
	}
}
