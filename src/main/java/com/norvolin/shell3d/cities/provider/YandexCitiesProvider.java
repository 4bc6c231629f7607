package com.norvolin.shell3d.cities.provider;

/**
 * The cities provider under the name it requires in this package:
 * {@code <package>.cities.provider.YandexCitiesProvider}, see its attachInfo.
 */
public class YandexCitiesProvider extends com.norvolin.cities.provider.YandexCitiesProvider {
}
