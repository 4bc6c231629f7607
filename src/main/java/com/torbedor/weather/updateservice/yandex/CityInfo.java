/*
 * Mutable holder for one city's details, fixed to one city ID and language and filled in field by
 * field after construction, so any other field may stay null. toContentValuesNonNull turns it into
 * values for a city row update, leaving out the fields that are null.
 */
package com.torbedor.weather.updateservice.yandex;

import android.content.ContentValues;

class CityInfo {
	String city;
	String country;
	public String countryCode;
	String part;
	int regionId;
	
	final String lang;
	final int cityId;

    String latitude;
    String longitude;
    
    Integer timeZoneOffsetSec;

    CityInfo(String lang, int cityId) {
		this.lang = lang;
		this.cityId = cityId;
	}

    @Override
    public String toString() {
        return "CityInfo[cityId=" + cityId +
                " name=\"" + city + "\"" +
                " lang=" + lang +
                " latitude=" + latitude +
                " longitude=" + longitude;
    }

    /**
     * city_id is always written. Each other key is added only when its field is set, so an update
     * writes no value for the missing ones. The offset is stored in minutes, using integer
     * division that truncates toward zero: 10800 seconds gives 180 and -12600 gives -210.
     */
    public ContentValues toContentValuesNonNull() {
        final ContentValues cv = new ContentValues();
        cv.put("city_id", cityId);
        if (city != null)
            cv.put("city_name", city);
        if (lang != null)
            cv.put("lang", lang);
        if (latitude != null)
            cv.put("lat", latitude);
        if (longitude != null)
            cv.put("lon", longitude);
        if (timeZoneOffsetSec != null)
            cv.put("utc_offset_min", timeZoneOffsetSec / 60);
        return cv;
    }
}
