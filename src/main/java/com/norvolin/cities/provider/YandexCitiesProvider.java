/*
 * Serves cities, city names, timezones and a single current-location row from a local SQLite
 * database to other components through URIs. attachInfo checks the manifest authority and class
 * name, then builds the UriMatcher; query, getType, insert, bulkInsert and update switch on its
 * codes and fail on anything unmatched. City reads join yandex_cities with yandex_city_names,
 * filter reads run a prefix LIKE over a hidden column, and nearest-city reads call a download
 * client and then fill a MatrixCursor from local rows. Writes notify observers of the changed URI.
 * The nested helper packs a schema version and an asset data version into one database version and
 * picks a data copy or a schema migration on upgrade.
 */
package com.norvolin.cities.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.util.AssetSQLiteOpenHelper;
import com.torbedor.util.FileUtils;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.cities.R;
import com.norvolin.cities.location.CurrentLocationLog;
import com.norvolin.cities.nearestcity.NearestCityInfo;
import com.norvolin.cities.nearestcity.yandex.YandexGeoLocationQueryParams;
import com.norvolin.cities.nearestcity.yandex.YandexNearestCityClient;
import com.norvolin.cities.provider.YandexCitiesContract.YandexCities;
import com.norvolin.cities.provider.YandexCitiesContract.YandexCurrentLocation;
import com.norvolin.cities.provider.YandexCitiesContract.YandexTimezones;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Android runs one instance per declared provider; binder threads may call its methods at the same
 * time, which is why the per-thread argument arrays and the static LOCK exist.
 */
