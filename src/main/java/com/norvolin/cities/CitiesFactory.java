/*
 * Resolves the app's cities configuration, an integer resource that points at a style, and reads
 * its CitiesConfig attributes to pick a Cities implementation and to load default id arrays. Every
 * entry point repeats the same steps: getValue on citiesConfig with reference resolution yields
 * the style resource id, obtainStyledAttributes reads the attributes from that style, and the
 * TypedArray is recycled in a finally block. createCities(Context) passes the style id to the
 * overload that maps the dataSource integer to a DataSource, then to the switch that builds the
 * implementation, throwing if none results.
 */
package com.norvolin.cities;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.Arrays;

/**
 * Main accessor to 'Cities' module. 
 */
public final class CitiesFactory {

    /**
     * Only static access is intended; the private constructor prevents instances.
     */
    private CitiesFactory() {
    	
    }
    
	private static Logger logger = Loggers.getLogger("Cities");

	/**
	 * The configured dataSource integer is used directly as an ordinal, so 0 means UNKNOWN, 1
	 * YANDEX and 2 SPB, and the constant order must stay in step with the resource values.
	 */
	public static enum DataSource {
		UNKNOWN,
		YANDEX,
		SPB
	}
    
	public static Cities createCities(Context context) {	
    	final Resources res = context.getResources();

    	// With resolveRefs true, resourceId holds the style that the citiesConfig integer resource
    	// refers to, not the integer itself.
    	TypedValue tv = new TypedValue();
    	res.getValue(R.integer.citiesConfig, tv, true);
        int citiesConfigStyle = tv.resourceId;
        
        return createCities(context, citiesConfigStyle);
	}
	
	public static DataSource getDataSource(Context context) {
    	final Resources res = context.getResources();

    	TypedValue tv = new TypedValue();
    	res.getValue(R.integer.citiesConfig, tv, true);
        int citiesConfigStyle = tv.resourceId;
        
        final DataSource dataSource;
    	
        TypedArray a = context.obtainStyledAttributes(citiesConfigStyle, R.styleable.CitiesConfig);
		try {
			// A missing attribute falls back to UNKNOWN's ordinal 0.
			int dsIndex = a.getInteger(R.styleable.CitiesConfig_dataSource, DataSource.UNKNOWN.ordinal());
			dataSource = DataSource.values()[dsIndex];
		} finally {
			a.recycle();
		}
		
		return dataSource;
	}
	
	/**
	 * Creates instance of {@link Cities} for given context,
	 * reading the data source from the given cities configuration style.
	 */
    public static Cities createCities(Context context, int citiesConfigStyle) {
    	// Recycling in finally releases the TypedArray even when reading the attribute or indexing
    	// values() throws.
    	DataSource dataSource = DataSource.UNKNOWN;
    	
    	Resources res = context.getResources();
    	
    	// first, receive configuration for given application
    	logger.d("CitiesFactory.createCities: loading cities configuration from " + res.getResourceName(citiesConfigStyle));
    	TypedArray a = context.obtainStyledAttributes(citiesConfigStyle, R.styleable.CitiesConfig);
		try {
			int dsIndex = a.getInteger(R.styleable.CitiesConfig_dataSource, DataSource.UNKNOWN.ordinal());
			dataSource = DataSource.values()[dsIndex];

			logger.d("CitiesFactory.createCities: using cities data source: " + dataSource);
		} finally {
			a.recycle();
		}

		// now, create instance of Cities interface for the configured data source
		Cities cities = createCities(context, dataSource);
		
		// verify we were able to create an instance of it
		if (cities == null) {
			throw new RuntimeException("Cities data source not configured. Check resource: " + 
		       res.getResourceName(R.integer.citiesConfig));
		}
		
		return cities;
    }
    
	public static Cities createCities(Context context, DataSource dataSource) {
		final Cities cities;
		
		// SPB builds SPBCities, YANDEX builds YandexCities, and any other value, in practice
		// UNKNOWN, yields null for the caller to handle.
		switch (dataSource) {
		case SPB:
			cities = new SPBCities(context);
			break;
		case YANDEX:
			cities = new YandexCities(context);
			break;
		default:
			cities = null;
		}
		
		return cities;
	}
	
	/**
	 * The four getDefault*Ids methods differ only in which CitiesConfig attribute they pass, and
	 * each logs the array on entry and exit.
	 */
	public static int[] getDefaultWeatherIds(Context context) {
    	logger.d("getDefaultWeatherIds >>>");
    	int[] weatherIds = getDefaultIdsArray(context, R.styleable.CitiesConfig_defaultWeatherIds);
    	logger.d("getDefaultWeatherIds <<< " + ((weatherIds == null) ? "null" : Arrays.toString(weatherIds)));
    	
    	return weatherIds;
	}

	public static int[] getDefaultWorldTimeIds(Context context) {
    	logger.d("getDefaultWorldTimeIds >>>");
    	int[] worldTimeIds = getDefaultIdsArray(context, R.styleable.CitiesConfig_defaultWorldTimeIds);
    	logger.d("getDefaultWorldTimeIds <<< " + ((worldTimeIds == null) ? "null" : Arrays.toString(worldTimeIds)));
    	
    	return worldTimeIds;
	}
    
	public static int[] getDefaultTimeIds(Context context) {
    	logger.d("getDefaultTimeIds >>>");
    	int[] timeIds = getDefaultIdsArray(context, R.styleable.CitiesConfig_defaultTimeIds);
    	logger.d("getDefaultTimeIds <<< " + ((timeIds == null) ? "null" : Arrays.toString(timeIds)));
    	
    	return timeIds;
	}
    
	public static int[] getDefaultGrouponIds(Context context) {
    	logger.d("getDefaultGrouponIds >>>");
    	int[] grouponIds = getDefaultIdsArray(context, R.styleable.CitiesConfig_defaultGrouponIds);
    	logger.d("getDefaultGrouponIds <<< " + ((grouponIds == null) ? "null" : Arrays.toString(grouponIds)));
    	
    	return grouponIds;
	}
    
    private static int[] getDefaultIdsArray(Context context, final int arrayStyleableId) {
    	final Resources res = context.getResources();
    	
    	TypedValue tv = new TypedValue();
    	res.getValue(R.integer.citiesConfig, tv, true);
        int citiesConfigStyle = tv.resourceId;

		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(citiesConfigStyle, R.styleable.CitiesConfig);
			// The attribute must reference an integer array resource; when it is absent, 0 is
			// passed to getIntArray, which does not resolve to any resource.
			int idsArrayId = a.getResourceId(arrayStyleableId, 0);
			return res.getIntArray(idsArrayId);
		} finally {
			if (a != null) { a.recycle(); }
		}
    }
}
