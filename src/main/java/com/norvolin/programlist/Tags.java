/*
 * Builds the two tags the shell asks for, contacts_pick and maps. Each is built from an ordered
 * list of patterns that ends with an anti-pattern matching any activity whose package name
 * contains this application's package name.
 */
package com.norvolin.programlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The tags the shell asks the program list for. No tag may pick this application's own
 * activities.
 */
class Tags implements TagSources.TagSource
{
    static final String CONTACTS_PICK = "contacts_pick";
    static final String MAPS = "maps";

    @Override
    public Collection<TagInfo> getTags(TagSources.ITagFactory builder, Context builderContext)
    {
        Collection<TagInfo> tags = new ArrayList<TagInfo>();

        // The ACTION_PICK query on the contacts URI finds every picker; its priority stays 0.
        tags.add(builder.create(CONTACTS_PICK, Arrays.<Pattern>asList(
            builder.getIntentPatternBuilder(new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI), "pick contact").build(),
            ownActivities(builder, builderContext))));

        // A geo viewer ranks above an application found only by its package name.
        tags.add(builder.create(MAPS, Arrays.<Pattern>asList(
            builder.getIntentPatternBuilder(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")),
                "view geo").priority(1).build(),
            builder.getPartialMatchPatternBuilder("maps", null, null).build(),
            ownActivities(builder, builderContext))));

        return tags;
    }

    private static Pattern ownActivities(TagSources.ITagFactory builder, Context builderContext)
    {
        // Because matching is by substring, a package whose name merely includes this one, such as
        // a longer name with a suffix, is excluded too.
        return builder.getPartialMatchPatternBuilder(builderContext.getPackageName(), null, null)
            .antiPattern().build();
    }
}