public class YandexCitiesProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher.match for the patterns registered in initAuthority; query,
     * getType, insert, bulkInsert and update each switch on them, so a new path needs a code here
     * and a case in every switch that should accept it.
     */
    private static final int MATCH_YANDEX_CITY = 3;
    private static final int MATCH_YANDEX_CITY_WITH_LANG = 4;
    private static final int MATCH_YANDEX_CITIES = 5;
    private static final int MATCH_YANDEX_NEAREST_CITIES = 6;
    private static final int MATCH_YANDEX_CITY_FILTER = 7;
    private static final int MATCH_YANDEX_TIMEZONE = 8;
    private static final int MATCH_YANDEX_TIMEZONES = 9;
    private static final int MATCH_YANDEX_CURRENT_LOCATION = 10;

    /**
     * Static, so it is shared by every instance in the process; only updateYandexCity takes it,
     * which makes its check-then-insert-or-update sequence run one call at a time.
     */
    private static final Object LOCK = new Object();

    /**
     * Incremented at the start of query, insert, bulkInsert and update; the value tags log lines
     * so the messages of one call can be grouped, and it is also passed to the nearest-city
     * download.
     */
    private static int requestCount = 0;

    /**
     * Set in onCreate; used for every notifyChange and setNotificationUri in this class.
     */
    private ContentResolver contentResolver;
    /**
     * Created in onCreate; every request gets its database through getWritableDatabase and treats
     * a null result as an uninitialized database.
     */
    private YandexCitiesDatabaseHelper dbHelper;
    private UriMatcher uriMatcher;
    /**
     * Volatile because getYandexNearestClient reads it outside the lock in its double-checked
     * creation.
     */
    private volatile YandexNearestCityClient yandexNearestCityClient;
    /**
     * Last locale seen; onConfigurationChanged compares against it to decide whether city
     * observers must be told that localized names may differ.
     */
    private Locale locale;

    private static Logger logger = Loggers.getLogger(YandexCitiesProvider.class.getName());

    /**
     * Registers every supported path under the given authority; "#" matches only digits, so
     * "yandex-city/nearest" and "yandex-city/filter" reach their literal patterns instead of the
     * numeric city pattern. Example: "yandex-city/213/ru" gives MATCH_YANDEX_CITY_WITH_LANG with
     * path segments [yandex-city, 213, ru], and query reads the id from index 1 and the language
     * from index 2.
     */
    private void initAuthority(String authority, Context context) {
        logd("initAuthority: authority=" + authority);
        logd("initAuthority: city content uri: " + YandexCities.getContentUri(context));

        // NO_MATCH as the root code makes unknown URIs return -1, which lands in the default
        // branch of each switch and raises IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "yandex-city/#/*", MATCH_YANDEX_CITY_WITH_LANG);
        uriMatcher.addURI(authority, "yandex-city/#", MATCH_YANDEX_CITY);
        uriMatcher.addURI(authority, "yandex-city", MATCH_YANDEX_CITIES);
        uriMatcher.addURI(authority, "yandex-city/nearest", MATCH_YANDEX_NEAREST_CITIES);
        uriMatcher.addURI(authority, "yandex-city/filter", MATCH_YANDEX_CITY_FILTER);
        uriMatcher.addURI(authority, "yandex-timezone/#", MATCH_YANDEX_TIMEZONE);
        uriMatcher.addURI(authority, "yandex-timezone", MATCH_YANDEX_TIMEZONES);
        uriMatcher.addURI(authority, "currentlocation", MATCH_YANDEX_CURRENT_LOCATION);
    }

    /**
     * Android calls this from inside super.attachInfo, so the resolver, helper and locale exist
     * before the authority checks run and before initAuthority builds the matcher.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        contentResolver = context.getContentResolver();

        dbHelper = new YandexCitiesDatabaseHelper(context);

        // Seeds the locale so the first onConfigurationChanged only notifies when the language
        // really differs.
        locale = getContext().getResources().getConfiguration().locale;

        return true;
    }

    /**
     * Refuses to start when the manifest authority differs from the one YandexCitiesContract
     * computes, or when the runtime class is not "<package>.cities.provider.YandexCitiesProvider";
     * for package "com.example.app" the class must be
     * "com.example.app.cities.provider.YandexCitiesProvider". getClass() is checked, so a subclass
     * also fails. The thrown RuntimeException stops the provider from being installed.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        String manifestAuthority = info.authority;
        String myAuthority = YandexCitiesContract.getAuthority(context);
        if (!manifestAuthority.equals(myAuthority)) {
            throw new RuntimeException("Unexpected authority in manifest: " + manifestAuthority
            + ", expected: " + myAuthority);
        }

        String className = getClass().getName();
        String requiredClassName = context.getPackageName() + ".cities.provider.YandexCitiesProvider";
        if (!className.equals(requiredClassName)) {
            throw new RuntimeException("Unexpected YandexCitiesProvider class name: " + className
            + ", must be: " + requiredClassName);
        }

        // The matcher exists only after this line; query, getType, insert, bulkInsert and update
        // all depend on it.
        initAuthority(myAuthority, context);
    }

    /**
     * Sends a change notification on the city content URI when the locale differs from the stored
     * one, so cursors watching city URIs can re-query names in the new language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale newLocale = newConfig.locale;
        // A null stored locale counts as a change; the stored value is replaced either way.
        if (locale == null || !locale.equals(newLocale)) {
            logd("onConfigurationChanged: locale changed, notifying content observers...");

            // locale changes, notify listeners
            contentResolver.notifyChange(YandexCities.getContentUri(getContext()), null);
        }
        locale = newLocale;
    }

    /**
     * Dispatches by match code; the single-city code falls through to the list case with cityId
     * set and lang still null, so "yandex-city/213" becomes a city query restricted to city 213
     * across all languages.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        // Pre-increment, so the first logged request has id 1.
        int requestId = ++requestCount;
        List<String> pathSegments = uri.getPathSegments();
        String cityId = null;
        String lang = null;
        String timezoneId;

        logd(requestId, "Received QUERY: " + uri.toString());
        logd(requestId, "    projection=" + Arrays.toString(projection));
        logd(requestId, "    selection=" + selection);
        logd(requestId, "    selectionArgs=" + Arrays.toString(selectionArgs));
        logd(requestId, "    sort=" + sort);

        // A null database makes the call return an empty cursor instead of throwing; its columns
        // are the caller's projection, or just "_id" when none was given, so column lookups by
        // name still work.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            logw(requestId, "query: DB is not initialized");
            return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
        }

        switch (uriMatcher.match(uri)) {
            case MATCH_YANDEX_CITY:
                cityId = pathSegments.get(1);
                // fall thru

            case MATCH_YANDEX_CITIES:
                return queryYandexCity(db, requestId, uri, projection, selection, selectionArgs, sort, cityId, lang);

            // Both the id and the language come from the path; for "yandex-city/213/ru" the result
            // holds only the Russian-language name row of city 213.
            case MATCH_YANDEX_CITY_WITH_LANG:
                cityId = pathSegments.get(1);
                lang = pathSegments.get(2);
                return queryYandexCity(db, requestId, uri, projection, selection, selectionArgs, sort, cityId, lang);

            case MATCH_YANDEX_NEAREST_CITIES:
                return queryYandexNearestCities(db, requestId, uri, projection, selection, selectionArgs, sort);

            // Language and text come from query parameters, for example
            // "yandex-city/filter?lang=en&filter=mos"; the filter parameter must be present
            // because filterYandexCities uppercases it.
            case MATCH_YANDEX_CITY_FILTER:
                lang = uri.getQueryParameter("lang");
                String filter = uri.getQueryParameter("filter");
                return filterYandexCities(db, requestId, uri, filter, lang);

            case MATCH_YANDEX_TIMEZONE:
                timezoneId = pathSegments.get(1);
                return queryYandexTimezones(db, uri, projection, selection, selectionArgs, sort, timezoneId);

            case MATCH_YANDEX_TIMEZONES:
                return queryYandexTimezones(db, uri, projection, selection, selectionArgs, sort, null);

            // Reads the current-location table directly with the caller's projection, selection
            // and sort; the notification URI is the request URI, which update and insert notify
            // through YandexCurrentLocation.getContentUri.
            case MATCH_YANDEX_CURRENT_LOCATION:
                Cursor currentLocationCursor = db.query(Tables.YANDEX_CURRENT_LOCATION, projection, selection,
                        selectionArgs, null, null, sort);
                if (currentLocationCursor != null) {
                    currentLocationCursor.setNotificationUri(contentResolver, uri);
                }
                return currentLocationCursor;

            default:
                logw(requestId, "Unssuported URI, throwing exception: uri=" + uri.toString());
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    /**
     * Queries timezones, restricted to one _id when timezoneId is given; SQLiteQueryBuilder wraps
     * the appended WHERE part in parentheses and ANDs the caller's selection after it.
     */
    private Cursor queryYandexTimezones(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                                        String[] selectionArgs, String sort, String timezoneId)
    {
        logger.d("queryYandexTimezones: timezoneId=" + timezoneId + " selection=\""
                + selection + "\" args=" + (selectionArgs == null ? "null" : Arrays.toString(selectionArgs)));

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Tables.YANDEX_TIMEZONES);

        // appendWhereEscapeString quotes the id, giving "_id='5'"; SQLite applies the INTEGER
        // column's affinity to the quoted literal, so it still matches row 5.
        if (timezoneId != null) {
            queryBuilder.appendWhere("_id");
            queryBuilder.appendWhere("=");
            queryBuilder.appendWhereEscapeString(timezoneId);
        }

        // Built only for the log line; the query below builds the same SQL again to run it.
        String sql = queryBuilder.buildQuery(projection, selection, selectionArgs, null, null, sort, null);
        logd("queryYandexTimezones: " + sql);

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sort);
        cursor.setNotificationUri(contentResolver, uri);
        return cursor;
    }

    /**
     * Runs the city/name join; the projection map turns column names into table-qualified ones so
     * the join has no ambiguous columns, and SQLiteQueryBuilder rejects projection columns that
     * are not in the map.
     */
    private Cursor queryYandexCity(SQLiteDatabase db, int requestId, Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sort, String cityId, String lang)
    {
        long now = SystemClock.uptimeMillis();
        logd(requestId, "queryYandexCity >>> cityId=" + cityId + " lang=" + lang);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An inner join, so a city with no name rows yields nothing and a city with names in two
        // languages yields two rows unless lang restricts it.
        queryBuilder.setTables(YANDEX_CITIES_JOIN_NAMES);
        queryBuilder.setProjectionMap(YANDEX_CITY_PROJECTION_MAP);
        if (cityId != null) {
            queryBuilder.appendWhere(Tables.YANDEX_CITIES);
            queryBuilder.appendWhere(".");
            queryBuilder.appendWhere("city_id");
            queryBuilder.appendWhere("=");
            queryBuilder.appendWhereEscapeString(cityId);
        }
        // The builder wraps the whole appended text in one pair of parentheses, so the inner ")
        // AND (" produces two groups: cityId "213" with lang "ru" becomes
        // "(yandex_cities.city_id='213') AND (lang='ru')".
        if (lang != null) {
            if (cityId != null) {
                queryBuilder.appendWhere(") AND (");
            }
            queryBuilder.appendWhere("lang");
            queryBuilder.appendWhere("=");
            queryBuilder.appendWhereEscapeString(lang);
        }

        // Built only for logging; the query below builds it again.
        String sql = queryBuilder.buildQuery(projection, selection, selectionArgs, null, null, sort, null);
        logd(requestId, "queryYandexCity: " + sql);

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sort);
        cursor.setNotificationUri(contentResolver, uri);
        logd(requestId, "queryYandexCity: done in " + (SystemClock.uptimeMillis()-now) + "ms");
        return cursor;
    }

    /**
     * Self-join over the names table: a1 finds names in any language whose filter_name starts with
     * the pattern, and a2 returns that city's name in the requested language. The first "?" binds
     * the language and the second the LIKE pattern, matching the order filterYandexCities fills
     * its args. DISTINCT collapses duplicates when a city matches through several a1 rows.
     */
    static final String CITY_NAME_FILTER_SQL = "SELECT DISTINCT " +
            "a2._id AS _id," +

            "a1.city_id AS city_id," +
            "a2.city_name AS city_name" +

            " FROM " + Tables.YANDEX_CITY_NAMES + " AS a1 " +
            "JOIN " + Tables.YANDEX_CITY_NAMES + " AS a2 " +
            "ON a1.city_id=a2.city_id" +
            " AND a2.lang=?" +
            " WHERE a1." + YandexCityNamesHiddenColumns.FILTER_NAME + " LIKE ?";

    /**
     * One reusable argument array per thread, so concurrent binder threads never overwrite each
     * other's values while a query binds them.
     */
    final ThreadLocal<String[]> filterArgs = new ThreadLocal<String[]>();

    /**
     * Runs CITY_NAME_FILTER_SQL with the language and an uppercased prefix pattern; the result has
     * only _id, city_id and city_name columns, regardless of any projection the caller passed to
     * query.
     */
    private Cursor filterYandexCities(SQLiteDatabase db, int requestId, Uri uri, String filter, String lang) {
        long now = SystemClock.uptimeMillis();
        logd(requestId, "filterYandexCities >>> filter='" + filter + "' lang=" + lang);

        // The array is created on the first call on each thread and then reused; both slots are
        // rewritten below before each use.
        String[] args = filterArgs.get();
        if (args == null) {
            args = new String[2];
            filterArgs.set(args);
        }
        args[0] = lang;
        // Uppercases with the default locale and appends the LIKE wildcard, so "mos" becomes
        // "MOS%" and matches any filter_name starting with "MOS". SQLite LIKE ignores case only
        // for ASCII letters, so for other letters the match relies on filter_name being stored in
        // the same case this produces.
        args[1] = new StringBuilder(filter.length()+1).append(filter.toUpperCase()).append('%').toString();

        logd(requestId, "filterYandexCities: " + CITY_NAME_FILTER_SQL);
        logd(requestId, "filterYandexCities: args=" + Arrays.toString(args));

        // The returned cursor stays open and is owned by the caller.
        Cursor cursor = db.rawQuery(CITY_NAME_FILTER_SQL, args);
        logd(requestId, "filterYandexCities <<< done in " + (SystemClock.uptimeMillis()-now) + "ms");
        return cursor;
    }

    /**
     * Asks the nearest-city client for cities around the lon/lat query parameters, then fills a
     * MatrixCursor with local rows for those city ids. Without both coordinates no download
     * happens and an empty cursor with the projection's columns comes back.
     */
    private Cursor queryYandexNearestCities(SQLiteDatabase db, int requestId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        logdCurrentLocation(requestId, "queryYandexNearestCities >>> uri=" + uri.toString());
        // The MatrixCursor needs column names, so a null projection falls back to the contract's
        // default city projection; the same array is then used for the per-city SQL queries.
        if (projection == null) projection = YandexCities.DEFAULT_YANDEX_CITIES_PROJECTION;

        List<NearestCityInfo> response = null;
        String lon = uri.getQueryParameter("lon");
        String lat = uri.getQueryParameter("lat");
        String lang = uri.getQueryParameter("lang");
        YandexNearestCityClient client = getYandexNearestClient();
        // Both coordinates are passed as the raw strings from the URI; lang may be null.
        if (lon != null && lat != null) {
            String versionName = "";
            int versionCode = 0;
            try {
                response = client.download(requestId, new YandexGeoLocationQueryParams(lon, lat, lang));
            } catch (IncompatibleClassChangeError e) {
                // The package lookup adds the app version to the rethrown error's message; if it
                // fails, the message carries an empty name and code 0.
                try {
                    versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                    versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e1) {
                    logger.e(e1.getMessage());
                }
                // A new IncompatibleClassChangeError is thrown with app version, Build.PRODUCT and
                // Build.MODEL in its message.
                throw new IncompatibleClassChangeError("IncompatibleClassChangeError in versionName = " + versionName + " ( versionCode = "+versionCode+" ) PRODUCT = " + Build.PRODUCT + " MODEL = " + Build.MODEL);
            }
        } else {
            logwCurrentLocation(requestId, "queryYandexNearestCities <<< insufficient parameters: lon=" + lon + " lat=" + lat);
        }

        // Zero when the download was skipped or returned null; also used as the initial row
        // capacity of the cursor.
        int responseSize = response == null ? 0 : response.size();
        logd("queryYandexNearestCities: reponse count=" + responseSize);

        // The cursor's column count equals the projection length, which buildNearestCitiesCursor
        // uses as the number of values to copy per row.
        MatrixCursor cursor = new MatrixCursor(projection, responseSize);
        if (response != null) {
            buildNearestCitiesCursor(db, requestId, response, projection, selection, selectionArgs, sort, cursor);
        }

        logdCurrentLocation(requestId, "queryYandexNearestCities <<< count=" + cursor.getCount());
        return cursor;
    }

    /**
     * Queries the local join once per city returned by the client and appends the result rows to
     * cursorOut in the client's order. A city that fails to query or is missing locally is logged
     * and skipped, so the output can hold fewer rows than the response, or several rows for one
     * city when it has names in more than one language.
     */
    private void buildNearestCitiesCursor(SQLiteDatabase db, int requestId, List<NearestCityInfo> cities,
                                          String[] projection, String selection, String[] selectionArgs,
                                          String order, MatrixCursor cursorOut)
    {
        logd(requestId, "buildNearestCitiesCursor >>>");

        // The per-city query uses the same projection as cursorOut, so column j of each query
        // result lines up with column j of the output.
        final int count = cursorOut.getColumnCount();
        // One buffer serves all rows because MatrixCursor.addRow copies the array's values into
        // its own storage.
        final String[] row = new String[count];
        int rowPos = 0;
        for (NearestCityInfo item : cities) {
            Cursor cursor = null;
            try {
                int cityId = item.getCityId();
                logd(requestId, "buildNearestCitiesCursor: cityId=" + cityId);

                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(YANDEX_CITIES_JOIN_NAMES);
                queryBuilder.setProjectionMap(YANDEX_CITY_PROJECTION_MAP);
                queryBuilder.appendWhere(Tables.YANDEX_CITIES);
                queryBuilder.appendWhere(".");
                queryBuilder.appendWhere("city_id");
                queryBuilder.appendWhere("=");
                // The id is an int, so it is appended as a bare number: city 213 gives
                // "(yandex_cities.city_id=213)".
                queryBuilder.appendWhere(Integer.toString(cityId));

                String sql = queryBuilder.buildQuery(projection, selection, selectionArgs, null, null, order, null);
                logd(requestId, "buildNearestCitiesCursor: SQL " + sql);

                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);

                // moveToFirst returns false for an empty result, which takes the warning branch.
                if (cursor != null && cursor.moveToFirst()) {
                    for (; !cursor.isAfterLast(); rowPos++) {
                        // copy only fields from User Projection, skip hidden columns
                        for (int j = 0; j < count; j++) {
                            row[j] = cursor.getString(j);
                        }
                        // Values are copied as strings, so numeric columns such as lat and lon
                        // reach the caller in their string form.
                        cursorOut.addRow(row);
                        cursor.moveToNext();
                    }
                } else {
                    logw(requestId, "buildNearestCitiesCursor: failed to query cityId=" + cityId);
                }
            } catch (Exception e) {
                // Any exception for one city ends only that city; the loop continues with the next
                // one.
                logdCurrentLocation(requestId, "Failed to query city: " + e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        logd(requestId, "buildNearestCitiesCursor <<< count=" + rowPos);
    }

    /**
     * Single-id patterns return item types and list, nearest and filter patterns return dir types;
     * the current-location path is reported as a dir type.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case MATCH_YANDEX_CITY:
            case MATCH_YANDEX_CITY_WITH_LANG:
                type = "vnd.android.cursor.item/vnd.yandex.city";
                break;

            case MATCH_YANDEX_CITIES:
            case MATCH_YANDEX_NEAREST_CITIES:
            case MATCH_YANDEX_CITY_FILTER:
                type = "vnd.android.cursor.dir/vnd.yandex.city";
                break;

            case MATCH_YANDEX_TIMEZONE:
                type = "vnd.android.cursor.item/vnd.yandex.timezone";
                break;

            case MATCH_YANDEX_TIMEZONES:
                type = "vnd.android.cursor.dir/vnd.yandex.timezone";
                break;

            case MATCH_YANDEX_CURRENT_LOCATION:
                type = "vnd.android.cursor.dir/vnd.yandex.currentlocation";
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        return type;
    }

    /**
     * Accepts the city list, timezone list and current-location URIs; each branch notifies
     * observers on the URI its insert helper returns, and a null result means nothing was written
     * and no notification is sent.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int requestId = ++requestCount;
        int match = uriMatcher.match(uri);
        Uri insertedUri = null;
        logd(requestId, "insert: uri=" + uri.toString());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            logw(requestId, "insert: DB not initialized");
            return null;
        }

        // Unmatched URIs and item URIs such as "yandex-city/213" reach the default branch and
        // throw.
        switch (match) {
            case MATCH_YANDEX_CITIES:
                insertedUri = insertYandexCity(db, values);
                if (insertedUri != null) {
                    contentResolver.notifyChange(insertedUri, null);
                }
                break;
            case MATCH_YANDEX_TIMEZONES:
                insertedUri = insertYandexTimezone(db, requestId, values);
                if (insertedUri != null) {
                    contentResolver.notifyChange(insertedUri, null);
                }
                break;

            case MATCH_YANDEX_CURRENT_LOCATION:
                insertedUri = insertYandexCurrentLocation(db, requestId, values);
                if (insertedUri != null) {
                    contentResolver.notifyChange(insertedUri, null);
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        return insertedUri;
    }

    /**
     * Writes the one current-location row: the key column is forced to CURRENT_LOCATION_ID_VALUE
     * and the table declares it UNIQUE ON CONFLICT REPLACE, so each call replaces the previous row
     * instead of adding another.
     */
    private Uri insertYandexCurrentLocation(SQLiteDatabase db, int requestId, ContentValues values) {
        logd(requestId, "insertYandexCurrentLocation: " + values);
        // Copies into a new ContentValues so the forced key is not added to the caller's object.
        ContentValues mutatedValues = new ContentValues();
        mutatedValues.putAll(values);
        // force current location ID value to update existing current location value
        mutatedValues.put(CURRENT_LOCATION_ID, CURRENT_LOCATION_ID_VALUE);
        // "positioning_status" is the null-column hack, letting an empty values set still produce
        // a valid INSERT; replace returns -1 on failure, which yields a null URI below.
        long rowId = db.replace(Tables.YANDEX_CURRENT_LOCATION, "positioning_status", mutatedValues);
        Uri currentLocationUri = rowId > 0 ? YandexCurrentLocation.getContentUri(getContext()) : null;
        if (currentLocationUri == null) {
            logw(requestId, "insertYandexCurrentLocation: failed to insert current location: " + values);
        }
        return currentLocationUri;
    }

    /**
     * Per-thread one-slot argument array shared by queryTimezoneId and insertYandexTimezone; it is
     * safe to reuse because queryTimezoneId has closed its cursor before insertYandexTimezone
     * overwrites the slot.
     */
    private final ThreadLocal<String[]> selectionArgsSize1 = new ThreadLocal<String[]>();

    /**
     * Looks up a timezone's _id by its unique name.
     */
    private static final String QUERY_TIMEZONE_ID_BY_NAME_SQL = "SELECT "
            + "_id"
            + " FROM " + Tables.YANDEX_TIMEZONES
            + " WHERE " + "timezone_name" + "=?";

    /**
     * Returns the _id of the timezone with this name, or 0 when none exists; 0 works as "absent"
     * because AUTOINCREMENT ids start at 1.
     */
    private long queryTimezoneId(SQLiteDatabase db, String timezoneName) {
        Cursor cursor = null;
        try {
            String[] args = selectionArgsSize1.get();
            if (args == null) {
                args = new String[1];
                selectionArgsSize1.set(args);
            }
            args[0] = timezoneName;
            cursor = db.rawQuery(QUERY_TIMEZONE_ID_BY_NAME_SQL, args);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Selection used to update one timezone by its id, bound through selectionArgsSize1.
     */
    private static final String SELECTION_ID = "_id" + "=?";

    /**
     * Upserts by name inside one transaction: an existing name is updated by its _id, a new one is
     * inserted. The lookup is needed because timezone_name is UNIQUE without a conflict clause, so
     * inserting a duplicate name would be rejected instead of replacing the row. Returns null when
     * the database is not open.
     */
    private Uri insertYandexTimezone(SQLiteDatabase db, int requestId, ContentValues values) {
        logd(requestId, "insertYandexTimezone: values=" + values);
        if (db.isOpen()) {
            db.beginTransaction();
            try {
                String timezoneName = values.getAsString("timezone_name");
                // A missing name throws from inside the transaction; the exception propagates to
                // the caller of insert.
                if (timezoneName == null) throw new IllegalArgumentException("Timezone name must not be null");

                // query for existing timezone
                long timezoneId = queryTimezoneId(db, timezoneName);
                if (timezoneId != 0) {
                    logd("insertYandexTimezone: timezone \"" + timezoneName + "\" exists, timezoneId=" + timezoneId + ", updating...");

                    String[] selectionArgs = selectionArgsSize1.get();
                    if (selectionArgs == null) {
                        selectionArgs = new String[1];
                        selectionArgsSize1.set(selectionArgs);
                    }

                    // Binds the found id, for example "_id=?" with ["12"] for an existing timezone
                    // 12.
                    selectionArgs[0] = Long.toString(timezoneId);
                    db.update(Tables.YANDEX_TIMEZONES, values, SELECTION_ID, selectionArgs);
                } else {
                    // "dst_name" is the null-column hack for an empty values set.
                    timezoneId = db.insert(Tables.YANDEX_TIMEZONES, "dst_name", values);
                    logd("insertYandexTimezone: inserted new timezoneId=" + timezoneId);
                }
                // The id is narrowed to int for the contract's URI builder.
                return YandexTimezones.getUri(getContext(), (int) timezoneId);
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } else {
            return null;
        }
    }

    /**
     * Inserts a city's coordinate row and, when a name is present, its name row in one
     * transaction, so both are written or neither. Returns null without touching the database when
     * city_id is missing; otherwise returns the city content URI with the id appended, for example
     * ".../213".
     */
    private Uri insertYandexCity(SQLiteDatabase db, ContentValues values) {
        logger.d("insertYandexCity: " + values);
        Integer id = values.getAsInteger("city_id");
        // Because this check runs first, the yandex_cities values built below always contain
        // city_id.
        if (id == null) return null;
        db.beginTransaction();
        try {
            ContentValues yandexCitiesValues = getYandexCitiesProjection(values);
            if (yandexCitiesValues != null) {
                // city_id is UNIQUE ON CONFLICT REPLACE, so inserting an existing city replaces
                // its row, and the replacement gets a new _id.
                db.insert(Tables.YANDEX_CITIES, "city_id", yandexCitiesValues);
            }

            ContentValues yandexCityNamesValues = getYandexCityNamesProjection(values);
            if (yandexCityNamesValues != null) {
                // UNIQUE(city_id, lang) ON CONFLICT REPLACE means a second name for the same city
                // and language replaces the first; without lang the NOT NULL constraint rejects
                // the row and db.insert returns -1 while the city row is still written.
                db.insert(Tables.YANDEX_CITY_NAMES, "city_id", yandexCityNamesValues);
            }

            db.setTransactionSuccessful();
            return ContentUris.withAppendedId(YandexCities.getContentUri(getContext()), id);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies only the columns of yandex_cities that are present in the input; the result is never
     * null and is empty when none of these keys are present, which updateYandexCity checks with
     * size().
     */
    private ContentValues getYandexCitiesProjection(ContentValues values) {
        ContentValues yandexCitiesValues = new ContentValues();
        if (values.containsKey("city_id")) {
            yandexCitiesValues.put("city_id", values.getAsInteger("city_id"));
        }
        if (values.containsKey("utc_offset_min")) {
            yandexCitiesValues.put("utc_offset_min", values.getAsString("utc_offset_min"));
        }
        if (values.containsKey("lat")) {
            yandexCitiesValues.put("lat", values.getAsString("lat"));
        }
        if (values.containsKey("lon")) {
            yandexCitiesValues.put("lon", values.getAsString("lon"));
        }
        if (values.containsKey("timezone_id")) {
            yandexCitiesValues.put("timezone_id", values.getAsInteger("timezone_id"));
        }

        return yandexCitiesValues;
    }

    /**
     * Returns null unless a non-empty city_name is present, so callers skip the names table
     * entirely for coordinate-only values; when present, city_id and lang are copied alongside it
     * if given.
     */
    private ContentValues getYandexCityNamesProjection(ContentValues values) {
        ContentValues namesValues = null; // lazy init
        if (values.containsKey("city_name")) {
            String cityName = values.getAsString("city_name");
            if (!TextUtils.isEmpty(cityName)) {
                namesValues = new ContentValues();
                namesValues.put("city_name", cityName);
                if (values.containsKey("city_id")) {
                    namesValues.put("city_id", values.getAsInteger("city_id"));
                }
                if (values.containsKey("lang")) {
                    namesValues.put("lang", values.getAsString("lang"));
                }
            }
        }
        
        return namesValues;
    }

    /**
     * Only the city list URI accepts batches; every other URI throws, including timezones and
     * current location, which insert does accept.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int requestId = ++requestCount;
        int match = uriMatcher.match(uri);
        int inserted = 0;
        logd(requestId, "bulkInsert: uri=" + uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            logw(requestId, "bulkInsert: DB not initialized");
            return 0;
        }

        switch (match) {
            case MATCH_YANDEX_CITIES:
                inserted = bulkInsertYandexCities(db, values);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return inserted;
    }

    /**
     * Inserts each city in its own transaction through insertYandexCity, logging and skipping any
     * that throw; the count includes only values that produced a URI, so three values where one
     * lacks city_id return 2. Observers get one notification at the end, and none when nothing was
     * inserted.
     */
    private int bulkInsertYandexCities(SQLiteDatabase db, ContentValues[] values) {
        int count = 0;
        int len = values.length;
        logger.d("bulkInsertYandexCities: length=" + len);
        for (int i = 0; i < len; i++) {
            ContentValues next = values[i];
            try {
                Uri uri = insertYandexCity(db, next);
                if (uri != null) count++;
            } catch (Throwable e) {
                logger.e("Failed to insert yandex city: " + next + ". Error: " + e, e);
            }
        }
        if (count > 0) {
            contentResolver.notifyChange(YandexCities.getContentUri(getContext()), null);
        }
        return count;
    }

    /**
     * Supports the single-city URI and the current-location URI; the single-city path may insert
     * when the city is missing, so the count returned is the rows inserted or updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int requestId = ++requestCount;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            logw(requestId, "update: DB not initialized");
            return 0;
        }

        int affectedRows = 0;
        switch (uriMatcher.match(uri)) {
            case MATCH_YANDEX_CITY: {
                String cityId = uri.getPathSegments().get(1);
                affectedRows = updateYandexCity(db, uri, cityId, values, where, selectionArgs);
                break;
            }

            case MATCH_YANDEX_CURRENT_LOCATION:
                affectedRows = updateYandexCurrentLocation(db, requestId, values, where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return affectedRows;
    }

    private int updateYandexCurrentLocationCity() {
        return 0;
    }

    /**
     * Updates CURRENT_LOCATION table. If there is no current location row, inserts new row.
     * @return number of affected rows.
     */
    private int updateYandexCurrentLocation(SQLiteDatabase db, int requestId, ContentValues values, String selection, String[] selectionArgs) {
        // The caller's selection is ANDed after the fixed key clause, so an update can only touch
        // the single current-location row: selection "positioning_status=?" becomes
        // "(current_location_id=1) AND (positioning_status=?)".
        logd(requestId, "updateYandexCurrentLocation: values=" + values);

        final StringBuilder sb = new StringBuilder();
        sb.append('(').append(CURRENT_LOCATION_ID_SELECTION);
        if (selection != null) {
            sb.append(") AND (").append(selection);
        }
        sb.append(')');
        String selectionString = sb.toString();

        // Check the existence of a current location row.
        {
            Cursor testCurrentLocationCursor = null;
            boolean currentLocationExists;
            try {
                // The existence check uses only the fixed key clause and no caller selection, so
                // the insert-or-update choice depends only on whether the row exists.
                testCurrentLocationCursor = db.query(
                        Tables.YANDEX_CURRENT_LOCATION,        // table
                        null,                                  // projection
                        CURRENT_LOCATION_ID_SELECTION,         // selection
                        null,                                  // selectionArgs
                        null, null, null);                     // groupBy, having, orderBy
                currentLocationExists = testCurrentLocationCursor != null && testCurrentLocationCursor.getCount() > 0;
            } finally {
                if (testCurrentLocationCursor != null) {
                    testCurrentLocationCursor.close();
                }
            }

            int affectedRows;
            // When the row is missing, the values are inserted and the caller's selection is not
            // applied; the insert counts as one affected row.
            if (!currentLocationExists) {
                logd(requestId, "updateYandexCurrentLocation: current location doesn't exists, insert new...");
                Uri currentLocationUri = insertYandexCurrentLocation(db, requestId, values);
                affectedRows = currentLocationUri != null ? 1 : 0;
                if (currentLocationUri != null) contentResolver.notifyChange(currentLocationUri, null);
            } else {
                logd(requestId, "updateYandexCurrentLocation: current location exists, updating...");
                // force usage of proper selection
                logd(requestId, "updateYandexCurrentLocation: selection=" + selectionString);
                // The caller's selectionArgs bind to "?" in the caller's part only, since the
                // fixed clause has no placeholders.
                affectedRows = db.update(Tables.YANDEX_CURRENT_LOCATION, values, selectionString, selectionArgs);
                if (affectedRows > 0) {
                    contentResolver.notifyChange(YandexCurrentLocation.getContentUri(getContext()), null);
                }
            }
            return affectedRows;
        }
    }

    /**
     * Updates yandex city. Inserts a new city if it doesn't exist.
     * @param uri Uri for content observers notifications.
     * @param cityId city ID string.
     * @param values values.
     * @param selection selection.
     * @param selectionArgs selection arguments.
     * @return number of affected rows.
     */
    private int updateYandexCity(SQLiteDatabase db, Uri uri, String cityId, ContentValues values, String selection, String[] selectionArgs) {
        // The whole read-check-write sequence runs under the static LOCK, so two updates for the
        // same city cannot both see it missing and both insert.
        synchronized (LOCK) {
            logd("updateYandexCity >>>"
                    + " cityId=" + cityId
                    + " values=" + values
                    + " selection=\"" + selection + "\""
                    + " selectionArgs=" + (selectionArgs == null ? "null" : Arrays.toString(selectionArgs))
                    + " cityId=" + cityId

            );

            // Check the existence of a city.
            StringBuilder sb = new StringBuilder();
            // sb holds "(city_id=?)"; it is used for the existence check and the yandex_cities
            // update, and is extended for the names update only afterwards.
            sb.append('(').append("city_id").append("=?").append(')');
            // The city id goes first so it binds the "?" in "(city_id=?)" and the caller's
            // arguments bind to placeholders in the caller's selection that follows: cityId "213",
            // selection "lat>?" and args ["50"] give "(city_id=?) AND (lat>?)" with ["213", "50"].
            String[] cityIdArgs = prependArg(cityId, selectionArgs);
            Cursor testCityId = null;
            boolean cityExists;
            try {
                testCityId = db.query(
                        Tables.YANDEX_CITIES,               // table
                        null,                               // projection
                        sb.toString(),                      // selection
                        new String[] { cityId },            // selectionArgs
                        null, null, null);                  // groupBy, having, orderBy
                // Only the city id is bound here, matching the single placeholder in the check.
                cityExists = testCityId != null && testCityId.getCount() > 0;
            } finally {
                if (testCityId != null) testCityId.close();
            }

            int affectedRows;
            // A missing city is created through insertYandexCity with the URI's id; the id is put
            // into the caller's ContentValues object itself, and the insert counts as one affected
            // row.
            if (!cityExists) {
                logd("updateYandexCity: city doesn't exists, insert new...");

                values.put("city_id", cityId);
                Uri cityUri = insertYandexCity(db, values);
                affectedRows = cityUri != null ? 1 : 0;
            } else {
                logd("updateYandexCity: city exists, updating...");
                // Splits the values into the columns of each table; coordinate fields go to
                // yandex_cities, the name with its lang to yandex_city_names.
                ContentValues yandexCitiesValues = getYandexCitiesProjection(values);
                ContentValues yandexCityNamesValues = getYandexCityNamesProjection(values);

                affectedRows = 0;

                // Both table updates share one transaction, so a failure in the names part also
                // undoes the yandex_cities update.
                db.beginTransaction();
                try {
                    if (yandexCitiesValues.size() > 0) {
                        logd("updateYandexCities: table=" + Tables.YANDEX_CITIES + " values=" + yandexCitiesValues
                                + " selection=" + selection + " selectionArgs=" + selectionArgs);

                        String citiesSelection;
                        if (selection != null) {
                            // For example "(city_id=?) AND (lat>?)".
                            citiesSelection = sb + " AND (" + selection + ')';
                        } else {
                            citiesSelection = sb.toString();
                        }

                        affectedRows += db.update(Tables.YANDEX_CITIES, yandexCitiesValues, citiesSelection, cityIdArgs);
                    }
                    if (yandexCityNamesValues != null) {
                        logd("updateYandexCities: table=" + Tables.YANDEX_CITY_NAMES + " values=" + yandexCityNamesValues + " selection=" + selection + " selectionArgs=" + selectionArgs);

                        String lang = yandexCityNamesValues.getAsString("lang");
                        if (lang != null) {
                            // The language is inlined as a quoted literal instead of a
                            // placeholder, so cityIdArgs still line up: lang "ru" turns sb into
                            // "(city_id=?) AND (lang='ru')".
                            sb.append(" AND (").append("lang").append('=').append(DatabaseUtils.sqlEscapeString(lang)).append(')');
                        }
                        if (selection != null) {
                            sb.append(" AND (").append(selection).append(')');
                        }
                        String cityNamesSelection = sb.toString();
                        // Updates the name row of this city, restricted to the given language when
                        // one was supplied.
                        int namesRows = db.update(Tables.YANDEX_CITY_NAMES, yandexCityNamesValues, cityNamesSelection, cityIdArgs);
                        // A missing name row is inserted only when a language is known, since lang
                        // is NOT NULL, and only when no caller selection was given, since a
                        // selection might have been meant to exclude the row.
                        if (namesRows == 0 && lang != null && selection == null) {
                            // The city has no name in this language yet, so the name is added.
                            yandexCityNamesValues.put("city_id", cityId);
                            // city_id is stored as the URI's text; the column's INTEGER affinity
                            // converts it. The insert counts as one row unless it returns -1.
                            namesRows = db.insert(Tables.YANDEX_CITY_NAMES, "city_id", yandexCityNamesValues) != -1 ? 1 : 0;
                        }
                        affectedRows += namesRows;
                    }
                    // An exception before this line leaves the transaction unmarked, so
                    // endTransaction rolls back both tables.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    logger.e("updateYandexCity failed: ", e);
                } finally {
                    db.endTransaction();
                }

                // Observers are notified on the request URI only when some row changed.
                if (affectedRows > 0) {
                    logd("updateYandexCity: affected rows: " + affectedRows);
                    contentResolver.notifyChange(uri, null);
                }

                logd("updateYandexCity <<<");
            }
            return affectedRows;
        }
    }

    /**
     * Builds a new array with first at index 0 and rest after it, for example "213" and ["50"]
     * give ["213", "50"]; a null rest gives a one-element array.
     */
    private static String[] prependArg(String first, String[] rest) {
        if (rest == null) {
            return new String[] { first };
        }
        String[] args = new String[rest.length + 1];
        args[0] = first;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

    /**
     * Every delete throws, whatever the URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported for uri=" + uri);
    }

    /**
     * Creates the client on first use with double-checked locking; the volatile field makes the
     * object built inside the lock visible to threads that read it outside.
     */
    private YandexNearestCityClient getYandexNearestClient() {
        YandexNearestCityClient clientInstance = yandexNearestCityClient;
        if (clientInstance == null) {
            synchronized (this) {
                clientInstance = yandexNearestCityClient;
                if (clientInstance == null) {
                    yandexNearestCityClient = new YandexNearestCityClient(getContext());
                }
            }
        }
        // Reads the field again, which at this point holds the instance created here or by another
        // thread.
        return yandexNearestCityClient;
    }

    /**
     * Exports database file to the specified destination directory.
     * @param context Context
     * @param destDir destination directory. Must exists and be writable.
     */
    public static boolean exportCitiesDB(Context context, File destDir) {
        // Stays false when the copy throws; the exception is logged, not rethrown.
        boolean apiCitiesDbExportSuccess = false;

        logger.d("exportCitiesDB: destDir=" + destDir.getPath());

        // The resource may name a path; only its last segment is used, resolved inside the app's
        // database directory.
        File citiesDb = context.getDatabasePath(
                new File(context.getString(R.string.yandex_cities_provider_asset_db_filename)).getName());
        logger.d("exportCitiesDB: trying to copy " + citiesDb.getPath() + " to " + destDir.getPath() + " ...");
        try {
            FileUtils.copy(citiesDb, destDir);
            apiCitiesDbExportSuccess = true;
        } catch (Exception e) {
            logger.e("exportCitiesDB: failed to copy file: " + e, e);
        }
        return apiCitiesDbExportSuccess;
    }

    private void logd(String message) {
        logger.d(message);
    }
    private void logd(int requestId, String message) {
        logger.d("(" + requestId + ") " + message);
    }
    private void logw(int requestId, String message) {
        logger.w("(" + requestId + ") " + message);
    }

    /**
     * Writes the message to both this class's logger and the current-location log, prefixed with
     * the request id.
     */
    private void logdCurrentLocation(int requestId, String msg) {
        msg = "(" + requestId + ") " + msg;
        logger.d(msg);
        CurrentLocationLog.logger.d("YandexCitiesProvider: " + msg);
    }

    /**
     * The provider's own logger gets the message at debug level; only the current-location log
     * records it as a warning.
     */
    private void logwCurrentLocation(int requestId, String msg) {
        msg = "(" + requestId + ") " + msg;
        logger.d(msg);
        CurrentLocationLog.logger.w("YandexCitiesProvider: " + msg);
    }

    /**
     * Table names used in every SQL string and query below.
     */
    private static interface Tables {
        static final String YANDEX_CITIES = "yandex_cities";
        static final String YANDEX_CITY_NAMES = "yandex_city_names";
        static final String YANDEX_TIMEZONES = "yandex_timezones";
        static final String YANDEX_CURRENT_LOCATION = "yandex_current_location";
    }

    /**
     * Inner join on city_id; queryYandexCity and buildNearestCitiesCursor pass it to setTables
     * together with YANDEX_CITY_PROJECTION_MAP, which qualifies the shared column names.
     */
    static final String YANDEX_CITIES_JOIN_NAMES = Tables.YANDEX_CITIES
            + " JOIN " + Tables.YANDEX_CITY_NAMES
            + " ON " + Tables.YANDEX_CITIES + '.' + "city_id"
            + '=' + Tables.YANDEX_CITY_NAMES + '.' + "city_id";

    /**
     * filter_name is absent from YANDEX_CITY_PROJECTION_MAP, so city queries cannot return it; it
     * is read only by the filter SQL and written by the data copy.
     */
    private static interface YandexCityNamesHiddenColumns {
        static final String FILTER_NAME = "filter_name";
    }

    /**
     * Columns copied from the asset database into yandex_cities; _id and utc_offset_min are not
     * part of the copy.
     */
    static final String YANDEX_CITY_COLUMNS_LIST =
        "city_id"
        + ',' + "lat"
        + ',' + "lon"
        + ',' + "timezone_id";

    /**
     * INSERT OR REPLACE copies rows and lets city_id's uniqueness replace existing cities;
     * upgradeData appends the source as newDatabaseLocalPath + "." + table name.
     */
    static final String COPY_YANDEX_CITIES_TABLE_append_src_table_name =

        "INSERT OR REPLACE INTO " + Tables.YANDEX_CITIES
        + " ("
        + YANDEX_CITY_COLUMNS_LIST

        + ") SELECT "
        + YANDEX_CITY_COLUMNS_LIST

        + " FROM ";

    /**
     * Columns copied into yandex_city_names, including the hidden filter_name used by the filter
     * query.
     */
    static final String YANDEX_CITY_NAMES_COLUMNS_LIST =

        "city_id"
        + ',' + "lang"
        + ',' + "city_name"
        + ',' + YandexCityNamesHiddenColumns.FILTER_NAME;

    /**
     * Replacement here follows UNIQUE(city_id, lang), so each city/language pair from the asset
     * overwrites the local one; the caller appends the source table.
     */
    static final String COPY_YANDEX_CITY_NAMES_TABLE_append_src_table_name =

        "INSERT OR REPLACE INTO " + Tables.YANDEX_CITY_NAMES
        + " ("
        + YANDEX_CITY_NAMES_COLUMNS_LIST

        + ") SELECT "
        + YANDEX_CITY_NAMES_COLUMNS_LIST

        + " FROM ";

    /**
     * Every timezone column including _id, so copied timezones keep the asset's ids and the
     * timezone_id values in copied cities still point at them.
     */
    static final String YANDEX_TIMEZONES_COLUMNS_LIST =

            "_id"
            + ',' + "timezone_name"
            + ',' + "standard_name"
            + ',' + "standard_offset_min"
            + ',' + "dst_name"
            + ',' + "dst_bias"
            + ',' + "standard_month"
            + ',' + "standard_week"
            + ',' + "standard_week_day"
            + ',' + "standard_hour"
            + ',' + "standard_minutes"
            + ',' + "dst_month"
            + ',' + "dst_week"
            + ',' + "dst_week_day"
            + ',' + "dst_hour"
            + ',' + "dst_minutes";

    /**
     * Conflicts on _id or timezone_name replace the local row with the asset's; the caller appends
     * the source table.
     */
    static final String COPY_YANDEX_TIMEZONES_TABLE_append_src_table_name =

            "INSERT OR REPLACE INTO " + Tables.YANDEX_TIMEZONES
            + " ("
            + YANDEX_TIMEZONES_COLUMNS_LIST

            + ") SELECT "
            + YANDEX_TIMEZONES_COLUMNS_LIST

            + " FROM ";

    // projection map used for building city query
    static final HashMap<String, String> YANDEX_CITY_PROJECTION_MAP = new HashMap<String, String>();

    static {
        // One builder is reused for every entry and cleared with setLength(0) after each put.
        StringBuilder sb = new StringBuilder(100);

        // _id comes from yandex_cities, so all language rows of one city report the same _id.
        YANDEX_CITY_PROJECTION_MAP.put("_id", sb
                .append(Tables.YANDEX_CITIES).append('.').append("_id").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("city_id", sb
                .append(Tables.YANDEX_CITIES).append('.').append("city_id").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("lat", sb
                .append(Tables.YANDEX_CITIES).append('.').append("lat").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("lon", sb
                .append(Tables.YANDEX_CITIES).append('.').append("lon").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("city_name", sb
                .append(Tables.YANDEX_CITY_NAMES).append('.').append("city_name").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("utc_offset_min", sb
                .append(Tables.YANDEX_CITIES).append('.').append("utc_offset_min").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("timezone_id", sb
                .append(Tables.YANDEX_CITIES).append('.').append("timezone_id").toString());
        sb.setLength(0);

        YANDEX_CITY_PROJECTION_MAP.put("lang", sb
                .append(Tables.YANDEX_CITY_NAMES).append('.').append("lang").toString());
        sb.setLength(0);
    }

    /**
     * city_id is UNIQUE ON CONFLICT REPLACE, so a plain insert of an existing city deletes the old
     * row and adds a new one.
     */
    static final String CREATE_TABLE_YANDEX_CITIES = "CREATE TABLE IF NOT EXISTS " + Tables.YANDEX_CITIES + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "city_id" + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, "
            + "utc_offset_min" + " INTEGER, "
            + "lat" + " REAL, "
            + "lon" + " REAL, "
            + "timezone_id" + " INTEGER REFERENCES " + Tables.YANDEX_TIMEZONES + '(' + "_id" + ')'
            + ')';

    /**
     * At most one name per city and language; a second insert for the pair replaces the first.
     */
    static final String CREATE_TABLE_YANDEX_CITY_NAMES = "CREATE TABLE IF NOT EXISTS " + Tables.YANDEX_CITY_NAMES + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "city_id" + " INTEGER NOT NULL, "
            + "lang" + " TEXT NOT NULL, "
            + "city_name" + " TEXT NOT NULL, "
            + YandexCityNamesHiddenColumns.FILTER_NAME + " TEXT, "
            + "UNIQUE (" + "city_id" + ',' + "lang" + ") ON CONFLICT REPLACE"
            + ')';

    /**
     * timezone_name is UNIQUE with the default conflict action, so inserting a duplicate name
     * fails, which is why insertYandexTimezone looks the name up first.
     */
    static final String CREATE_TABLE_YANDEX_TIMEZONES = "CREATE TABLE IF NOT EXISTS " + Tables.YANDEX_TIMEZONES + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "timezone_name" + " TEXT NOT NULL UNIQUE, "
            + "standard_name" + " TEXT, "
            + "standard_offset_min" + " INTEGER, "
            + "dst_name" + " TEXT, "
            + "dst_bias" + " INTEGER, "
            + "standard_month" + " INTEGER, "
            + "standard_week" + " INTEGER, "
            + "standard_week_day" + " INTEGER, "
            + "standard_hour" + " INTEGER, "
            + "standard_minutes" + " INTEGER, "
            + "dst_month" + " INTEGER, "
            + "dst_week" + " INTEGER, "
            + "dst_week_day" + " INTEGER, "
            + "dst_hour" + " INTEGER, "
            + "dst_minutes" + " INTEGER"
            + ')';

    /**
     * Key column of the current-location table; writes force it to CURRENT_LOCATION_ID_VALUE.
     */
    static final String CURRENT_LOCATION_ID = "current_location_id";
    static final int CURRENT_LOCATION_ID_VALUE = 1;
    /**
     * Inlined as "current_location_id=1" so it carries no placeholder and caller arguments can be
     * bound after it unchanged.
     */
    static final String CURRENT_LOCATION_ID_SELECTION = CURRENT_LOCATION_ID + "=" + CURRENT_LOCATION_ID_VALUE;
    /**
     * The unique key with REPLACE on conflict, together with the forced key value, keeps the table
     * at one row.
     */
    static final String CREATE_TABLE_YANDEX_CURRENT_LOCATION = "CREATE TABLE IF NOT EXISTS " + Tables.YANDEX_CURRENT_LOCATION + " ("
            + CURRENT_LOCATION_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, " // must be only 1 record
            + "city_id" + " INTEGER, "
            + "lat" + " REAL DEFAULT NULL, "
            + "lon" + " REAL DEFAULT NULL, "
            + "positioning_status" + " INTEGER, "
            + "last_updated_utc" + " INTEGER"
            + ')';

    /**
     * Adds the lat and lon columns to a current-location table created under schema 2; schema 1
     * databases get the full table instead.
     */
    static final String[] UPGRADE_TABLE_YANDEX_CURRENT_LOCATION_TO_VERSION_3 = {
            "ALTER TABLE " + Tables.YANDEX_CURRENT_LOCATION + " ADD COLUMN " + "lat" + " REAL DEFAULT NULL",
            "ALTER TABLE " + Tables.YANDEX_CURRENT_LOCATION + " ADD COLUMN " + "lon" + " REAL DEFAULT NULL",
    };


    /**
     * Used only in upgradeAll's rebuild branch, which drops the names table before the cities and
     * timezones tables it refers to.
     */
    static final String DROP_TABLE_YANDEX_CITIES = "DROP TABLE IF EXISTS " + Tables.YANDEX_CITIES;
    static final String DROP_TABLE_YANDEX_CITY_NAMES = "DROP TABLE IF EXISTS " + Tables.YANDEX_CITY_NAMES;
    static final String DROP_TABLE_YANDEX_TIMEZONES = "DROP TABLE IF EXISTS " + Tables.YANDEX_TIMEZONES;
    static final String DROP_TABLE_YANDEX_CURRENT_LOCATION = "DROP TABLE IF EXISTS " + Tables.YANDEX_CURRENT_LOCATION;

    /**
     * Opens the cities database through AssetSQLiteOpenHelper, named by the
     * yandex_cities_provider_asset_db_filename resource; the overrides add a one-time cleanup
     * before the first open, table creation and version-driven upgrades.
     */
    private static class YandexCitiesDatabaseHelper extends AssetSQLiteOpenHelper {

        /** DB version = data version * multiplier + schema version. */
        private static final int DATA_VERSION_MULTIPLIER = 1000;
        /**
         * Schema versions handled by upgradeAll; the helper opens with DB_SCHEMA_VERSION_4.
         */
        private static final int DB_SCHEMA_VERSION_1 = 1;
        private static final int DB_SCHEMA_VERSION_2 = 2;
        private static final int DB_SCHEMA_VERSION_3 = 3;
        private static final int DB_SCHEMA_VERSION_4 = 4;

        /**
         * Packs both versions: data 17 with schema 4 gives 17004; this holds only while the schema
         * version stays below 1000.
         */
        private static int createDbVersionNumber(int schemaVersion, int dataVersion) {
            return dataVersion * DATA_VERSION_MULTIPLIER + schemaVersion;
        }

        /**
         * Inverse of createDbVersionNumber: 17004 % 1000 = 4.
         */
        private static int getSchemaVersion(int dbVersion) {
            return dbVersion % DATA_VERSION_MULTIPLIER;
        }

        /**
         * Integer division drops the schema part: 17004 / 1000 = 17.
         */
        private static int getDataVersion(int dbVersion) {
            return dbVersion / DATA_VERSION_MULTIPLIER;
        }

        /**
         * Raising R.integer.yandex_cities_db_source_version changes only the data part of the
         * version, which onUpgrade treats as a data copy.
         */
        public YandexCitiesDatabaseHelper(Context context) {
            // the DB version combines the schema version and the asset DB data version
            super(context, context.getString(R.string.yandex_cities_provider_asset_db_filename),
                    null,
                    createDbVersionNumber(
                            DB_SCHEMA_VERSION_4,
                            context.getResources().getInteger(R.integer.yandex_cities_db_source_version)
                    )
            );
        }

        /**
         * Per helper instance, so the old files are checked once per provider instance before the
         * first database open.
         */
        private boolean deleteOldFilesDone = false;

        @Override
        public SQLiteDatabase getWritableDatabase() {
            if (!deleteOldFilesDone) {
                deleteOldFilesDone = true;
                // The flag is set before deleting, so the deletion is not attempted a second time
                // even when it fails.
                for (String filename : OLD_CITIES_DB_FILES) {
                    deleteOldCitiesDbFile(filename);
                }
            }
            return super.getWritableDatabase();
        }


        /**
         * Old database file names looked up in the app's database directory and deleted when
         * found.
         */
        private static final String[] OLD_CITIES_DB_FILES = {
                "yacities.db",
        };

        /**
         * Deletes one old file if it exists; failures are logged and never stop the database from
         * opening.
         */
        private void deleteOldCitiesDbFile(String filename) {
            File oldCitiesDbFile = context.getDatabasePath(filename);
            if (oldCitiesDbFile.exists()) {
                logd("deleteOldCitiesDbFile: found old cities DB file, deleting it: " + oldCitiesDbFile.getPath());
                try {
                    boolean deleted = oldCitiesDbFile.delete();
                    if (!deleted) {
                        logw("deleteOldCitiesDbFile: failed to delete " + oldCitiesDbFile.getPath());
                    } else {
                        logd("deleteOldCitiesDbFile: old cities DB file was successfully deleted: " + oldCitiesDbFile.getPath());
                    }
                } catch (Exception e) {
                    logw("deleteOldCitiesDbFile: error deleting old cities DB file: " + e, e);
                }
            } else {
                logd("deleteOldCitiesDbFile: old cities DB file not found: " + oldCitiesDbFile.getPath());
            }
        }

        /**
         * Creates timezones first, then yandex_cities, whose timezone_id column refers to it, then
         * the names and current-location tables; IF NOT EXISTS lets the statements run over tables
         * that already exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            logd("onCreate: " + CREATE_TABLE_YANDEX_TIMEZONES);
            db.execSQL(CREATE_TABLE_YANDEX_TIMEZONES);
            logd("onCreate: " + CREATE_TABLE_YANDEX_CITIES);
            db.execSQL(CREATE_TABLE_YANDEX_CITIES);
            logd("onCreate: " + CREATE_TABLE_YANDEX_CITY_NAMES);
            db.execSQL(CREATE_TABLE_YANDEX_CITY_NAMES);
            logd("onCreate: " + CREATE_TABLE_YANDEX_CURRENT_LOCATION);
            db.execSQL(CREATE_TABLE_YANDEX_CURRENT_LOCATION);
        }

        /**
         * Splits both versions into schema and data parts; a changed schema goes to upgradeAll,
         * while a changed data version with an unchanged schema and a non-null asset path goes to
         * upgradeData. Example: 17004 to 18004 copies data only; 17003 to 18004 migrates the
         * schema and then copies data. Equal versions, or a data change without a path, do
         * nothing.
         */
        @Override
        protected void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion, String newDatabaseLocalPath) {
            logd("onUpgrade: oldVersion=" + oldDbVersion + " newVersion=" + newDbVersion
                    + " newDbName=" + newDatabaseLocalPath);

            int oldSchemaVersion = getSchemaVersion(oldDbVersion);
            int newSchemaVersion = getSchemaVersion(newDbVersion);
            int oldDataVersion = getDataVersion(oldDbVersion);
            int newDataVersion = getDataVersion(newDbVersion);
            logd("onUpgrade: oldSchemaVersion=" + oldSchemaVersion
                    + " newSchemaVersion=" + newSchemaVersion
                    + " oldDataVersion=" + oldDataVersion
                    + " newDataVersion=" + newDataVersion);

            // The path check matters because upgradeData builds its SQL from the path and cannot
            // run without one.
            if (oldSchemaVersion == newSchemaVersion && oldDataVersion != newDataVersion && newDatabaseLocalPath != null) {
                // data update only
                upgradeData(db, newDatabaseLocalPath);
            } else if (oldSchemaVersion != newSchemaVersion) {
                // schema version changed
                upgradeAll(db, oldSchemaVersion, newSchemaVersion, newDatabaseLocalPath);
            }
        }

        /**
         * Copy tables from the new asset DB to our DB.
         */
        private void upgradeData(SQLiteDatabase db, String newDatabaseLocalPath) {
            // Copies the cities, names and timezones tables from the new asset database over the
            // local ones with INSERT OR REPLACE; rows that exist only locally are kept and the
            // current-location table is left untouched.
            logd("upgradeData >>>");
            StringBuilder sb = new StringBuilder(400);

            // For example "INSERT OR REPLACE INTO yandex_cities (city_id,lat,lon,timezone_id)
            // SELECT city_id,lat,lon,timezone_id FROM <path>.yandex_cities".
            String sql = sb.append(COPY_YANDEX_CITIES_TABLE_append_src_table_name).append(newDatabaseLocalPath).append('.').append(Tables.YANDEX_CITIES).toString();
            logd("upgradeData: " + sql);
            db.execSQL(sql);
            sb.setLength(0);

            sql = sb.append(COPY_YANDEX_CITY_NAMES_TABLE_append_src_table_name).append(newDatabaseLocalPath).append('.').append(Tables.YANDEX_CITY_NAMES).toString();
            logd("upgradeData: " + sql);
            db.execSQL(sql);
            sb.setLength(0);

            sql = sb.append(COPY_YANDEX_TIMEZONES_TABLE_append_src_table_name).append(newDatabaseLocalPath).append('.').append(Tables.YANDEX_TIMEZONES).toString();
            logd("upgradeData: " + sql);
            db.execSQL(sql);

            logd("upgradeData <<<");
        }


        /**
         * Upgrade database.
         * @param db database handle.
         * @param oldSchemaVersion previous DB schema version.
         * @param newSchemaVersion new DB schema version.
         * @param newDatabaseLocalPath name of the new asset DB. May be null.
         */
        private void upgradeAll(SQLiteDatabase db, int oldSchemaVersion, int newSchemaVersion, String newDatabaseLocalPath) {
            // Migrates in place from schemas 1, 2 or 3; any other old schema drops and rebuilds
            // every table. Afterwards data is copied when an asset path is given.
            logd("upgradeAll: oldSchemaVersion=" + oldSchemaVersion + " newSchemaVersion=" + newSchemaVersion
                    + " newDbName=" + newDatabaseLocalPath
            );
                    
            // Schema 2 gets the two ALTER statements that add lat and lon; schema 3 and above
            // already have them and need no statements.
            if (oldSchemaVersion >= DB_SCHEMA_VERSION_2) {
                if (oldSchemaVersion < DB_SCHEMA_VERSION_3) {
                    for (String sql : UPGRADE_TABLE_YANDEX_CURRENT_LOCATION_TO_VERSION_3) {
                        logd("upgradeAll: " + sql);
                        db.execSQL(sql);
                    }
                }
            } else if (oldSchemaVersion == DB_SCHEMA_VERSION_1) {
                // Schema 1 had no current-location table; the CREATE already includes lat and lon.
                logd("upgradeAll: " + CREATE_TABLE_YANDEX_CURRENT_LOCATION);
                db.execSQL(CREATE_TABLE_YANDEX_CURRENT_LOCATION);
            } else {
                // recreate tables from scratch
                logd("upgradeAll: " + DROP_TABLE_YANDEX_CITY_NAMES);
                // Rebuild branch: every table is dropped, so the local current-location row is
                // lost, and then recreated in the order onCreate uses.
                db.execSQL(DROP_TABLE_YANDEX_CITY_NAMES);
                logd("upgradeAll: " + DROP_TABLE_YANDEX_CITIES);
                db.execSQL(DROP_TABLE_YANDEX_CITIES);
                logd("upgradeAll: " + DROP_TABLE_YANDEX_TIMEZONES);
                db.execSQL(DROP_TABLE_YANDEX_TIMEZONES);
                logd("upgradeAll: " + DROP_TABLE_YANDEX_CURRENT_LOCATION);
                db.execSQL(DROP_TABLE_YANDEX_CURRENT_LOCATION);
                logd("upgradeAll: " + CREATE_TABLE_YANDEX_TIMEZONES);
                db.execSQL(CREATE_TABLE_YANDEX_TIMEZONES);
                logd("upgradeAll: " + CREATE_TABLE_YANDEX_CITIES);
                db.execSQL(CREATE_TABLE_YANDEX_CITIES);
                logd("upgradeAll: " + CREATE_TABLE_YANDEX_CITY_NAMES);
                db.execSQL(CREATE_TABLE_YANDEX_CITY_NAMES);
                logd("upgradeAll: " + CREATE_TABLE_YANDEX_CURRENT_LOCATION);
                db.execSQL(CREATE_TABLE_YANDEX_CURRENT_LOCATION);
            }

            // After the rebuild branch the city tables are empty until this copy runs; with a null
            // path they stay empty.
            if (newDatabaseLocalPath != null) {
                upgradeData(db, newDatabaseLocalPath);
            }
        }
    }
}
