package com.torbedor.util;

import android.app.Application;
import android.content.Context;

import com.norvolin.programlist.ProgramList;

/**
 * A test application that serves LocaleChecker.getInstance and ProgramList.getInstance, as the
 * shell's application class does: one of each, built on first use (so a test sets the locale
 * before it).
 */
public class LocaleCheckerApplication extends Application {

	private LocaleChecker localeChecker;
	private ProgramList programList;

	public LocaleChecker getLocaleChecker() {
		if ( localeChecker == null ) {
			localeChecker = new LocaleChecker( this, R.style.LocaleChecker );
		}
		return localeChecker;
	}

	public ProgramList getProgramList( Context context ) {
		if ( programList == null ) {
			programList = new ProgramList( context );
		}
		return programList;
	}
}
