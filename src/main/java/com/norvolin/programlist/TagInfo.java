/*
 * Holds one named tag's patterns and the activities they resolve to, and chooses the best one to
 * launch. Positive patterns each contribute matched activities, which are de-duplicated by unique
 * id and ranked by MatchedActivity.COMPARATOR; anti-patterns then drop entries, and the top-ranked
 * launcher entry point among those left is flagged as the tag default. resolveActivities, run
 * directly or through find, must come before getResolvedActivities or findIntent, which only read
 * the stored map. onPackageRemoved prunes that map when a package goes away.
 */
package com.norvolin.programlist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.torbedor.util.Conditions;
import com.torbedor.util.ShellProfiler;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class is responsible for finding the best activity to launch in response to a particular tag
 */
class TagInfo
{
    private final String name;
    private final Collection<Pattern> patterns;
    private final Collection<Pattern> antiPatterns;

    /**
     * Current results keyed by MatchedActivity unique id; each resolveActivities run replaces the
     * whole map.
     */
    protected Map<String, MatchedActivity> activities = new HashMap<String, MatchedActivity>();

    private Logger logger = Loggers.getLogger("ProgramList");

    /**
     * Constructs a TagInfo by using patterns as parameters
     *
     * @param name
     *            the tag name (cannot be null or empty)
     * @param pattern
     *            collection of patterns that this tag will try to match activities against
     */
    TagInfo(String name, Collection<Pattern> pattern)
    {
        ShellProfiler.ProfilerBeginDuration("TI.Ctor");
        try
        {
            this.name = name;

            Conditions.checkArgument(!TextUtils.isEmpty(name));

            Collection<Pattern> patterns = new LinkedList<Pattern>();
            Collection<Pattern> antiPatterns = new LinkedList<Pattern>();

            // Patterns are split by isAntiPattern, and at least one positive pattern is required,
            // because anti-patterns can only remove results and never add them.
            for (Pattern p : pattern)
            {
                if (p.isAntiPattern())
                {
                    antiPatterns.add(p);
                }
                else
                {
                    patterns.add(p);
                }
            }

            Conditions.checkArgument(!patterns.isEmpty(), "You must specify at least one pattern");

            // Stored as unmodifiable views over lists built only here, so the pattern sets stay
            // fixed after construction.
            this.patterns = Collections.unmodifiableCollection(patterns);
            this.antiPatterns = Collections.unmodifiableCollection(antiPatterns);
        }
        finally
        {
            ShellProfiler.ProfilerEndDuration("TI.Ctor");
        }
    }

    void onPackageRemoved(String packageName, PackageManager packageManager)
    {
        ShellProfiler.ProfilerBeginDuration("TI.remove");

        try
        {
            // Entries are removed through the iterator, so the values view can be changed while it
            // is being iterated.
            for (Iterator<MatchedActivity> iterator = activities.values().iterator(); iterator.hasNext();)
            {
                MatchedActivity activity = iterator.next();
                ActivityInfo info = activity.resolveInfo.activityInfo;

                if (packageName.equals(info.packageName))
                {
                    // Remove activity
                    iterator.remove();

                    activities.remove(activity.getUniqueId());
                }
            }
        }
        finally
        {
            ShellProfiler.ProfilerEndDuration("TI.remove");
        }
    }

