package nz.co.meldavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and stream support.
 */
public class JSAFileUtil {

	// Size of the buffer used when reading streams
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Builds the path of the named file inside the folder.
	 * 
	 * @param folder The folder path. A null folder gives the name alone.
	 * @param name The file name.
	 * @return The path of the file, for example <code>/sdcard/images/42.jpg</code>.
	 */
	public static String buildPath(String folder, String name) {
		return new File(folder, name).getPath();
	}

	/**
	 * Reads the whole stream into memory and closes it.
	 * 
	 * @param inputStream The stream to read.
	 * @return The bytes read.
	 * @throws IOException If the stream cannot be read.
	 */
	public static ByteArrayOutputStream readFileStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;

			while((count = inputStream.read(buffer)) != -1) {
				result.write(buffer, 0, count);
			}
		}
		finally {
			inputStream.close();
		}

		return result;
	}
}
