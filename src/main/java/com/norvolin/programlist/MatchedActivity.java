/*
 * Pairs an activity found by a Pattern with the intent that launches it, whether the system
 * prefers it, and a default flag that TagInfo may set later. COMPARATOR ranks such pairs so that
 * the greatest one is the best candidate for a tag.
 */
package com.norvolin.programlist;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * An activity a pattern found for a tag, with the intent that launches it for that tag.
 */
class MatchedActivity
{
    /**
     * Ranks candidates, higher wins: the tag's default first, then the activity the user set as
     * preferred for the pattern's intent, then the pattern's priority, then a system application.
     */
    static final Comparator<MatchedActivity> COMPARATOR = new Comparator<MatchedActivity>()
    {
        @Override
        public int compare(MatchedActivity lhs, MatchedActivity rhs)
        {
            // Each step decides only when the two differ; ties pass to the next criterion.
            // Example: two non-default, non-preferred matches with priorities 1 and 0 rank by
            // priority alone, so the priority 1 match wins before system status is looked at.
            if (lhs.isTagDefault != rhs.isTagDefault)
            {
                return lhs.isTagDefault ? 1 : -1;
            }
            if (lhs.isPreferred != rhs.isPreferred)
            {
                return lhs.isPreferred ? 1 : -1;
            }
            if (lhs.pattern.priority != rhs.pattern.priority)
            {
                return lhs.pattern.priority > rhs.pattern.priority ? 1 : -1;
            }
            boolean lhsSystem = ProgramsUtil.isSystem(lhs.resolveInfo.activityInfo);
            if (lhsSystem != ProgramsUtil.isSystem(rhs.resolveInfo.activityInfo))
            {
                return lhsSystem ? 1 : -1;
            }
            // Equal on all four criteria, for example two non-system matches of the same pattern.
            return 0;
        }
    };

    final ResolveInfo resolveInfo;
    final Intent intent;
    final Pattern pattern;
    /** The system's preferred activity for the pattern's intent. */
    final boolean isPreferred;
    /** Set by TagInfo on the best launcher entry among the tag's activities. */
    boolean isTagDefault;

    MatchedActivity(ResolveInfo resolveInfo, Intent intent, Pattern pattern, boolean isPreferred)
    {
        this.resolveInfo = resolveInfo;
        this.intent = intent;
        this.pattern = pattern;
        this.isPreferred = isPreferred;
    }

    String getUniqueId()
    {
        return ProgramsUtil.getUniqueId(resolveInfo.activityInfo);
    }

    @Override
    public String toString()
    {
        return "MatchedActivity[" + getUniqueId() + ", " + pattern + ", preferred=" + isPreferred
            + ", default=" + isTagDefault + "]";
    }
}
