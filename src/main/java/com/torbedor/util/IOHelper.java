/*
 * Closes streams in finally blocks without letting a close failure replace the earlier result.
 */
package com.torbedor.util;

import java.io.Closeable;

public final class IOHelper {

	private IOHelper() {
	}

	/** Closes {@code c}, which may be null, ignoring any error. */
	public static void closeSilent( Closeable c ) {
		if ( c != null ) {
			try {
				c.close();
			} catch ( Exception e ) {
			}
		}
	}
}
