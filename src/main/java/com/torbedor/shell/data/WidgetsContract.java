/*
 * Names the widgets provider's table and columns, and derives its authority and content URI from
 * the package name, so each package gets its own authority.
 */
package com.torbedor.shell.data;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The widgets provider's authority ({@code <package>.widgets}), tables and columns.
 */
public class WidgetsContract {

	public static final String AUTHORITY_SUFFIX = ".widgets";

	public static String getAuthority(Context context) {
		return context.getPackageName() + AUTHORITY_SUFFIX;
	}

	/**
	 * _ID comes from BaseColumns.
	 */
	public static class BaseWidgetInfoContract implements BaseColumns {

		public static final String TABLE = "base_widget_info";
		public static final String APP_WIDGET_ID = "app_widget_id";
		public static final String PROFILE_ID = "profile_id";
		public static final String MIN_WIDTH = "min_width";
		public static final String MIN_HEIGHT = "min_height";

		public static Uri getContentUri(Context context) {
			return Uri.parse("content://" + getAuthority(context) + "/" + TABLE);
		}
	}
}
