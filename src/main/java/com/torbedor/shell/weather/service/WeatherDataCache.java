/*
 * Makes the core weather data cache available under the shell's service package, passing the
 * context and location client straight through.
 */
package com.torbedor.shell.weather.service;

import android.content.Context;

import com.norvolin.cities.service.CurrentLocationClient;

/**
 * The weather data cache that ShellApplication holds, following the application's current
 * location client.
 */
public class WeatherDataCache extends com.torbedor.weather.core.WeatherDataCache {

    public WeatherDataCache(Context context, CurrentLocationClient currentLocationClient) {
        super(context, currentLocationClient);
    }
}
