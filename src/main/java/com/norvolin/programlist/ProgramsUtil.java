/*
 * Static helpers around the Android package manager: building an id string for an activity,
 * detecting system apps, starting activities without passing on exceptions, checking whether a
 * resolved activity is the user's preferred handler for an intent, listing launchable activities,
 * and enabling or disabling this app's own activities from manifest meta-data. The
 * preferred-activity check rebuilds an IntentFilter from the intent and the ResolveInfo's match,
 * then asks PackageManager for preferred activities under that filter. Launcher listing merges the
 * standard launcher query with a second query on a category derived from this app's package name,
 * which is cached on first use.
 */
package com.norvolin.programlist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.torbedor.util.ShellProfiler;
import com.torbedor.util.log.DebugLog;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * @brief Various static utility functions.
 */
public class ProgramsUtil
{
    private static Logger logger = Loggers.getLogger(ProgramsUtil.class.getName());

    /**
     * @return A String an application can later use to resolve a given activity.
     */
    public static String getUniqueId(ActivityInfo info)
    {
        // Package and class name are joined with two dots, e.g. package "a.b" and class "a.b.Main"
        // give "a.b..Main".
        return new StringBuilder(info.packageName).append("..").append(info.name).toString();
    }

    /**
     * @return <code>true</code> if <code>info</code> represents a system
     *         application.
     */
    public static boolean isSystem(ActivityInfo info)
    {
        // A null info is reported as non-system; a non-null info must carry its applicationInfo.
        if (info != null)
        {
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        }

        return false;
    }

