/*
 * Holds one row of the widgets table and turns it into ContentValues for WidgetsProvider. The row
 * id decides the target: 0 means not stored yet, so getUri gives the table URI and toContentValues
 * leaves _ID to the bound next id or, without one, to the database.
 */
package com.torbedor.shell.data;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.torbedor.shell.data.WidgetsContract.BaseWidgetInfoContract;

/**
 * A stored app widget: its row id, the host's app widget id, the profile it belongs to and its
 * minimal size. Rows are built back from a cursor by DataBuilder, through the setters.
 */
public class BaseWidgetInfo {

	private static final int NO_ID = 0;
	/** The row id that the next inserted info takes, or -1 to let the provider choose. */
	private static int nextBaseWidgetInfoId = -1;

	private int id = NO_ID;
	private int appWidgetId;
	private int profileId;
	private int minWidth;
	private int minHeight;

	public BaseWidgetInfo() {
	}

	public static BaseWidgetInfo createInstance(int appWidgetId, int profileId, AppWidgetProviderInfo info) {
		BaseWidgetInfo result = new BaseWidgetInfo();
		result.appWidgetId = appWidgetId;
		result.profileId = profileId;
		if (info != null) {
			// Sizes are clamped to at least 1 when provider info is given, so a minWidth of 0
			// becomes 1; with null info both stay 0.
			result.minWidth = Math.max(info.minWidth, 1);
			result.minHeight = Math.max(info.minHeight, 1);
		}
		return result;
	}

	/** Forces the row id of the infos inserted from now on; -1 unbinds it. */
	public static synchronized void bindNextBaseWidgetInfoId(int id) {
		nextBaseWidgetInfoId = id;
	}

	/** The table's URI while the row id is unset (for an insert), else the row's URI. */
	public Uri getUri(Context context) {
		Uri table = BaseWidgetInfoContract.getContentUri(context);
		return id == NO_ID ? table : ContentUris.withAppendedId(table, id);
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Shares the class monitor with bindNextBaseWidgetInfoId, so the bound id is read under
		// the same lock that sets it.
		synchronized (BaseWidgetInfo.class) {
			if (id != NO_ID) {
				values.put(BaseWidgetInfoContract._ID, id);
			} else if (nextBaseWidgetInfoId != -1) {
				values.put(BaseWidgetInfoContract._ID, nextBaseWidgetInfoId);
			}
		}
		values.put(BaseWidgetInfoContract.APP_WIDGET_ID, appWidgetId);
		values.put(BaseWidgetInfoContract.PROFILE_ID, profileId);
		values.put(BaseWidgetInfoContract.MIN_WIDTH, minWidth);
		values.put(BaseWidgetInfoContract.MIN_HEIGHT, minHeight);
		return values;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAppWidgetId() {
		return appWidgetId;
	}

	public void setAppWidgetId(int appWidgetId) {
		this.appWidgetId = appWidgetId;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseWidgetInfo)) {
			return false;
		}
		BaseWidgetInfo other = (BaseWidgetInfo) o;
		// Sizes are left out, so two infos for the same row and widget are equal even if their
		// sizes differ; hashCode uses the same three fields.
		return id == other.id && appWidgetId == other.appWidgetId && profileId == other.profileId;
	}

	@Override
	public int hashCode() {
		// For example, id 2, appWidgetId 5 and profileId 0 give (2*31+5)*31+0 = 2077.
		return (id * 31 + appWidgetId) * 31 + profileId;
	}

	@Override
	public String toString() {
		return "BaseWidgetInfo [id=" + id + ", appWidgetId=" + appWidgetId + ", profileId=" + profileId + "]";
	}
}
