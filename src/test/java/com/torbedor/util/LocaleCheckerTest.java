/*
 * Checks how LocaleChecker picks a language and country from the JVM default locale and the SIM
 * country that Robolectric's TelephonyManager reports. It also checks its world-wide flags and the
 * locale it writes into a Configuration. The checker helper sets both inputs before it builds a
 * checker, so each test fixes its environment first. The @After hook puts the default locale back
 * so that later tests start from the same one.
 */
package com.torbedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith( RobolectricTestRunner.class )
public class LocaleCheckerTest {

	/**
	 * JUnit makes a new instance for each test method, so this holds the default that was in force
	 * when that test began.
	 */
	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault( saved );
	}

	/**
	 * The locale and the shadowed SIM country must be set before the constructor runs, or the
	 * checker sees whatever the previous test left. An empty simCountry is how the tests model a
	 * phone with no SIM country.
	 */
	private static LocaleChecker checker( Locale locale, String simCountry ) {
		Application app = RuntimeEnvironment.getApplication();
		Locale.setDefault( locale );
		shadowOf( (TelephonyManager)app.getSystemService( Context.TELEPHONY_SERVICE ) ).setSimCountryIso( simCountry );
		return new LocaleChecker( app, R.style.LocaleChecker );
	}

	@Test
	public void englishPhoneWithRussianSimGetsRussianAndIsNotWorldWide() {
		LocaleChecker checker = checker( Locale.US, "ru" );

		assertEquals( "ru", checker.getLanguageISOCode() );
		assertEquals( "RU", checker.getCountryISOCode() );
		assertEquals( "ru", checker.getCountryLanguageISOCode() );
		assertFalse( checker.isWorldWide() );
		Configuration conf = new Configuration();
		checker.enforceResourceLanguage( conf );
		// The language follows the SIM ("ru") while the country stays that of the default locale
		// (US), so the configuration gets ru_US.
		assertEquals( new Locale( "ru", "US" ), conf.locale );
	}

	@Test
	public void britishPhoneWithoutSimIsWorldWideAndKeepsItsLanguage() {
		LocaleChecker checker = checker( Locale.UK, "" );

		assertEquals( "en", checker.getLanguageISOCode() );
		assertEquals( "GB", checker.getCountryISOCode() );
		assertTrue( checker.isWorldWide() );
		assertFalse( checker.isWorldWideOffAvailable() );

		// The value is in resource-qualifier form, and the assertion shows it is split into
		// language en and country AU.
		checker.setLanguage( "en-rAU" );
		Configuration conf = new Configuration();
		checker.enforceResourceLanguage( conf );
		assertEquals( new Locale( "en", "AU" ), conf.locale );
	}

	@Test
	public void withoutLanguageRulesAnEnglishPhoneWithRussianSimKeepsEnglish() {
		LocaleChecker checker = checker( Locale.US, "ru" );
		// a clean install whose style gives no language rules
		checker.setSystemLanguage();
		// Reflection sets a private field and calls a private method, so renaming either member
		// fails this test only at run time.
		ReflectionHelpers.setField( checker, "languageRules", null );
		ReflectionHelpers.callInstanceMethod( checker, "cleanInstall" );

		assertEquals( "en", checker.getLanguageISOCode() );
	}

	@Test( expected = IllegalArgumentException.class )
	public void getInstanceRefusesAContextWithoutItsApplication() {
		// The wrapper returns itself as its application context, so getInstance gets something
		// other than the Application and is expected to throw.
		LocaleChecker.getInstance( new ContextWrapper( RuntimeEnvironment.getApplication() ) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		} );
	}
}
