package com.torbedor.util;

import android.app.Application;

/**
 * A test application that serves LocaleChecker.getInstance, as the shell's application class
 * does: one checker, built on first use (so a test sets the locale before it).
 */
public class LocaleCheckerApplication extends Application {

	private LocaleChecker localeChecker;

	public LocaleChecker getLocaleChecker() {
		if ( localeChecker == null ) {
			localeChecker = new LocaleChecker( this, R.style.LocaleChecker );
		}
		return localeChecker;
	}
}
