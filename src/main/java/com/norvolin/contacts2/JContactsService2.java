/*
 * Declares the contacts service's lifecycle calls, and the calls that start and stop listening to
 * the contacts of one config number or to groups, with results going through the given callbacks
 * helper.
 */
package com.norvolin.contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

/**
 * The contacts service's own calls: start and stop it, and listen to contacts (by config number)
 * and groups.
 */
public interface JContactsService2 {
	public void startService(Context context, ContentResolver contentResolver, Resources res, JContactsCallbacksHelper2 callbacksHelper);
	public void stopService();

	public void startListenContacts(long config);
	public void stopListenContacts(long config);

	public void startListenGroups();
	public void stopListenGroups();
}
