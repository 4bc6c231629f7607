/*
 * Precondition checks that throw NullPointerException or IllegalArgumentException when they fail.
 */
package com.torbedor.util;

public final class Conditions {

	private Conditions() {
	}

	/**
	 * Returns its argument, so one expression can both check and assign it.
	 */
	public static <T> T checkNotNull( T value ) {
		if ( value == null ) {
			throw new NullPointerException();
		}
		return value;
	}

	public static void checkArgument( boolean condition ) {
		if ( !condition ) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkArgument( boolean condition, String message ) {
		if ( !condition ) {
			throw new IllegalArgumentException( message );
		}
	}
}
