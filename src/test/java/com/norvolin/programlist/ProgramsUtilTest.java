/*
 * Tests ProgramsUtil's static helpers: configureActivities, which enables or disables the app's
 * own activities by their metadata, checked against a device type string and the telephony
 * feature, and isSystemPreferredActivity given a resolve result with a malformed MIME type. The
 * activity helper registers an activity in the app's own package through the shadow package
 * manager, with at most one metadata string, and returns its component for checking the enabled
 * state.
 */
package com.norvolin.programlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ProgramsUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * A null key leaves metaData unset, which is how the plain activity carries no metadata at
     * all.
     */
    private ComponentName activity(String cls, String key, String value) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = cls;
        info.applicationInfo = app.getApplicationInfo();
        if (key != null) {
            info.metaData = new Bundle();
            info.metaData.putString(key, value);
        }
        shadowOf(pm).addOrUpdateActivity(info);
        return new ComponentName(app.getPackageName(), cls);
    }

    @Test
    public void activitiesFollowTargetDeviceAndTelephony() {
        // "tablet7|tablet10" lists device types split by "|": the type "phone" is not among them
        // and disables the activity, while "tablet10" is and enables it.
        ComponentName tablets = activity("com.norvolin.shell3d.Tablets", "target_device", "tablet7|tablet10");
        ComponentName dialer = activity("com.norvolin.shell3d.Dialer", "requires", "telephony");
        ComponentName plain = activity("com.norvolin.shell3d.Plain", null, null);
        ShadowPackageManager packages = shadowOf(pm);

        // With telephony reported missing, the activity whose "requires" metadata is "telephony"
        // is disabled together with the tablet one.
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        ProgramsUtil.configureActivities(app, "phone");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(tablets));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dialer));

        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ProgramsUtil.configureActivities(app, "tablet10");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tablets));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dialer));
        // An activity with no metadata is never touched and keeps the DEFAULT state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(plain));
    }

    @Test
    public void packageWithoutActivitiesOrUnknownPackageChangesNothing() {
        // No assertions: the test passes as long as neither call throws, once for the real package
        // and once for a wrapper reporting a package name the package manager does not know.
        ProgramsUtil.configureActivities(app, "phone");
        ProgramsUtil.configureActivities(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.missing";
            }
        }, "phone");
    }

    @Test
    public void aTypeMatchWithAMalformedTypeHasNoPreferredActivity() {
        ResolveInfo ri = new ResolveInfo();
        // A type match on the type "text", which has no "/" subtype, yields false instead of an
        // exception.
        ri.match = IntentFilter.MATCH_CATEGORY_TYPE;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = app.getPackageName();
        ri.activityInfo.name = "com.norvolin.shell3d.Viewer";
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://example.com/a"), "text");
        assertFalse(ProgramsUtil.isSystemPreferredActivity(intent, ri, app, pm));
    }
}
