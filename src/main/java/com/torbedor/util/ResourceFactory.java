/*
 * Reads string-array resources into a fixed-size list or a HashSet.
 */
package com.torbedor.util;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResourceFactory {

	private ResourceFactory() {
	}

	/** @return the string array's items, or null for resource id 0 */
	public static List<String> createListFromStringArray( Context ctx, int arrayResId ) {
		if ( arrayResId == 0 ) {
			return null;
		}
		// Arrays.asList keeps the array's order but is fixed-size, so add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList( ctx.getResources().getStringArray( arrayResId ) );
	}

	public static Set<String> createSetFromStringArray( Context ctx, int arrayResId ) {
		// Duplicates collapse; id 0 is not special here, and getStringArray throws for it.
		return new HashSet<String>( Arrays.asList( ctx.getResources().getStringArray( arrayResId ) ) );
	}
}
