package com.torbedor.shell.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torbedor.shell.ShellContext;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.Weather;
import com.torbedor.weather.WeatherFactory;
import com.norvolin.cities.pick.SPBCitySelectionActivity;

import java.util.Collections;

/**
 * Serves the engine with weather: it opens the city picker for the weather, and for the picked
 * city updates the weather at once and tells the engine under this adapter's token.
 */
public class WeatherAdapterAndroid extends Adapter {

    private static final Logger logger = Loggers.getLogger(WeatherAdapterAndroid.class);

    /** ShellContext.RequestCode.REQUEST_SELECT_CITY_FOR_WEATHER: ShellActivity hands this result to onCitySelectResult. */
    static final int REQUEST_SELECT_CITY = ShellContext.RequestCode.REQUEST_SELECT_CITY_FOR_WEATHER;

    private Weather weather;
    private int adapterToken;

    public WeatherAdapterAndroid(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    @Override
    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
        weather = WeatherFactory.createWeather(context);
    }

    @Override
    protected void onStart(int adapterToken) {
        this.adapterToken = adapterToken;
    }

    /**
     * The engine asks for a city: the picker opens over the current shell screen, whose
     * onActivityResult hands the result back under REQUEST_SELECT_CITY.
     */
    public void selectCity() {
        logger.d("selectCity");
        weather.startCitySelection(ShellContext.getInstance().getActivity(), REQUEST_SELECT_CITY, null);
    }

    /**
     * Takes the picker's result and, if a city was picked, updates its weather and tells the
     * engine.
     */
    public void onCitySelectResult(int resultCode, Intent data) {
        int cityId = resultCode == Activity.RESULT_OK && data != null ? data.getIntExtra(SPBCitySelectionActivity.EXTRA_CITY_ID, 0) : 0;
        logger.d("onCitySelectResult: resultCode=" + resultCode + " cityId=" + cityId);
        if (cityId != 0) {
            weather.updateWeather(Collections.singletonList(cityId), true);
            onCitySelected(adapterToken, cityId, data.getStringExtra(SPBCitySelectionActivity.EXTRA_CITY_NAME));
        }
    }

    private static native void onCitySelected(int adapterToken, int cityId, String cityName);
}
