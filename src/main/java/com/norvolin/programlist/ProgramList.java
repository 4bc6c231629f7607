/*
 * Keeps two views of the installed programs in step with package broadcasts. The constructor
 * builds the tags from TagSources, sends every launcher activity to ProgramListAdapterAndroid in
 * one transaction and then registers a receiver. Each later add, change or removal runs
 * onPackageChanged, which updates the tags and re-syncs only that package's launcher items.
 * getIntent resolves a tag's activities lazily, once until the next add or change. It and
 * onPackageChanged are both synchronized on this object, so the two never touch tag state at the
 * same time.
 */
package com.norvolin.programlist;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.torbedor.shell.adapters.ProgramListAdapterAndroid;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The installed programs as the shell sees them: the launcher activities, which it hands to the
 * engine, and the best activity for each tag. Both follow packages being added, changed and
 * removed until {@link #stop()}.
 */
public class ProgramList implements TagSources.ITagFactory
{
    private static Logger logger = Loggers.getLogger("ProgramList");

    private final Context context;
    private final PackageManager packageManager;
    private final Map<String, TagInfo> tags = new HashMap<String, TagInfo>();
    /** Tags whose activities are resolved; a package added or changed clears it. */
    private final Set<String> resolvedTags = new HashSet<String>();
    /** The launcher activities put to the engine, by unique id. */
    private final Map<String, ResolveInfo> launcherActivities = new LinkedHashMap<String, ResolveInfo>();

    /**
     * Runs on the main thread for each package broadcast; it skips only the removal half of an
     * update and otherwise passes on the package name and whether the package was removed.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
            // An update removes the package and adds it again: the add brings its new activities.
            if (!(removed && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)))
            {
                onPackageChanged(intent.getData().getSchemeSpecificPart(), removed);
            }
        }
    };

    /**
     * @return the application's program list, kept by the application class's public
     *         getProgramList(Context)
     */
    public static ProgramList getInstance(Context ctx)
    {
        // getProgramList is found by reflection on the application's own class, so any Application
        // subclass can hold the single instance; a missing method, a failed call or a wrong return
        // type becomes IllegalArgumentException.
        Context appCtx = ctx.getApplicationContext();
        if (appCtx instanceof Application)
        {
            try
            {
                Method method = appCtx.getClass().getMethod("getProgramList", Context.class);
                return (ProgramList) method.invoke(appCtx, ctx);
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalArgumentException("Application class must define getProgramList(Context) method", e);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Failed to invoke getProgramList(Context) method", e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Application context is not an Application instance: " + appCtx);
        }
    }

    public ProgramList(Context context)
    {
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();

        for (TagInfo tag : TagSources.getTags(this, this.context))
        {
            tags.put(tag.getName(), tag);
        }

        // The begin and end calls bracket every launcherPut, and finally ends the transaction even
        // when a query or put throws.
        ProgramListAdapterAndroid.launcherBeginTransaction();
        try
        {
            // byUniqueId first folds duplicate entries into one per activity, so the engine gets
            // each item once.
            for (ResolveInfo info : byUniqueId(ProgramsUtil.findLauncherActivities(this.context, packageManager, null)).values())
            {
                put(info);
            }
        }
        finally
        {
            ProgramListAdapterAndroid.launcherEndTransaction();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Registered last, so no broadcast can run onPackageChanged before the tags and
        // launcherActivities are filled.
        this.context.registerReceiver(packageReceiver, filter);
    }

    /**
     * @return the launch intent of the best activity for the tag, or <code>null</code> when the
     *         tag is unknown or no installed activity suits it
     */
    public synchronized Intent getIntent(String tagName)
    {
        TagInfo tag = tags.get(tagName);
        if (tag == null)
        {
            logger.w("getIntent: unknown tag " + tagName);
            return null;
        }
        // Set.add returns true only for a tag not yet resolved, so resolveActivities runs once per
        // tag until onPackageChanged clears the set.
        if (resolvedTags.add(tagName))
        {
            tag.resolveActivities(context, packageManager);
        }
        return tag.findIntent(packageManager);
    }

    public void stop()
    {
        // Pairs with the constructor's registration; a second call makes unregisterReceiver throw.
        context.unregisterReceiver(packageReceiver);
    }

    @Override
    public IntentPattern.PatternBuilder getIntentPatternBuilder(Intent intent, String name)
    {
        return new IntentPattern.PatternBuilder(intent, name);
    }

    @Override
    public PartialMatchLauncherActivitiesPattern.PatternBuilder getPartialMatchPatternBuilder(String packageName,
        String activityName, String purposeWord)
    {
        return new PartialMatchLauncherActivitiesPattern.PatternBuilder(packageName, activityName, purposeWord);
    }

    @Override
    public TagInfo create(String name, Collection<Pattern> patterns)
    {
        return new TagInfo(name, patterns);
    }

    /**
     * Brings the tags and the engine's launcher items in line with the package's activities now.
     */
    private synchronized void onPackageChanged(String packageName, boolean removed)
    {
        logger.d("onPackageChanged: " + packageName + " removed=" + removed);
        // On removal each tag drops the package itself and resolved tags stay resolved; on add or
        // change every tag is resolved again on its next getIntent.
        if (removed)
        {
            for (TagInfo tag : tags.values())
            {
                tag.onPackageRemoved(packageName, packageManager);
            }
        }
        else
        {
            resolvedTags.clear();
        }

        // A removed package has no activities left to query.
        Map<String, ResolveInfo> found = removed ? new HashMap<String, ResolveInfo>()
            : byUniqueId(ProgramsUtil.findLauncherActivities(context, packageManager, packageName));
        ProgramListAdapterAndroid.launcherBeginTransaction();
        try
        {
            // Iterator.remove is used because entries are removed while looping over the map. An
            // entry of this package is dropped and deleted from the engine only when the fresh
            // query no longer finds it; after a removal, found is empty, so all of the package's
            // entries go.
            for (Iterator<Map.Entry<String, ResolveInfo>> itr = launcherActivities.entrySet().iterator(); itr.hasNext();)
            {
                Map.Entry<String, ResolveInfo> entry = itr.next();
                ActivityInfo info = entry.getValue().activityInfo;
                if (packageName.equals(info.packageName) && !found.containsKey(entry.getKey()))
                {
                    itr.remove();
                    // The URI is rebuilt by getLaunchIntent exactly as put built it, so it equals
                    // the action the engine was given.
                    ProgramListAdapterAndroid.launcherDelete(getLaunchIntent(info).toUri(0));
                }
            }
            for (ResolveInfo info : found.values())
            {
                // Activities still present are put again, so a changed label reaches the engine.
                put(info);
            }
        }
        finally
        {
            ProgramListAdapterAndroid.launcherEndTransaction();
        }
    }

    /** An activity listed under both launcher categories is one item. */
    private static Map<String, ResolveInfo> byUniqueId(List<ResolveInfo> infos)
    {
        Map<String, ResolveInfo> result = new LinkedHashMap<String, ResolveInfo>();
        for (ResolveInfo info : infos)
        {
            result.put(ProgramsUtil.getUniqueId(info.activityInfo), info);
        }
        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is part of the stored URI, so the intent can be started from a
     * context that is not an activity.
     */
    private static Intent getLaunchIntent(ActivityInfo info)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Hands the item to the engine, keyed by its unique id; its action is its launch intent's URI.
     */
    private void put(ResolveInfo info)
    {
        ActivityInfo activityInfo = info.activityInfo;
        String itemKey = ProgramsUtil.getUniqueId(activityInfo);
        Intent intent = getLaunchIntent(activityInfo);
        launcherActivities.put(itemKey, info);
        // Categories are joined with commas; the launch intent only ever has the LAUNCHER
        // category, so that single name is sent.
        ProgramListAdapterAndroid.launcherPut(itemKey, intent.toUri(0), activityInfo.packageName, activityInfo.name,
            TextUtils.join(",", intent.getCategories()), String.valueOf(info.loadLabel(packageManager)), true, 0);
    }
}
