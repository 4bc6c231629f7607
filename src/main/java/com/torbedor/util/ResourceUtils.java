package com.torbedor.util;

import android.content.ContentResolver;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	public static String getResourceUri( String packageName, int resId ) {
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resId;
	}
}
