package nz.co.meldavia.android.util;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Database support for the debug menu.
 * <p>
 * The databases are attached to the e-mail through a {@link FileProvider} whose authority is
 * the package name followed by <code>.jsafileprovider</code>, sharing the
 * <code>jsa_debug</code> folder of the cache directory. The application's manifest declares it:
 * 
 * <pre>
 * &lt;provider android:name="android.support.v4.content.FileProvider"
 *     android:authorities="<i>package</i>.jsafileprovider"
 *     android:exported="false" android:grantUriPermissions="true"&gt;
 *     &lt;meta-data android:name="android.support.FILE_PROVIDER_PATHS"
 *         android:resource="@xml/jsa_file_paths" /&gt;
 * &lt;/provider&gt;
 * </pre>
 * 
 * with <code>res/xml/jsa_file_paths.xml</code> holding
 * <code>&lt;paths&gt;&lt;cache-path name="jsa_debug" path="jsa_debug/" /&gt;&lt;/paths&gt;</code>.
 */
public class JSADatabaseUtil {

	// Authority suffix of the file provider, and the cache folder it shares
	private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".jsafileprovider";
	private static final String DEBUG_FOLDER = "jsa_debug";

	/**
	 * Lets the user e-mail copies of the application's database files. The journal files
	 * SQLite keeps beside them are left out.
	 * 
	 * @param activity The activity starting the e-mail application.
	 */
	public static void emailDatabase(Activity activity) {
		File folder = new File(activity.getCacheDir(), DEBUG_FOLDER);
		folder.mkdirs();

		ArrayList<Uri> attachments = new ArrayList<Uri>();
		StringBuilder text = new StringBuilder();

		for(String databaseName : activity.databaseList()) {
			if(databaseName.endsWith("-journal") || databaseName.endsWith("-wal") || databaseName.endsWith("-shm")) {
				continue;
			}

			File copy = new File(folder, databaseName);
			try {
				copyFile(activity.getDatabasePath(databaseName), copy);
				attachments.add(FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, copy));
				text.append(databaseName).append(" : ").append(copy.length()).append(" bytes\n");
			}
			catch(IOException e) {
				JSALogUtil.e("database " + databaseName + " cannot be copied", e, JSADatabaseUtil.class);
				text.append(databaseName).append(" : cannot be copied (").append(e.getMessage()).append(")\n");
			}
		}

		JSAEmailUtil.sendEmail(activity, activity.getPackageName() + " databases", text.toString(), attachments);
	}

	// Copies the file, replacing the target
	private static void copyFile(File source, File target) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(target);

		try {
			JSAFileUtil.readFileStream(new FileInputStream(source)).writeTo(outputStream);
		}
		finally {
			outputStream.close();
		}
	}
}