    public static void startActivitySafely(Context context, Intent intent)
    {
        try
        {
            // Any exception from the launch, such as no activity matching the intent, is printed
            // and swallowed, so callers get no signal that nothing started.
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return <code>true</code> if the activity of <code>ri</code> is set as the
     *         preferred activity for <code>intent</code>
     */
    public static boolean isSystemPreferredActivity(Intent intent, ResolveInfo ri,
        Context context, PackageManager packageManager)
    {
        boolean isSystemPreferredActivity = false;
        // An intent that names an explicit component class skips resolution, so it never goes
        // through a preferred choice and the result is false.
        if (intent.getComponent() != null && intent.getComponent().getClassName() != null)
        {
            return isSystemPreferredActivity;
        }

        ActivityInfo ai = ri.activityInfo;
        IntentFilter filter = buildIntentFilterForMatch(intent, ri, context);
        // No filter can be built for a malformed MIME type, so no preferred activity matches.
        if (filter == null)
        {
            return isSystemPreferredActivity;
        }

        // getPreferredActivities fills the activities list with preferred components whose filters
        // match, limited to ai.packageName; the result is true only when one of them has the
        // resolved activity's class name.
        List<IntentFilter> filters = new LinkedList<IntentFilter>();
        filters.add(filter);
        List<ComponentName> activities = new LinkedList<ComponentName>();
        packageManager.getPreferredActivities(filters, activities, ai.packageName);
        for (ComponentName activity : activities)
        {
            if (TextUtils.equals(activity.getClassName(), ai.name))
            {
                return true;
            }
        }

        return isSystemPreferredActivity;
    }

    /**
     * Rebuilds the filter that a preferred choice for this intent would be stored under: the
     * intent's action and categories plus CATEGORY_DEFAULT, then data type, scheme, authority and
     * path chosen from how ri matched. Returns null when the resolved MIME type cannot be added.
     */
    private static IntentFilter buildIntentFilterForMatch(Intent intent, ResolveInfo ri,
        Context context)
    {
        IntentFilter filter = new IntentFilter();
        if (intent.getAction() != null)
        {
            filter.addAction(intent.getAction());
        }
        Set<String> categories = intent.getCategories();
        if (categories != null)
        {
            for (String cat : categories)
            {
                filter.addCategory(cat);
            }
        }
        // Implicit activity starts resolve with CATEGORY_DEFAULT, so the rebuilt filter includes
        // it even when the intent does not list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // The category bits of ri.match tell whether the activity was matched by MIME type; only
        // in that case is the type added to the filter.
        int cat = ri.match & IntentFilter.MATCH_CATEGORY_MASK;
        Uri data = intent.getData();
        if (cat == IntentFilter.MATCH_CATEGORY_TYPE)
        {
            String mimeType = intent.resolveType(context);
            if (mimeType != null)
            {
                try
                {
                    filter.addDataType(mimeType);
                }
                catch (IntentFilter.MalformedMimeTypeException e)
                {
                    DebugLog.w("ProgramsUtil", "ResolverActivity", e);
                    filter = null;
                }
            }
        }
        // Scheme data is added when the intent has a scheme, unless the match was by type and the
        // scheme is file or content. For example, an http URI adds "http", while a content URI
        // matched by type adds no scheme, so the type alone describes the data.
        if (filter != null && data != null && data.getScheme() != null
            && (cat != IntentFilter.MATCH_CATEGORY_TYPE || (!"file".equals(data.getScheme()) && !"content"
                .equals(data.getScheme()))))
        {
            filter.addDataScheme(data.getScheme());
            if (ri.filter != null)
            {
                // Only the first authority in ri's own filter that matches the data is copied; a
                // negative port is passed as null, meaning any port.
                final Iterator<IntentFilter.AuthorityEntry> aIt = ri.filter.authoritiesIterator();
                if (aIt != null)
                {
                    while (aIt.hasNext())
                    {
                        final IntentFilter.AuthorityEntry authAsData = aIt.next();
                        if (authAsData.match(data) >= 0)
                        {
                            int port = authAsData.getPort();
                            filter.addDataAuthority(authAsData.getHost(), port >= 0 ? Integer
                                .toString(port) : null);
                            break;
                        }
                    }
                }
                // Likewise, only the first path pattern in ri's filter that matches the data path
                // is copied, keeping its pattern type; a URI without a path adds no path.
                final Iterator<PatternMatcher> pIt = ri.filter.pathsIterator();
                if (pIt != null)
                {
                    final String path = data.getPath();
                    while (path != null && pIt.hasNext())
                    {
                        final PatternMatcher matcher = pIt.next();
                        if (matcher.match(path))
                        {
                            filter.addDataPath(matcher.getPath(), matcher.getType());
                            break;
                        }
                    }
                }
            }
        }
        return filter;
    }

    /**
     * Queries PackageManager for latest activities data.
     *
     * @param packageName
     *            is name of package which releases activities or
     *            <code>null</code> for all app packages
     */
    public static final List<ResolveInfo> findLauncherActivities(Context context,
        PackageManager packageManager, String packageName)
    {
        // Begin and end are paired through finally, so the profiled duration closes even when a
        // query throws.
        ShellProfiler.ProfilerBeginDuration("PL.getLauncherActivities");
        try
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            

            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // A second query finds activities that declare this app's own launcher category,
            // whether or not they also declare CATEGORY_LAUNCHER.
            Intent intentSpbLauncher = new Intent(Intent.ACTION_MAIN);
            intentSpbLauncher.addCategory(getCategorySpbLauncher(context));

            // A non-null packageName restricts both queries to that package; null covers every
            // package.
            if (packageName != null)
            {
                intent.setPackage(packageName);
                intentSpbLauncher.setPackage(packageName);
            }

            List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

            List<ResolveInfo> spbLauncherActivities = packageManager.queryIntentActivities(intentSpbLauncher, PackageManager.GET_META_DATA);

            if(launcherActivities == null){
                launcherActivities = new LinkedList<ResolveInfo>();
            }
            // The second query's results are appended to the first list without de-duplication, so
            // an activity that declares both categories appears twice.
            if(spbLauncherActivities != null){
                launcherActivities.addAll(spbLauncherActivities);
            }
            return launcherActivities;
        }
        finally
        {
            ShellProfiler.ProfilerEndDuration("PL.getLauncherActivities");
        }
    }

    /**
     * Lazily computed category string; volatile together with the synchronized re-check in the
     * getter lets concurrent first callers publish a single value.
     */
    private static volatile String categorySpbLauncher = null;
    private static String getCategorySpbLauncher(Context context)
    {
        if (categorySpbLauncher == null)
        {
            synchronized (ProgramsUtil.class)
            {
                if (categorySpbLauncher == null)
                {
                    // Built from the package name of the first context passed in, e.g.
                    // "x.y.intent.category.SPB_LAUNCHER", and reused for all later calls whatever
                    // context they pass.
                    categorySpbLauncher = context.getPackageName() + ".intent.category.SPB_LAUNCHER";
                }
            }
        }

        return categorySpbLauncher;

    }

    public static void configureActivities(Context context, String deviceName) {
        PackageManager packageManager = context.getPackageManager();
        try {
             // MATCH_DISABLED_COMPONENTS includes activities that are currently disabled, so they
             // can be enabled again.
             ActivityInfo[] infos = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
            if (infos == null) {
                // A package that declares no activities has nothing to configure.
                return;
            }
            for (ActivityInfo info : infos) {
                if ((info != null) && (info.metaData != null)) {
                    String targetDevice = info.metaData.getString("target_device");
                    String requires = info.metaData.getString("requires");
                    boolean enable = true;
                    boolean doConfig = false;
                    if (targetDevice != null) {
                        // target_device is a pipe-separated list; e.g. "devA|devB" enables the
                        // activity only when deviceName is exactly devA or devB.
                        String[] targetDevices = targetDevice.split("\\|");
                        enable &= Arrays.asList(targetDevices).contains(deviceName);
                        doConfig = true;
                    }

                    // Only the value "telephony" adds a feature check; any other requires value
                    // still marks the activity for configuration, so it ends up enabled unless
                    // target_device excluded it.
                    if (requires != null) {
                        if (requires.equals("telephony")) {
                            enable &= packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                        }
                        doConfig = true;
                    }

                    // Activities with neither key keep their current state; DONT_KILL_APP keeps
                    // the running process alive across the change.
                    if (doConfig) {
                        ComponentName name = new ComponentName(context, info.name);
                        packageManager.setComponentEnabledSetting(name, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException error) {
            // If the app's own package cannot be found, the error is only logged and no activity
            // state changes.
            logger.w(String.valueOf(error));
        }
    }

}
