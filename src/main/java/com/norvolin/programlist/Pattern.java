/*
 * Common base of a tag's rules. Each pattern has a name that only toString reads, an anti-pattern
 * flag and a priority, and subclasses say how to list, test and resolve activities.
 * MatchedActivity's ranking reads priority directly, so once default and preferred status tie, a
 * higher number places this pattern's matches above those of lower ones.
 */
package com.norvolin.programlist;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * A rule of a tag: it finds the activities that suit the tag or, as an anti-pattern, tells which
 * activities must never be chosen for it.
 */
abstract class Pattern
{
    private final String name;
    private final boolean antiPattern;
    /** Ranks the activities this pattern finds against those of the tag's other patterns. */
    final int priority;

    Pattern(String name, boolean antiPattern, int priority)
    {
        this.name = name;
        this.antiPattern = antiPattern;
        this.priority = priority;
    }

    boolean isAntiPattern()
    {
        return antiPattern;
    }

    /**
     * @return every installed activity this pattern finds, each with its launch intent
     */
    abstract List<MatchedActivity> findAllActivities(Context context, PackageManager packageManager);

    /**
     * @return <code>true</code> if <code>info</code> is an activity this pattern stands for
     */
    abstract boolean matches(PackageManager packageManager, ActivityInfo info);

    /**
     * @return the activity this pattern would launch, or <code>null</code>
     */
    abstract ActivityInfo findActivity(PackageManager packageManager);

    @Override
    public String toString()
    {
        // Example: an anti-pattern IntentPattern named "pick contact" with priority 0 prints
        // IntentPattern[pick contact, anti, priority=0].
        return getClass().getSimpleName() + "[" + name + (antiPattern ? ", anti" : "") + ", priority="
            + priority + "]";
    }
}
