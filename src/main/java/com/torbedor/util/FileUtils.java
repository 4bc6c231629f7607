/*
 * Small stream and file helpers; none closes a stream it is given, and copy closes only the
 * streams it opens itself.
 */
package com.torbedor.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private FileUtils() {
	}

	/** Reads exactly {@code length} bytes, or throws EOFException. */
	public static byte[] readStream( InputStream in, int length ) throws IOException {
		// A negative length throws NegativeArraySizeException; the DataInputStream wrapper is not
		// closed, so in stays open for the caller.
		byte[] data = new byte[length];
		new DataInputStream( in ).readFully( data );
		return data;
	}

	public static void writeToStream( byte[] data, OutputStream out ) throws IOException {
		out.write( data );
		out.flush();
	}

	/** Copies {@code srcFile} into {@code destDir} under the same name. */
	public static void copy( File srcFile, File destDir ) throws IOException {
		InputStream in = new FileInputStream( srcFile );
		OutputStream out = null;
		try {
			// An existing file of the same name is overwritten, and destDir must already exist; if
			// opening the file fails, the finally still closes in.
			out = new FileOutputStream( new File( destDir, srcFile.getName() ) );
			byte[] buf = new byte[8192];
			for ( int n; ( n = in.read( buf ) ) > 0; ) {
				out.write( buf, 0, n );
			}
		} finally {
			IOHelper.closeSilent( in );
			IOHelper.closeSilent( out );
		}
	}
}
