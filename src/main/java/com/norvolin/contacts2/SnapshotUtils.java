/*
 * Finds a named file in the app's cache directory and either reads it whole into a byte array or
 * opens a stream on it. Both methods log the reason and return null, rather than throw, when the
 * file is missing, unreadable or fails to open.
 */
package com.norvolin.contacts2;

import android.content.Context;

import com.torbedor.util.FileUtils;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class SnapshotUtils {
	static final Logger logger = Loggers.getLogger("SnapshotUtils");
	
	public static byte[] tryReadFromFile(Context context, String filename) {
		logger.d("tryReadFromFile >>> filename=" + filename);
		final File cacheDir = context.getCacheDir();
		final File file = new File(cacheDir, filename);
		byte[] buf = null;
		if (file.isFile() && file.canRead()) {
			final long length = file.length();
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				// The file length is cast to int as the read size. A failed read leaves buf null.
				buf = FileUtils.readStream(is, (int)length);
			} catch (Throwable t) {
				logger.e("tryReadFromFile <<< failed to read: " + t, t);
			} finally {
				if (is != null) {
					// A close error is ignored, so a completed read is still returned.
					try { is.close(); } catch (Throwable t) {}
				}
			}
		} else {
			logger.d("tryReadFromFile <<< file doesn't exist: " + filename);
		}
		return buf;
	}
	
	public static InputStream tryOpenSnapshotFile(Context context, String filename) {
		logger.d("tryOpenSnapshotFile >>> filename=" + filename);
		final File cacheDir = context.getCacheDir();
		final File file = new File(cacheDir, filename);
		InputStream is = null;
		if (file.isFile() && file.canRead()) {
			try {
				is = new FileInputStream(file);
			} catch (Throwable t) {
				logger.e("tryOpenSnapshotFile <<< failed to open: " + t, t);
			}
		} else {
			logger.w("tryOpenSnapshotFile <<< file not found: " + filename);
		}
		// The caller owns this stream and must close it.
		return is;
	}
}
