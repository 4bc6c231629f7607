/*
 * Pattern backed by a stored intent. findAllActivities asks the PackageManager which activities
 * answer the intent and pairs each with a copy of it addressed to that activity. matches reruns
 * the query limited to the activity's package and compares class names, and findActivity lets the
 * system resolve the intent. Instances come only from PatternBuilder, which carries the name, the
 * anti-pattern flag and the priority (0 unless set).
 */
package com.norvolin.programlist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the activities that resolve an intent. Each match is launched by that intent addressed
 * to the activity.
 */
class IntentPattern extends Pattern
{
    private final Intent intent;

    private IntentPattern(PatternBuilder builder)
    {
        super(builder.name, builder.antiPattern, builder.priority);
        this.intent = builder.intent;
    }

    private List<ResolveInfo> query(PackageManager packageManager, String packageName)
    {
        // Works on a copy, so setPackage never changes the stored intent shared by every query; a
        // null package name queries all packages.
        Intent query = new Intent(intent);
        query.setPackage(packageName);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(query, 0);
        // Null from the PackageManager becomes an empty list, so callers can loop without checks.
        return infos != null ? infos : new ArrayList<ResolveInfo>();
    }

    @Override
    List<MatchedActivity> findAllActivities(Context context, PackageManager packageManager)
    {
        List<MatchedActivity> result = new ArrayList<MatchedActivity>();
        for (ResolveInfo info : query(packageManager, null))
        {
            // Each launch intent is a fresh copy with its component set, so starting it opens
            // exactly this activity.
            Intent launch = new Intent(intent);
            launch.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            result.add(new MatchedActivity(info, launch, this,
                ProgramsUtil.isSystemPreferredActivity(intent, info, context, packageManager)));
        }
        return result;
    }

    @Override
    boolean matches(PackageManager packageManager, ActivityInfo info)
    {
        for (ResolveInfo resolveInfo : query(packageManager, info.packageName))
        {
            // Only the class name is compared, because the query already limited the results to
            // info's package.
            if (TextUtils.equals(info.name, resolveInfo.activityInfo.name))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    ActivityInfo findActivity(PackageManager packageManager)
    {
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        // Null when no activity answers the intent.
        return info != null ? info.activityInfo : null;
    }

    static class PatternBuilder
    {
        private final Intent intent;
        private final String name;
        private boolean antiPattern;
        private int priority;

        PatternBuilder(Intent intent, String name)
        {
            this.intent = intent;
            this.name = name;
        }

        PatternBuilder antiPattern()
        {
            antiPattern = true;
            return this;
        }

        PatternBuilder priority(int priority)
        {
            this.priority = priority;
            return this;
        }

        IntentPattern build()
        {
            return new IntentPattern(this);
        }
    }
}
