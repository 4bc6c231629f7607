/*
 * Decides and persists, in the default SharedPreferences, which country and language the app uses
 * and whether it runs in world-wide mode. The constructor reads country lists, a SIM-country flag
 * and per-country language rules from a style. It then calls init(), which imports or seeds
 * preferences, and updateComponentsState(), which enables or disables the browser component to
 * match the mode. Country queries take a cached value, else the SIM country, else the default
 * locale, and cache the result on first use; the world-wide flag is likewise computed from that
 * country once and then read back. Language choices are stored under PREF_SELECTED_LANG and
 * applied to a Configuration by enforceResourceLanguage.
 */
package com.torbedor.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocaleChecker {

	private static final Logger logger = Loggers.getLogger( LocaleChecker.class );

	/**
	 * Preference keys; all state lives in the default shared preferences, so it survives restarts
	 * and is seen by any instance built on the same context.
	 */
	private final String PREF_IS_WORLD_WIDE = "PREF_IS_WORLD_WIDE";
	private final String PREF_CAN_OFF_WORLD_WIDE = "PREF_CAN_OFF_WORLD_WIDE";
	private final String PREF_SELECTED_LANG = "PREF_SELECTED_LANG";
	private final String PREF_GPS_COUNTRY = "PREF_GPS_COUNTRY";

	/**
	 * PREF_IS_INIT marks that first-run setup ran, PREF_SAVED_COUNTRY caches the resolved country,
	 * and PREF_SAVED_LANG is a language value that importSettings copies and then deletes when it
	 * is present at startup.
	 */
	private final String PREF_IS_INIT = "PREF_IS_INIT";
	private final String PREF_SAVED_COUNTRY = "PREF_SAVED_COUNTRY";
	private final String PREF_SAVED_LANG = "PREF_SAVED_LANG";

	private final Context context;

	/**
	 * When the force_world_wide resource is true, isWorldWide returns true without consulting
	 * preferences.
	 */
	private final boolean forceWorldWide;
	private final boolean useSimCountry;

	/**
	 * Entries are compared with contains, so they must match the uppercase ISO codes produced by
	 * getSimCountry and Locale.getCountry.
	 */
	private final List<String> yandexCountries;
	private final List<String> yandexLangs;
	private final List<String> forcedSimCountries;

	/**
	 * Uppercased SIM country, resolved once at construction and only when useSimCountry is set;
	 * null otherwise or when unavailable.
	 */
	private final String simCountry;

	/**
	 * Maps a country code to a default language; null when the style defines no language_rules,
	 * which callers check before any lookup.
	 */
	private final HashMap<String, String> languageRules;

	/**
	 * Every final field is assigned inside the try before init() runs, because cleanInstall relies
	 * on simCountry, forcedSimCountries and languageRules; the finally recycles the TypedArray
	 * even if loading fails.
	 */
	public LocaleChecker( Context ctx, int styleId ) {
		this.context = ctx;

		Resources res = ctx.getResources();

		int listResId;
		TypedArray typedArray = ctx.obtainStyledAttributes( styleId, R.styleable.LocaleChecker );
		try {
			forceWorldWide = res.getBoolean( R.bool.force_world_wide );

			// A missing attribute yields resource id 0, which is passed on to ResourceFactory as
			// is.
			listResId = typedArray.getResourceId( R.styleable.LocaleChecker_yandex_countries, 0 );
			yandexCountries = ResourceFactory.createListFromStringArray( ctx, listResId );

			listResId = typedArray.getResourceId( R.styleable.LocaleChecker_yandex_langs, 0 );
			yandexLangs = ResourceFactory.createListFromStringArray( ctx, listResId );

			listResId = typedArray.getResourceId( R.styleable.LocaleChecker_forced_sim_countries, 0 );
			forcedSimCountries = ResourceFactory.createListFromStringArray( ctx, listResId );

			// The flag is read as a string and parsed, and an absent value means false;
			// parseBoolean accepts only "true" ignoring case, so "TRUE" gives true and "yes" gives
			// false.
			String useSimCountryStr = typedArray.getString( R.styleable.LocaleChecker_use_sim_country );
			boolean result = false;
			if ( useSimCountryStr != null ) {
				try {
					result = Boolean.parseBoolean( useSimCountryStr );
				} catch ( Exception e ) {
				}
			}
			useSimCountry = result;

			// getSimCountry reads the context field, which is assigned first, so this call works
			// during construction.
			simCountry = useSimCountry ? getSimCountry() : null;

			// language_rules names an array of style resources, each holding a country and a lang
			// attribute; each style adds one map entry, and a later style with the same country
			// replaces the earlier one.
			int countryLangsArrayResId = typedArray.getResourceId( R.styleable.LocaleChecker_language_rules, 0 );
			if ( countryLangsArrayResId == 0 ) {
				logger.d( "Lang rules by country not defined" );
				this.languageRules = null;
			} else {
				this.languageRules = new HashMap<String, String>();
				TypedArray countryLangs = res.obtainTypedArray( countryLangsArrayResId );
				for ( int j = 0; j < countryLangs.length(); j++ ) {
					int resId = countryLangs.getResourceId( j, 0 );
					logger.d( "Loading lang rule: " + res.getResourceName( resId ) );
					TypedArray countryLangsAttr = null;
					try {
						countryLangsAttr = ctx.obtainStyledAttributes( resId, R.styleable.DefaultLangRule );
						String country = countryLangsAttr.getString( R.styleable.DefaultLangRule_country );
						String lang = countryLangsAttr.getString( R.styleable.DefaultLangRule_lang );
						logger.d( "Loaded default lang rule: country=" + country + " lang=" + lang );
						languageRules.put( country, lang );
					} finally {
						countryLangsAttr.recycle();
					}
				}
				countryLangs.recycle();
			}

		} finally {
			typedArray.recycle();
		}
		
		logger.i( "forceWorldWide = " + forceWorldWide );
		logger.i( "useSimCountry = " + this.useSimCountry );
		logger.i( "simCountry = " + simCountry );
		logger.i( "yandexCountries = " +  yandexCountries );

		// init must run before updateComponentsState so that imported or seeded preferences are in
		// place when the world-wide flag is first computed.
		init();
		updateComponentsState();
	}
	
	/**
	 * Finds the app-wide instance by reflectively calling a public no-argument getLocaleChecker()
	 * on the Application subclass; any failure, including a return value that is not a
	 * LocaleChecker, is rethrown as IllegalArgumentException.
	 */
	public static LocaleChecker getInstance( Context ctx ){
		Context appCtx = ctx.getApplicationContext();
		if ( appCtx instanceof Application ) {
			Application app = (Application)appCtx;
			Class<? extends Application> clazz = app.getClass();
			try {
				Method method = clazz.getMethod( "getLocaleChecker" );			
				return (LocaleChecker)method.invoke( app );
			} catch ( NoSuchMethodException e ) {
				throw new IllegalArgumentException( "Application class must define getLocaleChecker() method", e );
			} catch ( Exception e ) {
				throw new IllegalArgumentException( "Failed to invoke getLocaleChecker() method", e );
			}
		} else {
			throw new IllegalArgumentException( "Application context is not an Application instance: " + appCtx );
		}
	}

	/**
	 * Import takes priority over clean install: if PREF_SAVED_LANG exists, settings are imported
	 * even on a first run; otherwise only a first run (no PREF_IS_INIT) seeds defaults, and later
	 * runs change nothing.
	 */
	private void init(){
		logger.i( "init >>>" );
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		boolean bCleanInstall = !prefs.contains( PREF_IS_INIT );
		boolean bImportSettings = prefs.contains( PREF_SAVED_LANG );
		
		logger.i( "init: bCleanInstall = " + bCleanInstall + " bImportSettings = " + bImportSettings );
		
		if ( bImportSettings ) {
			importSettings();
		} else if ( bCleanInstall ) {
			cleanInstall();
		}

		logger.i( "init <<<" );
	}
	
	/**
	 * Marks the install as initialised and preselects a language only when the device language is
	 * "en" and the SIM country is in forcedSimCountries. Example: SIM "XX" listed as forced with
	 * rule XX→"ru" and locale en_US stores "ru"; with a de_DE locale nothing is stored.
	 */
	private void cleanInstall(){
		logger.i( "cleanInstall >>>" );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		
		Locale curLocale = Locale.getDefault();
		String curLang = curLocale.getLanguage();
		
		String forcedLang = null;
		
		//check if we need forced setup language by SIM country
		if ( forcedSimCountries != null && simCountry != null && languageRules != null &&
				forcedSimCountries.contains( simCountry ) && TextUtils.equals( curLang, "en" ) ) {
			
			forcedLang = languageRules.get( simCountry );
			logger.i( "cleanInstall: forcedSimCountries.contains(" + simCountry + ") = " + forcedLang );
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean( PREF_IS_INIT, true );
		
		// A forced country with no rule gives null, so nothing is stored and the system language
		// stays in effect.
		if(forcedLang != null) {
			editor.putString( PREF_SELECTED_LANG, forcedLang );
		}
		
		editor.commit();
		
	}
	
	/**
	 * Import previously saved language setting
	 * */
	private void importSettings(){
		// getLanguageISOCode reads the preferences, not this editor, so the comparisons below use
		// the language in effect before the import.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		
		// Importing always switches world-wide off, and isWorldWide later reads this stored value
		// instead of computing one.
		editor.putBoolean( PREF_IS_WORLD_WIDE, false );
		editor.putBoolean( PREF_IS_INIT, true );
		
		String saveLang = prefs.getString( PREF_SAVED_LANG, getLanguageISOCode() );
		logger.i( "importSettings: importedLang = " + saveLang );
		
		// The imported language is stored as a selection only when it differs from the current
		// effective language, so an equal value keeps the system-language state.
		if ( !TextUtils.equals( saveLang, getLanguageISOCode() ) ) {
			editor.putString( PREF_SELECTED_LANG, saveLang );
		}
		
		// Removing the key makes the import one-shot: the next init finds no saved language and,
		// with PREF_IS_INIT set, does nothing.
		editor.remove( PREF_SAVED_LANG );
		
		editor.commit();
	}

	/**
	 * Get the "SIM country" info
	 * */
	String getSimCountry(){
		String simCountry = null;
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
			if ( tm != null ) {
				simCountry = tm.getSimCountryIso();
				if ( simCountry != null ) {
					simCountry = simCountry.toUpperCase();
				}
				if ( TextUtils.isEmpty( simCountry ) ) {
					simCountry = null;
				}
			}
			else {
				logger.w( "Device has no Telephony service, SIM country undefined" );
			}
		}
		catch( Exception e ) {
			logger.w( "Failed to obtain telephony service, SIM country unknown" );
		}
		return simCountry;
	}

	/**
	 * Returns the stored selection if there is one, otherwise the default locale's language at
	 * call time, e.g. "en" for en_US.
	 */
	public String getLanguageISOCode(){
		Locale locale = Locale.getDefault();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		String result = prefs.getString( PREF_SELECTED_LANG, locale.getLanguage() );
		logger.d( "getLanguageISOCode : code = " + result );
		return result;
	}
	
	/**
	 * Prefers the languageRules entry for the resolved country and falls back to
	 * getLanguageISOCode when no rules exist or the country has no entry; getCountryISOCode may
	 * write the country cache as a side effect.
	 */
	public String getCountryLanguageISOCode() {
		String result;
		if ( languageRules != null ) {
			result = languageRules.get( getCountryISOCode() );
			if ( result != null ) {
				logger.d( "getCountryLanguageISOCode : language = " + result );
				return result;
			}
		} 
		logger.d( "getCountryLanguageISOCode : no language in map" );
		result = getLanguageISOCode();
		return result;
	}

	/**
	 * Resolves the country once and caches it in PREF_SAVED_COUNTRY, so later locale or SIM
	 * changes are ignored unless setWorldWide overwrites the cache. The sources are the cached
	 * value, then the SIM country when enabled, then the default locale country, which may be an
	 * empty string and is cached as such.
	 */
	public String getCountryISOCode(){
		String result;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		if( prefs.contains( PREF_SAVED_COUNTRY ) ) {
			result = prefs.getString( PREF_SAVED_COUNTRY, "" );
			logger.d( "getCountryISOCode : cached countryCode = " + result );
			return result;
		}

		if ( useSimCountry && simCountry != null ) {
			logger.d( "getCountryISOCode : simCountry = " + simCountry );
			result = simCountry;
		} else{
			Locale locale = Locale.getDefault();
			result = locale.getCountry();
			logger.d( "getCountryISOCode : country = " + result );
		}
		Editor editor = prefs.edit();
		editor.putString( PREF_SAVED_COUNTRY, result );
		editor.commit();
		return result;
	}

	/**
	 * Reads the current default locale's country on every call, without the caching that
	 * getCountryISOCode does.
	 */
	public String getLocaleCountry(){
		Locale locale = Locale.getDefault();
		String countryCode = locale.getCountry();
		logger.d( "getLocaleCountry() : " + countryCode );
		return countryCode;
	}

	/**
	 * Plain membership test against yandexCountries that never touches preferences.
	 */
	public boolean isYandexCountry( String countryCode ) {
		boolean res = yandexCountries.contains( countryCode );
		logger.d( "isYandexCountry(" + countryCode + ") : " + res );
		return res;
	}

	/**
	 * Returns the inverse of isWorldWide: false when forceWorldWide is set or the stored or
	 * computed world-wide flag is true.
	 */
	public boolean isYandexCountry(){

		boolean isInYandexList = false;

		if( forceWorldWide || checkAndSaveWorldWide()){
			isInYandexList = false;
		}else{
			isInYandexList = true;
		}

		logger.d( "isYandexCountry() : " + isInYandexList );
		return isInYandexList;
	}
	
	public boolean isWorldWide(){
		
		boolean isInYandexList = false;
		
		// forceWorldWide short-circuits, so in that case checkAndSaveWorldWide never runs and no
		// flag is written.
		if( forceWorldWide || checkAndSaveWorldWide()){
			isInYandexList = false;
		}else{
			isInYandexList = true;
		}
		
		logger.d( "isWorldWide() : " + !isInYandexList );		
		return !isInYandexList;
	}
	
	/**
	 * A true result is saved and then returned directly on later calls. Otherwise true needs a GPS
	 * country stored by setGpsCountry that is in yandexCountries while the app is world-wide; e.g.
	 * a listed GPS country with world-wide on gives true and saves it.
	 */
	public boolean isWorldWideOffAvailable(){
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		result = prefs.getBoolean( PREF_CAN_OFF_WORLD_WIDE, false );
		if ( result ) {
			logger.d( "isWorldWideOffAvailable : saved true result" );
			return result;
		}
		
		logger.d( "isWorldWideOffAvailable : getGpsCountry = " + getGpsCountry() );
		result = prefs.contains( PREF_GPS_COUNTRY );
		if ( !result ){
			logger.d( "isWorldWideOffAvailable : no GPS country saved, return false" );
			return result;
		}

		String prefGpsCountry = getGpsCountry();
		
		if( yandexCountries.contains( prefGpsCountry ) && isWorldWide()){  
			Editor editor = prefs.edit();
			editor.putBoolean( PREF_CAN_OFF_WORLD_WIDE, true );
			editor.commit();
			result = true;
			logger.d( "isWorldWideOffAvailable : calculated true result" );
		}else{
			result = false;
			logger.d( "isWorldWideOffAvailable : false result" );
		}
		
		return result;
	}
	
	/**
	 * Switching off while world-wide is on replaces the cached country with the GPS country when
	 * one is known and records that switching off is allowed. The commit comes before
	 * updateComponentsState so the component state follows the new flag.
	 */
	public void setWorldWide( boolean value ){
		logger.d( "setWorldWide : " + value );
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		
		if ( !value && isWorldWide() ) {
			String saveCountry = getGpsCountry();
			if ( !TextUtils.isEmpty( saveCountry ) ) {
				editor.putString( PREF_SAVED_COUNTRY, saveCountry );
			}
			editor.putBoolean( PREF_CAN_OFF_WORLD_WIDE, true );
		}
		
		editor.putBoolean( PREF_IS_WORLD_WIDE, value );
		editor.commit();
		
		updateComponentsState();
	}

	/**
	 * Computes the flag from the resolved country only when none is stored, so the first result
	 * stays until setWorldWide or importSettings writes another; commit is synchronous, so the
	 * read below sees the new value.
	 */
	private boolean checkAndSaveWorldWide(){
		logger.d( "checkAndSaveWorldWide >>>" );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		boolean isWorldWideChecked = prefs.contains( PREF_IS_WORLD_WIDE );
		logger.d( "checkAndSaveWorldWide isWorldWideChecked = " + isWorldWideChecked );

		if( !isWorldWideChecked ) { 			
			Editor editor = prefs.edit();
			editor.putBoolean( PREF_IS_WORLD_WIDE, checkWorldWide() );
			logger.d( "checkAndSaveWorldWide : saving : " + checkWorldWide() );
			editor.commit(); 			
		}

		return prefs.getBoolean( PREF_IS_WORLD_WIDE, false );
	}

	/**
	 * World-wide means the resolved country is not in yandexCountries; an empty locale country is
	 * therefore world-wide unless the list contains an empty entry.
	 */
	private boolean checkWorldWide() {
		boolean eligibleCountry = !yandexCountries.contains( getCountryISOCode() );
		logger.d( "checkWorldWide : " + eligibleCountry );
		return eligibleCountry;
	}

	/**
	 * Set language for current activity from application's preferences (or system's default locale if not available)
	 * */
	public void enforceResourceLanguage( Context activity ){
		// The resources' Configuration is changed in place and then pushed back with
		// updateConfiguration together with the current display metrics.
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		enforceResourceLanguage( conf );

		res.updateConfiguration( conf, dm );
	}

	/**
	 * Set language for current activity from application's preferences (or system's default locale if not available)
	 * */
	public void enforceResourceLanguage( Configuration conf ){
		// Builds the Locale from the selected or system language and the default locale's country.
		// "en-gb" becomes "en" with the locale country; a longer code such as "pt-rBR" splits into
		// language "pt" and country "BR", which replaces the locale country; a longer code without
		// "-r" passes through unchanged.
		String localeString = getLanguageISOCode();

		String locale = getLocaleCountry();

		logger.d( "enforceResourceLanguage: lang=" + localeString + " loc=" + locale );
		if ( localeString.equals( "en-gb" ) ) {
			localeString = "en";
		}
		else if ( localeString.length() > 2 ) {
			//language-rCOUNTRY format
			String[] strings = localeString.split( "-r", 2 );
			if ( strings.length > 1 ) {
				localeString = strings[0];
				locale = strings[1];
				logger.d( "CHANGED: lang=" + localeString + " loc=" + locale );
			}
		}
		
		Locale myLocale = new Locale( localeString, locale );
		conf.locale = myLocale;
	}

	/**
	 * Treats the asset folder names under skins/skins/texts as language codes, rewriting "en-gb"
	 * to "en" in the returned array as enforceResourceLanguage does; an IOException yields an
	 * empty array.
	 */
	public String[] getLanguages() {
		String[] result;
		try{
			result = context.getAssets().list( "skins/skins/texts" );

			StringBuilder langs = new StringBuilder();

			for ( int i = 0; i < result.length; i++ ) {
				if ( result[i].equals( "en-gb" ) ) {
					result[i] = "en";
				}

				String itLang = result[i];
				langs.append( itLang ).append( " " );
			}
			logger.d( "getLanguages: " + langs );

			return result;

		} catch( IOException e ) {
			logger.e( "getLanguages" + e, e );
			result = new String[0];
		}
		return result;
	}

	/**
	 * Only writes the preference; the language reaches resources on the next
	 * enforceResourceLanguage call.
	 */
	public void setLanguage( String langId ){
		logger.i( "setLanguage : langId = " + langId );
		  
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		Editor editor = prefs.edit();

		editor.putString( PREF_SELECTED_LANG, langId );

		editor.commit();
	}
	
	/**
	 * Removing the selection makes getLanguageISOCode fall back to the default locale language and
	 * isSystemLanguage return true.
	 */
	public void setSystemLanguage(){
		logger.i( "setSystemLanguage" );
		  
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		Editor editor = prefs.edit();

		editor.remove( PREF_SELECTED_LANG );

		editor.commit();
	}
	
	public boolean isSystemLanguage(){
		boolean result = !PreferenceManager.getDefaultSharedPreferences( context ).contains( PREF_SELECTED_LANG );
		logger.i( "isSystemLanguage : result = " + result );
		return result;
	}

	/**
	 * Stores only the first non-empty GPS country; once a value exists, later calls are ignored,
	 * so this method never replaces it.
	 */
	public void setGpsCountry( String countryCode ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		logger.i( "setGpsCountry: countryCode = " + countryCode );
		if ( !TextUtils.isEmpty( countryCode ) && !prefs.contains( PREF_GPS_COUNTRY ) ){
			Editor editor = prefs.edit();
			editor.putString( PREF_GPS_COUNTRY, countryCode );
			editor.commit();
		}
	}
	
	/**
	 * Returns an empty string, not null, when no GPS country is stored.
	 */
	public String getGpsCountry(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );		
		return prefs.getString( PREF_GPS_COUNTRY, "" );
	}

	/**
	 * Builds a fresh lookup on each call and returns null for any id not listed; e.g. "225"
	 * returns "RU".
	 */
	public static String countryIdToCode( String countryId ) {
		HashMap<String, String> countryIdMatch = new HashMap<String, String>();

		countryIdMatch.put( "225", "RU" );
		countryIdMatch.put( "187", "UA" );
		countryIdMatch.put( "159", "KZ" );
		countryIdMatch.put( "149", "BY" );
		countryIdMatch.put( "983", "TR" );

		return countryIdMatch.get( countryId );
	}

	/**
	 * The browser component is enabled exactly when the app is not world-wide; if BrowserUtils
	 * returns no component, nothing changes.
	 */
	private void updateComponentsState(){
		ComponentName browserCN = BrowserUtils.getBrowserComponent( context );
		if ( browserCN != null ){
			setComponentState( !isWorldWide(), browserCN.getClassName() );
		}
	}

	/**
	 * Targets a component in this app's own package; DONT_KILL_APP keeps the process running, and
	 * any Throwable is logged so a failed state change never reaches callers.
	 */
	private void setComponentState( boolean isEnabled, String componentName ){
		logger.d( "setComponentState >>> isEnabled=" + isEnabled + " componentName=" + componentName );

		try{
			PackageManager pm = context.getPackageManager();

			ComponentName componentYandexBrowser = new ComponentName( context.getPackageName(), componentName );

			pm.setComponentEnabledSetting( componentYandexBrowser, !isEnabled ? 
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP );
		} catch(Throwable e){ //Just in case
			logger.e( "setComponentState: " + e, e );
		}
		logger.d( "setComponentState <<<" );
	}

}
