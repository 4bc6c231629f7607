/*
 * Builds the collection of tags by delegating to Tags, and declares the interfaces through which
 * tag sources get pattern builders and create TagInfo objects.
 */
package com.norvolin.programlist;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

class TagSources
{
    private TagSources()
    {
    }

    /**
     * Each call makes a new Tags instance; the factory decides how each pattern and TagInfo is
     * built.
     */
    static Collection<TagInfo> getTags(ITagFactory factory, Context builderContext)
    {
        Tags tags = new Tags();
        return tags.getTags(factory, builderContext);
    }

    interface ITagFactory
    {
        public IntentPattern.PatternBuilder getIntentPatternBuilder(Intent intent, String name);
        public PartialMatchLauncherActivitiesPattern.PatternBuilder getPartialMatchPatternBuilder(String packageName,
                String activityName, String purposeWord);

        public TagInfo create(String name, Collection<Pattern> patterns);
    }

    interface TagSource
    {
        Collection<TagInfo> getTags(ITagFactory builder, Context builderContext);
    }
}
