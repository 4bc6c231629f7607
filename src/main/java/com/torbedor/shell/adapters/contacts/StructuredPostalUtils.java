/*
 * Builds the intent that shows a contact's postal address on a map, leaving the lookup to
 * whichever app handles geo URIs.
 */
package com.torbedor.shell.adapters.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for a contact's postal address.
 */
public final class StructuredPostalUtils {

    private StructuredPostalUtils() {
    }

    /**
     * A map view of the address as a free-text geo query, for any maps application to answer.
     */
    public static Intent getViewPostalAddressIntent(String postalAddress, Context context) {
        // Encoding turns spaces and punctuation into escapes, so the address stays one query
        // value.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(postalAddress)));
    }
}
