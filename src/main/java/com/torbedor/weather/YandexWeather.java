/*
 * Serves weather for the Yandex data source by sending intents to YandexWeatherUpdateService and
 * reading stored results back from the weather content provider. Scheduled, cancelled and
 * immediate updates all use intents with the same action and component. Current conditions are
 * read by querying every row for a city, newest first, and picking the row whose language best
 * matches the inherited weatherServiceLang.
 */
package com.torbedor.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.provider.WeatherContract;
import com.torbedor.weather.updateservice.yandex.YandexWeatherUpdateService;
import com.norvolin.cities.YandexCities;

import java.util.Arrays;
import java.util.List;

public class YandexWeather extends YandexCities implements Weather {
	private final static Logger  logger   =  Loggers.getLogger("Weather");

	// Five minutes: delay before the first scheduled update.
	private static final long REGULAR_UPDATES_DELAY_MS = 5 * 60 * 1000;

	/**
	 * Package-private, so instances come from WeatherFactory.
	 */
	YandexWeather(final Context context) {
		super(context);
	}

	@Override
	public void init() {
		// nothing to do
	}

	@Override
	public void scheduleWeatherUpdates(final long intervalAlarmManager, final List<Integer> cityIds) {
		// Non-positive ids are dropped before they reach the service.
		final int[] ids = intArrayOnlyPositive(cityIds);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent updateForecast = createUpdateYandexWeatherIntent(ids, context, weatherServiceLang);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // service, so a new schedule carries the latest ids and language.
        PendingIntent pIntent = PendingIntent.getService(context, 0, updateForecast, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first run is five minutes from now, then roughly every intervalAlarmManager ms;
        // elapsed realtime ignores wall-clock changes, and the alarm may wake the device.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REGULAR_UPDATES_DELAY_MS, intervalAlarmManager, pIntent);
	}

	@Override
	public void cancelWeatherUpdates() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Pending intents match on action and component, not extras, so this bare intent finds the
        // one scheduleWeatherUpdates registered.
        final Intent updateForecast = new Intent("com.torbedor.weather.updateservice.action.UpdateWeather");
        updateForecast.setComponent(new ComponentName(context, YandexWeatherUpdateService.class));
        PendingIntent pIntent = PendingIntent.getService(context, 0, updateForecast, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(pIntent);
	}

	@Override
	public void updateWeather(final List<Integer> cityIds, final boolean forceUpdate) {
		final int[] ids = intArrayOnlyPositive(cityIds);

		logger.d("updateYandexWeather >>> cityIds=" +
				Arrays.toString(ids) + " forceUpdate=" + forceUpdate);
		final Intent update = createUpdateYandexWeatherIntent(ids, context, weatherServiceLang);
		// The force_update extra is set only here, so scheduled runs never carry it.
		update.putExtra("force_update", forceUpdate);
		logger.d("updateYandexWeather: Starting service: action=" +
				update.getAction() + ", update_ids=" + Arrays.toString(ids) +
				" forceUpdate=" + forceUpdate);
		context.startService(update);
		logger.d("updateYandexWeather <<<");
	}

	@Override
	public CurrentConditions queryCurrentConditions(final int cityId) {
		logger.d("queryCurrentConditions >>> cityId=" + cityId);
		CurrentConditions currentConditions = null;
		int row = 0;

		final Uri cconditionsUri = WeatherContract.CurrentConditions.getUri(context, cityId);
		Cursor cursor = null;
		try {
			String versionName = "";
			int versionCode = 0;
			try {
				// Rows come back newest first under ORDER_CURRENT_LATEST_FIRST.
				cursor = contentResolver.query(cconditionsUri, WeatherContract.CurrentConditions.DEFAULT_PROJECTION, null, null, ORDER_CURRENT_LATEST_FIRST);
				if (cursor != null) {
					// language of each row, indexed by row position
					final String[] cursorLangs = new String[cursor.getCount()];
					cursor.moveToFirst();
					int i = 0;
					while (!cursor.isAfterLast()) {
						cursorLangs[i++] = cursor.getString(WeatherContract.CurrentConditions.DEFAULT_STATION_LANG_INDEX);
						cursor.moveToNext();
					}
					logger.d("queryCurrentConditions: ourLang=" + weatherServiceLang + ", available languages: " + Arrays.toString(cursorLangs));
					// If several rows share a language, the helper keeps the index of the last one
					// scanned.
					int matchingLang = getBestMatchingLanguage(weatherServiceLang, cursorLangs);
					logger.d("queryCurrentConditions: best matching lang: " + (matchingLang == -1 ? "null" : cursorLangs[matchingLang]));
					// No preferred match but rows exist, for example weatherServiceLang "de",
					// which the helper never matches: row 0, the newest, is used.
					if (matchingLang == -1 && cursorLangs.length > 0) {
						matchingLang = 0;
					}
					// Reached only when the cursor has no rows.
					if (matchingLang == -1) {
						logger.w("queryCurrent: current conditions not available for lang=" + weatherServiceLang);
					} else {
						cursor.moveToPosition(matchingLang);
						currentConditions = WeatherContract.CurrentConditions.fromDefaultCursor(cursor);
						// The row count is only 0 or 1 and feeds the exit log.
						++row;
					}
				}
			} catch (IncompatibleClassChangeError iece) {
				try {
					versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
				} catch (PackageManager.NameNotFoundException nnfe) {
					logger.e(nnfe.getMessage());
				}
				// The rethrown error adds app version and device model to the message; the
				// original error is not attached as its cause.
				throw new IncompatibleClassChangeError("IncompatibleClassChangeError in versionName = " + versionName + " ( versionCode = " + versionCode + " ) PRODUCT = " + Build.PRODUCT + " MODEL = " + Build.MODEL);
			}
		} finally {
			// Runs on every path, including the rethrow, so the cursor is always closed once
			// opened.
			if (cursor != null) {
				cursor.close();
			}
			logger.d("queryCurrentConditions <<< read " + row + " rows");
		}

		return currentConditions;
	}

	/**
	 * Returns a row index or -1. The scan records the last index seen for each of five codes. A
	 * fixed fallback order for ourLang then picks one. For example, with ourLang "uk" and rows
	 * ["en","ru"], Ru ranks above Eng and 1 is returned. Any other ourLang gives -1.
	 */
	private int getBestMatchingLanguage(final String ourLang, final String[] cursorLangs) {
		int indexBel = -1;
		int indexEng = -1;
		int indexRu = -1;
		int indexTr = -1;
		int indexUk = -1;
		for (int i = 0; i < cursorLangs.length; ++i) {
			if ("be".equals(cursorLangs[i])) {
				indexBel = i;
			} else if ("en".equals(cursorLangs[i])) {
				indexEng = i;
			} else if ("ru".equals(cursorLangs[i])) {
				indexRu = i;
			} else if ("tr".equals(cursorLangs[i])) {
				indexTr = i;
			} else if ("uk".equals(cursorLangs[i])) {
				indexUk = i;
			}
		}

		// each of our languages has its own order of preferred fallbacks
		int index = -1;
		if ("be".equals(ourLang)) {
			// Bel, Ru, Eng, Uk, Tr
			if (indexBel != -1) {
				index = indexBel;
			} else {
				if (indexRu != -1) {
					index = indexRu;
				} else if (indexEng != -1) {
					index = indexEng;
				} else if (indexUk != -1) {
					index = indexUk;
				} else if (indexTr != -1) {
					index = indexTr;
				}
			}
		} else if ("en".equals(ourLang)) {
			// Eng, Tr, Ru, Uk, Bel
			if (indexEng != -1) {
				index = indexEng;
			} else {
				if (indexTr != -1) {
					index = indexTr;
				} else if (indexRu != -1) {
					index = indexRu;
				} else if (indexUk != -1) {
					index = indexUk;
				} else if (indexBel != -1) {
					index = indexBel;
				}
			}
		} else if ("ru".equals(ourLang)) {
			// Ru, Uk, Bel, Eng, Tr
			if (indexRu != -1) {
				index = indexRu;
			} else {
				if (indexUk != -1) {
					index = indexUk;
				} else if (indexBel != -1) {
					index = indexBel;
				} else if (indexEng != -1) {
					index = indexEng;
				} else if (indexTr != -1) {
					index = indexTr;
				}
			}
		} else if ("tr".equals(ourLang)) {
			// Tr, Eng, Ru, Uk, Bel
			if (indexTr != -1) {
				index = indexTr;
			} else {
				if (indexEng != -1) {
					index = indexEng;
				} else if (indexRu != -1) {
					index = indexRu;
				} else if (indexUk != -1) {
					index = indexUk;
				} else if (indexBel != -1) {
					index = indexBel;
				}
			}
		} else if ("uk".equals(ourLang)) {
			// Uk, Ru, Bel, Eng, Tr
			if (indexUk != -1) {
				index = indexUk;
			} else {
				if (indexRu != -1) {
					index = indexRu;
				} else if (indexBel != -1) {
					index = indexBel;
				} else if (indexEng != -1) {
					index = indexEng;
				} else if (indexTr != -1) {
					index = indexTr;
				}
			}
		}
		return index;
	}

	/**
	 * Sorts by the date column, then time, both descending, so row 0 is the latest.
	 */
	static final String ORDER_CURRENT_LATEST_FIRST = "date DESC,time DESC";

	/**
	 * Shared by scheduling and immediate updates; the lang and update_ids extras tell the service
	 * what to fetch.
	 */
	private static Intent createUpdateYandexWeatherIntent(final int[] cityIds, final Context context, final String weatherServiceLang) {
		final Intent update = new Intent("com.torbedor.weather.updateservice.action.UpdateWeather");
		update.putExtra("lang", weatherServiceLang);
        update.setComponent(new ComponentName(context, YandexWeatherUpdateService.class));
        update.putExtra("update_ids", cityIds);
		return update;
	}

	/**
	 * Null or empty input gives an empty array. Otherwise the first pass counts positive ids so
	 * the array is sized exactly, and the second pass copies them in order: [3, 0, -2, 7] becomes
	 * [3, 7].
	 */
	private static int[] intArrayOnlyPositive(final List<Integer> cityIds) {
		int cityCount = cityIds == null ? 0 : cityIds.size();
		final int[] ids;
		if (cityCount == 0) {
			ids = new int[0];
		} else {
			// weed out non-positive ids
			int positiveCount = 0;
			for (int i = 0; i < cityCount; ++i) {
				final int  id = cityIds.get(i);
				if (id > 0) {
					++positiveCount;
				}
			}
			ids = new int[positiveCount];
			int j = 0;
			for (int i = 0; i < cityCount; ++i) {
				final int  id = cityIds.get(i);
				if (id > 0) {
					ids[j++] = id;
				}
			}
		}
		return ids;
	}

}
