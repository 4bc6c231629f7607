/*
 * Lets the user pick a city in three ways. Typing a name prefix runs a provider filter query whose
 * cursor replaces the list's cursor. The nearest-cities button queries on a worker thread and
 * hands the cursor back on the UI thread. The current-location button looks up the stored current
 * city. Every path ends in finishWithCity, which sets the result and finishes. The adapter owns
 * the shown cursor: changeCursor closes the old one, and onDestroy passes null so the last one is
 * closed too.
 */
package com.norvolin.cities.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.cities.Cities;
import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.R;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.model.CityInfo;
import com.norvolin.cities.provider.CitiesContract;
import com.norvolin.cities.provider.YandexCitiesContract;

import java.util.Locale;

/**
 * The city picker. Lists the cities whose names start with the text typed, or those nearest to
 * the last known location, and offers the current location's city. The picked city is returned
 * with RESULT_OK in the extras {@link #EXTRA_CITY_ID}, {@link #EXTRA_CITY_NAME} and
 * {@link #EXTRA_CURRENT_LOCATION}.
 * <p>
 * The intent's data is the content URI of the cities to search (the SPB cities if none); names
 * are searched under its "filter" path with the query parameters "filter" and "lang".
 */
public class SPBCitySelectionActivity extends Activity {

	public static final String EXTRA_CITY_ID = "city_id";
	public static final String EXTRA_CITY_NAME = "city_name";
	/** True if the current location's city was picked. */
	public static final String EXTRA_CURRENT_LOCATION = "current_location";

	/**
	 * The filter and nearest queries both use this projection, so the two indices below fit
	 * cursors from either query.
	 */
	private static final String[] CITIES_PROJECTION = YandexCitiesContract.YandexCities.FILTER_YANDEX_CITIES_PROJECTION;
	private static final int INDEX_CITY_ID = YandexCitiesContract.YandexCities.INDEX_FILTER_CITY_ID;
	private static final int INDEX_CITY_NAME = YandexCitiesContract.YandexCities.INDEX_FILTER_CITY_NAME;
	/**
	 * Passed as the limit to queryNearestCities; whether it is applied depends on the Cities
	 * implementation.
	 */
	private static final int NEAREST_CITIES_LIMIT = 10;

	private static Logger logger = Loggers.getLogger("Cities");

	private Uri citiesUri;
	private String lang;
	private Cities cities;
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.weather_city_title);
		setContentView(R.layout.weather_city_selection);

		// The caller's intent data decides which provider is searched; YandexCities passes its
		// cities URI here.
		citiesUri = getIntent().getData();
		if (citiesUri == null) {
			citiesUri = CitiesContract.SpbCities.getContentUri(this);
		}
		// Same language rule as YandexCities, so names from the filter query match those returned
		// by queryCity.
		lang = YandexCitiesContract.YandexCities.getYandexWeatherLang(Locale.getDefault().getLanguage());
		cities = CitiesFactory.createCities(this);

		// Starts with no cursor, so the list stays empty until text is typed or nearest cities
		// arrive. Only the city name column is bound to the row view.
		adapter = new SimpleCursorAdapter(this, R.layout.weather_city_dropdown_list_item2, null,
				new String[] { YandexCitiesContract.YandexCities.CITY_NAME }, new int[] { R.id.weather_city_dropdown_item_name }, 0);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is its cursor moved to that position, so the getters read the
				// clicked row.
				Cursor cursor = (Cursor) adapter.getItem(position);
				finishWithCity(cursor.getInt(INDEX_CITY_ID), cursor.getString(INDEX_CITY_NAME), false);
			}
		});

		((EditText) findViewById(R.id.weather_city_name_input)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Trimmed, so text of only spaces clears the list just as empty text does.
				filter(s.toString().trim());
			}
		});

		findViewById(R.id.current_location_choice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickCurrentLocation();
			}
		});
		findViewById(R.id.nearest_cities_choice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNearestCities();
			}
		});
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private void filter(String text) {
		Cursor cursor = null;
		// Empty text skips the query and gives the adapter null, which clears the list.
		if (text.length() > 0) {
			// Example: text "Mo" with lang "ru" queries <citiesUri>/filter?filter=Mo&lang=ru.
			Uri filterUri = citiesUri.buildUpon().appendPath("filter")
					.appendQueryParameter("filter", text).appendQueryParameter("lang", lang).build();
			// Runs on the UI thread on every change of the text.
			cursor = getContentResolver().query(filterUri, CITIES_PROJECTION, null, null, null);
		}
		adapter.changeCursor(cursor);
	}

	private void pickCurrentLocation() {
		CurrentLocationInfo info = cities.queryCurrentLocation();
		// City id 0 means nothing is stored, so the provider is not asked. A stored id with no
		// city row also counts as failure.
		CityInfo city = info.getCityId() != 0 ? cities.queryCity(info.getCityId()) : null;
		if (city == null) {
			Toast.makeText(this, R.string.city_location_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		finishWithCity(city.cityId, city.cityName, true);
	}

	/**
	 * Queries the nearest cities off the main thread, since the cities provider may ask a server.
	 */
	private void showNearestCities() {
		final Location location = getLastKnownLocation();
		if (location == null) {
			Toast.makeText(this, R.string.city_location_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, R.string.searching_city_progress, Toast.LENGTH_SHORT).show();
		// The Toast above is shown first because the result arrives later through runOnUiThread.
		new Thread("SPBCitySelectionActivity-nearest") {
			@Override
			public void run() {
				final Cursor cursor = cities.queryNearestCities(location, CITIES_PROJECTION,
						YandexCitiesContract.YandexCities.LANG + "=?", new String[] { lang }, null, NEAREST_CITIES_LIMIT);
				runOnUiThread(new Runnable() {
					public void run() {
						// If the activity is finishing, no adapter will take the cursor, so it is
						// closed here.
						if (isFinishing()) {
							if (cursor != null) cursor.close();
							return;
						}
						// An empty or failed result shows a message but still replaces the list,
						// so earlier filter results don't remain.
						if (cursor == null || cursor.getCount() == 0) {
							Toast.makeText(SPBCitySelectionActivity.this, R.string.internet_connection_not_enabled, Toast.LENGTH_SHORT).show();
						}
						adapter.changeCursor(cursor);
					}
				});
			}
		}.start();
	}

	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location newest = null;
		try {
			// Only enabled providers are asked, and the fix with the latest time wins. For
			// example, a network fix taken five minutes after a GPS fix replaces it.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
		} catch (SecurityException e) {
			logger.w("SPBCitySelectionActivity: no location permission: " + e);
		}
		return newest;
	}

	/**
	 * The extras carry the id, the name and the flag telling which path was used; RESULT_OK is set
	 * only here.
	 */
	private void finishWithCity(int cityId, String cityName, boolean currentLocation) {
		logger.d("SPBCitySelectionActivity: picked cityId=" + cityId + " name=" + cityName + " currentLocation=" + currentLocation);
		Intent result = new Intent();
		result.putExtra(EXTRA_CITY_ID, cityId);
		result.putExtra(EXTRA_CITY_NAME, cityName);
		result.putExtra(EXTRA_CURRENT_LOCATION, currentLocation);
		setResult(RESULT_OK, result);
		finish();
	}
}
