package nz.co.meldavia.android.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the body of an HTTP GET into a file.
 */
public class JSAFileDownloader {

	private static final int BUFFER_SIZE = 8192;

	/** Whether the body is first written to "&lt;target&gt;.part" and renamed when complete */
	private boolean mUsePartFile;

	public JSAFileDownloader() {
	}

	/**
	 * @param usePartFile true to write the body to "&lt;target&gt;.part" and rename it to the target
	 *            only once it is complete, so an unfinished download never sits at the target path
	 */
	public void setUsePartFile(boolean usePartFile) {
		mUsePartFile = usePartFile;
	}

	/**
	 * Fetches the url with a GET and writes the body to the target file, replacing it.
	 *
	 * @param url the url to fetch
	 * @param target the file to write
	 * @return true when the server answered 200 and the whole body was written; false for any
	 *         other status, in which case nothing is left at the target or part path
	 * @throws IOException when the connection or a write fails
	 */
	public boolean download(String url, File target) throws IOException {
		File file = mUsePartFile ? new File(target.getPath() + ".part") : target;
		boolean success = false;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[BUFFER_SIZE];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				success = !mUsePartFile || file.renameTo(target);
			}
		} finally {
			connection.disconnect();
			if (!success) {
				file.delete();
			}
		}
		return success;
	}
}