    /**
     * True when the activity appears among its own package's MAIN/LAUNCHER activities; each call
     * runs one PackageManager query.
     */
    private static boolean isMain(ActivityInfo info, PackageManager packageManager)
    {
        boolean result = false;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(info.packageName);
        List<ResolveInfo> mainActivities = packageManager.queryIntentActivities(intent, 0);

        if (mainActivities != null)
        {
            for (ResolveInfo main : mainActivities)
            {
                if (TextUtils.equals(info.name, main.activityInfo.name))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Finds and saves all activities matching this tag
     *
     * @param context
     *            context (cannot be null)
     * @param packageManager
     *            package manager instance (cannot be null)
     */
    void resolveActivities(Context context, PackageManager packageManager)
    {
        ShellProfiler.ProfilerBeginDuration("TI.resolveActivities");
        try
        {
            // Results are built in a local map and assigned to the field only at the end, so
            // readers see the previous complete set until resolution finishes.
            Map<String, MatchedActivity> activities = new HashMap<String, MatchedActivity>();
            logd("resolveActivities >>>");
            for (Pattern pattern : patterns)
            {
                List<MatchedActivity> activityMatchResult = pattern.findAllActivities(
                    context, packageManager);
                for (MatchedActivity patternMatchedActivity : activityMatchResult)
                {
                    // A compare result of 0 also skips replacement, so ties keep the entry found
                    // first; e.g. an activity found by two patterns with equal rank keeps the
                    // first pattern's MatchedActivity.
                    String uniqueId = patternMatchedActivity.getUniqueId();
                    // If we already have pattern result,compare them using
                    // MatchedActivity.COMPARATOR.
                    // if there is one with higher priority, please try next one.(savedActivity
                    // should not be replaced)
                    if (activities.containsKey(uniqueId)
                        && MatchedActivity.COMPARATOR.compare(patternMatchedActivity,
                            activities.get(uniqueId)) <= 0)
                    {
                        continue;
                    }

                    // this activity is better than saved one(or it is new)
                    // let's save it.
                    patternMatchedActivity.isTagDefault = false;
                    // Every kept entry starts as non-default; only the winner left after filtering
                    // is flagged further down.
                    activities.put(uniqueId, patternMatchedActivity);
                }
            }

            // Anti-patterns run after all positive matches are merged, so they remove an activity
            // whichever pattern found it.
            for (Iterator<Map.Entry<String, MatchedActivity>> itr = activities.entrySet().iterator(); itr
                .hasNext();)
            {
                MatchedActivity activity = itr.next().getValue();

                for (Pattern antiPattern : antiPatterns)
                {
                    if (antiPattern.matches(packageManager, activity.resolveInfo.activityInfo))
                    {
                        logd("resolveActivities : anti-pattern match: " + activity);
                        itr.remove();
                        break;
                    }
                }
            }

            if (activities.size() > 0)
            {
                // Filtering works on a copy, so activities that are not launcher entries stay in
                // the map but cannot become the default. If none qualify, no entry is flagged.
                ArrayList<MatchedActivity> activityInfos = new ArrayList<MatchedActivity>();
                activityInfos.addAll(activities.values());
                for (ListIterator<MatchedActivity> iterator = activityInfos.listIterator(); iterator
                    .hasNext();)
                {
                    MatchedActivity activityInfo = iterator.next();
                    if (!isMain(activityInfo.resolveInfo.activityInfo, packageManager))
                    {
                        iterator.remove();
                    }
                }

                if (!activityInfos.isEmpty())
                {
                    MatchedActivity bestActivity = Collections.max(activityInfos,
                        MatchedActivity.COMPARATOR);
                    bestActivity.isTagDefault = true;
                }
            }
            logd("resolveActivities <<< count=" + activities.size());
            this.activities = activities;
        }
        finally
        {
            ShellProfiler.ProfilerEndDuration("TI.resolveActivities");
        }
    }

    /**
     * @return all resolved activities for current TagInfo. You must call {@link #find(Context)}
     *         or {@link #resolveActivities(Context, PackageManager)} to resolve
     *         all suitable activities first.
     */
    Collection<MatchedActivity> getResolvedActivities()
    {
        // Returns the values view of the map that is current at call time; a later
        // resolveActivities swaps in a new map, which an earlier view does not see.
        return activities.values();
    }

    /**
     * @param context
     *            context (cannot be null)
     * @return info of the best matching activity
     */
    ActivityInfo find(Context context)
    {
        logd("find >>>");

        // Re-resolves on every call, then takes the top-ranked entry over all activities, launcher
        // or not, so the result can differ from the entry flagged isTagDefault.
        resolveActivities(context, context.getPackageManager());

        MatchedActivity matchedActivity = null;
        if (activities.size() > 0)
        {
            // Find best activity to be used
            matchedActivity = Collections.max(activities.values(),
                MatchedActivity.COMPARATOR);
        }

        logd("find <<< " + (matchedActivity == null ? "null" : matchedActivity.resolveInfo.activityInfo));
        return matchedActivity == null ? null : matchedActivity.resolveInfo.activityInfo;
    }

    /**
     * @param packageManager
     *            package manager instance (cannot be null)
     * @return launch intent of the best matching activity
     */
    Intent findIntent(PackageManager packageManager)
    {
        // Reads the stored map without resolving, so no intent is found unless resolveActivities
        // or find ran first.
        logd("findIntent >>> size=" + activities.size());

        Intent intent = null;
        if (activities.size() > 0)
        {
            // Find best activity to be used
            MatchedActivity matchedActivity = Collections.max(activities.values(),
                MatchedActivity.COMPARATOR);
            logd("findIntent: best matched activity: " + matchedActivity);

            // An intent supplied with the match is used first. Otherwise the pattern is asked for
            // an activity whose name is parsed as an intent URI, and a parse failure is logged and
            // yields null.
            if (matchedActivity.intent != null)
            {
                intent = matchedActivity.intent;
            }
            else
            {
                ActivityInfo info = matchedActivity.pattern.findActivity(packageManager);
                logd("findIntent: matched info: " + info);
                if (info != null)
                {
                    try
                    {
                        intent = Intent.parseUri(info.name, 0);
                    }
                    catch (URISyntaxException e)
                    {
                        loge("findIntent <<< error parsing intent Uri: " + e, e);
                    }
                }
            }
        }

        if (intent == null)
        {
            logd("findIntent <<< no activities found.");
        }
        return intent;
    }

    String getName()
    {
        return name;
    }

    private void logd(String msg)
    {
        // Prefixes each message with the tag name, e.g. "TagInfo[music].find >>>".
        logger.d("TagInfo[" + name + "]." + msg);
    }

    private void loge(String msg, Throwable t)
    {
        logger.e("TagInfo[" + name + "]." + msg, t);
    }
}
