package nz.co.meldavia.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Application support: build type, database helpers and the application info e-mailed from
 * the debug menu.
 */
public class JSAApplicationUtil {

	/**
	 * Lets the user e-mail a bundle of information about the application (package, version,
	 * build flags, folders) and the device it runs on, one <code>key : value</code> to a line.
	 * 
	 * @param activity The activity starting the e-mail application.
	 */
	public static void emailApplicationInfoBundle(Activity activity) {
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		Bundle bundle = new Bundle();

		bundle.putString("packageName", activity.getPackageName());
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			bundle.putString("versionName", packageInfo.versionName);
			bundle.putInt("versionCode", packageInfo.versionCode);
		}
		catch(PackageManager.NameNotFoundException e) {
			// The application's own package is always installed
		}
		bundle.putInt("targetSdkVersion", applicationInfo.targetSdkVersion);
		bundle.putBoolean("debugBuild", JSAApplicationUtil.isDebugBuild(activity));
		bundle.putString("dataDir", applicationInfo.dataDir);
		bundle.putString("filesDir", activity.getFilesDir().getPath());
		bundle.putString("databases", Arrays.toString(activity.databaseList()));
		bundle.putString("deviceManufacturer", Build.MANUFACTURER);
		bundle.putString("deviceModel", Build.MODEL);
		bundle.putString("androidRelease", Build.VERSION.RELEASE);
		bundle.putInt("androidSdkInt", Build.VERSION.SDK_INT);

		StringBuilder text = new StringBuilder();
		for(String key : new TreeSet<String>(bundle.keySet())) {
			text.append(key).append(" : ").append(bundle.get(key)).append('\n');
		}

		JSAEmailUtil.sendEmail(activity, activity.getPackageName() + " application info", text.toString(), new ArrayList<Uri>());
	}

	/**
	 * Returns the database helpers the application exposes: the non-null results of its public
	 * methods (static or not) that take no argument and return a {@link SQLiteOpenHelper}, in
	 * the order of the methods' names. Each helper is listed once.
	 * 
	 * @param application The application.
	 * @return The helpers, never null; empty when the application exposes none.
	 */
	public static List<SQLiteOpenHelper> getApplicationDatabaseHelpers(Application application) {
		List<SQLiteOpenHelper> result = new ArrayList<SQLiteOpenHelper>();
		Method[] methods = application.getClass().getMethods();

		Arrays.sort(methods, new Comparator<Method>() {
			@Override
			public int compare(Method m1, Method m2) {
				return m1.getName().compareTo(m2.getName());
			}
		});

		for(Method method : methods) {
			if(method.getParameterTypes().length == 0 && SQLiteOpenHelper.class.isAssignableFrom(method.getReturnType())) {
				try {
					SQLiteOpenHelper helper = (SQLiteOpenHelper) method.invoke(Modifier.isStatic(method.getModifiers()) ? null : application);

					if(helper != null && !result.contains(helper)) {
						result.add(helper);
					}
				}
				catch(Exception e) {
					JSALogUtil.e("database helper cannot be retrieved from " + method.getName(), e, JSAApplicationUtil.class);
				}
			}
		}

		return result;
	}

	/**
	 * Returns whether the application is a debug build, that is whether it is debuggable
	 * (<code>android:debuggable</code>, set by debug builds).
	 * 
	 * @param context Any context of the application.
	 * @return <code>true</code> for a debug build, otherwise <code>false</code>.
	 */
	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
