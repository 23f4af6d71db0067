package nz.co.meldavia.android.util;

import android.os.Build;

/**
 * Device and platform version checks.
 */
public class JSADeviceUtil {

	/**
	 * Returns whether the device runs Honeycomb (API 11) or a later release.
	 * 
	 * @return <code>true</code> on API 11 or later, otherwise <code>false</code>.
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
