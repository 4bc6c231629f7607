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
import com.torbedor.shell.opengl.NativeCallbacks;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import enginestub.EngineRecorder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPBCitySelectionActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the picker as the cities module asks for it. */
	private SPBCitySelectionActivity openPicker(CitiesAdapterAndroid adapter) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		adapter.selectCity(host);
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		return Robolectric.buildActivity(SPBCitySelectionActivity.class, started.intent).setup().get();
	}

	private static CitiesAdapterAndroid startAdapter(NativeCallbacks nc) {
		nc.Start();
		ShadowLooper.idleMainLooper();
		return (CitiesAdapterAndroid) nc.getCitiesAdapter();
	}

	@Test
	public void theCityPickedByNameReachesTheEngine() {
		EngineRecorder.clear();
		NativeCallbacks nc = new NativeCallbacks(app);
		CitiesAdapterAndroid adapter = startAdapter(nc);
		SPBCitySelectionActivity picker = openPicker(adapter);

		((EditText) picker.findViewById(R.id.weather_city_name_input)).setText("kaz");
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		adapter.onCitySelectResult(Activity.RESULT_CANCELED, null);
		adapter.onCitySelectResult(Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(1, EngineRecorder.calls("onCitySelected(").size());
		assertTrue(EngineRecorder.calls("onCitySelected(").get(0).endsWith(", 1006, Kazan)"));
		nc.Stop();
	}

	@Test
	public void theCurrentLocationIsOfferedOnceKnown() {
		NativeCallbacks nc = new NativeCallbacks(app);
		SPBCitySelectionActivity picker = openPicker(startAdapter(nc));
		picker.findViewById(R.id.current_location_choice).performClick();
		assertFalse(picker.isFinishing());

		ContentValues values = new ContentValues();
		values.put("city_id", 1003);
		CitiesFactory.createCities(app).insertCurrentLocation(values);
		picker.findViewById(R.id.current_location_choice).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(1003, result.getIntExtra(SPBCitySelectionActivity.EXTRA_CITY_ID, 0));
		assertEquals("Kyiv", result.getStringExtra(SPBCitySelectionActivity.EXTRA_CITY_NAME));
		assertTrue(result.getBooleanExtra(SPBCitySelectionActivity.EXTRA_CURRENT_LOCATION, false));
		nc.Stop();
	}
}
