/*
 * Drives the city picker end to end under Robolectric. The shown Home is asked for a city through
 * the engine's cities adapter, and the picker is built from the intent Home started. The picker's
 * result is then fed back to Home, so the recording engine stub sees the call. openPicker stores
 * the started request in the request field, which the tests use to deliver results.
 */
package com.norvolin.cities.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.R;
import com.torbedor.shell.adapters.CitiesAdapterAndroid;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import enginestub.EngineRecorder;


@RunWith(RobolectricTestRunner.class)
public class SPBCitySelectionActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<Home> home;
	private ShadowActivity.IntentForResult request;

	@Before
	public void showHome() {
		home = ShownHome.show();
	}

	@After
	public void closeHome() {
		home.pause().stop().destroy();
	}

	/** Opens the picker as the engine asks the cities adapter for a city. */
	private SPBCitySelectionActivity openPicker() {
		((CitiesAdapterAndroid) ShownHome.nativeCallbacks().getCitiesAdapter()).selectCity();
		request = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(7, request.requestCode);
		// setup takes the picker through create, start and resume, so its views exist before
		// findViewById.
		return Robolectric.buildActivity(SPBCitySelectionActivity.class, request.intent).setup().get();
	}

	@Test
	public void theCityPickedByNameReachesTheEngine() {
		SPBCitySelectionActivity picker = openPicker();

		((EditText) picker.findViewById(R.id.weather_city_name_input)).setText("kaz");
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// the result comes back through Home
		shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(1, EngineRecorder.calls("onCitySelected(").size());
		// The recorded call must end with the city id 1006 and the name Kazan.
		assertTrue(EngineRecorder.calls("onCitySelected(").get(0).endsWith(", 1006, Kazan)"));
	}

	@Test
	public void theCurrentLocationIsOfferedOnceKnown() {
		SPBCitySelectionActivity picker = openPicker();
		picker.findViewById(R.id.current_location_choice).performClick();
		// While no current location is stored, the tap leaves the picker open.
		assertFalse(picker.isFinishing());

		ContentValues values = new ContentValues();
		values.put("city_id", 1003);
		// Storing city 1003 as the current location makes the same tap finish with that city, its
		// English name and the current-location flag.
		CitiesFactory.createCities(app).insertCurrentLocation(values);
		picker.findViewById(R.id.current_location_choice).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(1003, result.getIntExtra(SPBCitySelectionActivity.EXTRA_CITY_ID, 0));
		assertEquals("Kyiv", result.getStringExtra(SPBCitySelectionActivity.EXTRA_CITY_NAME));
		assertTrue(result.getBooleanExtra(SPBCitySelectionActivity.EXTRA_CURRENT_LOCATION, false));
	}
}
