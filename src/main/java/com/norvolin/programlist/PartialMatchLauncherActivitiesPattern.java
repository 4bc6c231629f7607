/*
 * Pattern that picks launcher activities by case-insensitive substrings of the package name, class
 * name and label. The constructor lower-cases each fragment once with Locale.ROOT, and contains
 * lower-cases the value the same way, so the result does not depend on the device locale; a null
 * fragment always matches. findAllActivities and findActivity both filter launcher activities
 * through matches. The first returns every hit with a MAIN/LAUNCHER intent, the second only the
 * first hit of a fresh query.
 */
package com.norvolin.programlist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches launcher activities by parts of their names: the package name must contain the package
 * fragment, the class name the activity fragment and the label the purpose word, ignoring case. A
 * null part matches anything. Each match is launched by its MAIN/LAUNCHER intent.
 */
class PartialMatchLauncherActivitiesPattern extends Pattern
{
    private final String packageName;
    private final String activityName;
    private final String purposeWord;

    private PartialMatchLauncherActivitiesPattern(PatternBuilder builder)
    {
        // The name keeps the fragments as given, with null printed as "null", and is read only by
        // toString.
        super(builder.packageName + "/" + builder.activityName + "/" + builder.purposeWord,
            builder.antiPattern, builder.priority);
        this.packageName = lower(builder.packageName);
        this.activityName = lower(builder.activityName);
        this.purposeWord = lower(builder.purposeWord);
    }

    private static String lower(String part)
    {
        return part != null ? part.toLowerCase(Locale.ROOT) : null;
    }

    private static boolean contains(CharSequence value, String part)
    {
        // Example: part "maps" matches "com.Example.Maps.app" because both sides are lower-cased;
        // a null value fails unless the part is null too.
        return part == null || (value != null && value.toString().toLowerCase(Locale.ROOT).contains(part));
    }

    private static Intent getLaunchIntent(ActivityInfo info)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        return intent;
    }

    @Override
    List<MatchedActivity> findAllActivities(Context context, PackageManager packageManager)
    {
        List<MatchedActivity> result = new ArrayList<MatchedActivity>();
        for (ResolveInfo info : ProgramsUtil.findLauncherActivities(context, packageManager, null))
        {
            if (matches(packageManager, info.activityInfo))
            {
                // isPreferred is always false for this pattern, so in the ranking its matches lose
                // to any preferred match once default status ties.
                result.add(new MatchedActivity(info, getLaunchIntent(info.activityInfo), this, false));
            }
        }
        return result;
    }

    @Override
    boolean matches(PackageManager packageManager, ActivityInfo info)
    {
        // The label is loaded only when a purpose word is set, and && stops at the first failed
        // check, so a package or class mismatch skips the loadLabel call.
        return contains(info.packageName, packageName) && contains(info.name, activityName)
            && (purposeWord == null || contains(info.loadLabel(packageManager), purposeWord));
    }

    @Override
    ActivityInfo findActivity(PackageManager packageManager)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Unlike findAllActivities, this queries the PackageManager directly, and the first
        // matching entry in its order wins.
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        if (infos != null)
        {
            for (ResolveInfo info : infos)
            {
                if (matches(packageManager, info.activityInfo))
                {
                    return info.activityInfo;
                }
            }
        }
        return null;
    }

    static class PatternBuilder
    {
        private final String packageName;
        private final String activityName;
        private final String purposeWord;
        private boolean antiPattern;
        private int priority;

        PatternBuilder(String packageName, String activityName, String purposeWord)
        {
            this.packageName = packageName;
            this.activityName = activityName;
            this.purposeWord = purposeWord;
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

        PartialMatchLauncherActivitiesPattern build()
        {
            return new PartialMatchLauncherActivitiesPattern(this);
        }
    }
}
