/*
 * Tests ProgramList, which resolves tags such as "contacts_pick" and "maps" to an Intent aimed at
 * an installed activity, and the launcher listing the shell pushes to the engine, all against
 * Robolectric's shadow package manager. Each test installs packages and activities with install,
 * then sends package-added or package-removed broadcasts through broadcast so that live lists and
 * the shell pick up the change. setUp clears the static EngineRecorder first, so each test sees
 * only its own engine calls. Tests that keep a ProgramList alive across broadcasts call stop on it
 * at the end.
 */
package com.norvolin.programlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torbedor.shell.ShownHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ProgramListTest {

    private Application app;
    /**
     * Shadow of the application's package manager, used both to install fake packages and to
     * remove them again.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        EngineRecorder.clear();
    }

    /**
     * Builds a filter with one action and one category; a null scheme leaves the filter with no
     * data scheme, so it matches intents that carry no URI, which is what the launcher filter
     * needs.
     */
    private static IntentFilter filter(String action, String category, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    private static IntentFilter launcher() {
        return filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
    }

    /**
     * Matches a PICK intent on a content URI, the kind of filter the "contacts_pick" tag is
     * resolved against.
     */
    private static IntentFilter pick() {
        return filter(Intent.ACTION_PICK, Intent.CATEGORY_DEFAULT, "content");
    }

    /**
     * Matches VIEW on a geo URI, which is how the "maps" tag finds its candidates.
     */
    private static IntentFilter geo() {
        return filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "geo");
    }

    /** Installs the activity's package if needed, then the activity with its filters. */
    private ComponentName install(String pkg, String cls, boolean system, IntentFilter... filters) {
        // The same ApplicationInfo goes on the package and on the activity, so the FLAG_SYSTEM bit
        // that ranking reads is identical on both.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // A second activity in an already installed package, such as the notes Settings screen in
        // the last test, is added without reinstalling the package.
        if (packages.getInternalMutablePackageInfo(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = appInfo;
            packages.installPackage(info);
        }
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        // The label is the simple class name after the last dot: "com.example.notes.Notes" gives
        // "Notes", which shows up as a field of the expected launcherPut call.
        activity.nonLocalizedLabel = cls.substring(cls.lastIndexOf('.') + 1);
        activity.applicationInfo = appInfo;
        packages.addOrUpdateActivity(activity);
        ComponentName name = new ComponentName(pkg, cls);
        // With no filters passed the activity matches no intent, so it stays out of both the tag
        // lookup and the launcher listing.
        for (IntentFilter filter : filters) {
            packages.addIntentFilterForActivity(name, filter);
        }
        return name;
    }

    /**
     * Sends a broadcast with a "package" scheme URI naming the package, then idles the main looper
     * so registered receivers run before the test asserts; without the idle the list would still
     * hold its old state.
     */
    private void broadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tagsResolveToTheInstalledActivityOnceItsPackageIsAdded() {
        // Built before anything is installed, so both the known tag and an unknown one return null
        // instead of throwing.
        ProgramList list = new ProgramList(app);
        assertNull(list.getIntent("contacts_pick"));
        assertNull(list.getIntent("no_such_tag"));

        ComponentName contacts = install("com.example.contacts", "com.example.contacts.Picker", false, pick());
        // The maps package gets no broadcast of its own, yet its tag resolves after the single
        // contacts broadcast below.
        ComponentName maps = install("com.example.maps", "com.example.maps.Map", false, geo());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.contacts");

        Intent pickContact = list.getIntent("contacts_pick");
        // The resolved Intent keeps the PICK action and the contacts content URI; only the
        // component is filled in with the installed picker.
        assertEquals(Intent.ACTION_PICK, pickContact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pickContact.getData());
        assertEquals(contacts, pickContact.getComponent());
        assertEquals(maps, list.getIntent("maps").getComponent());
        list.stop();
    }

    @Test
    public void ownActivitiesAreNeverPicked() {
        // An activity in the app's own package with a matching pick filter, installed before the
        // list is built, still yields null.
        install(app.getPackageName(), "com.norvolin.shell3d.Picker", false, pick());

        assertNull(new ProgramList(app).getIntent("contacts_pick"));
    }

    @Test
    public void launcherEntryIsTheDefaultThenPatternsAndSystemAppsRank() {
        // Candidates: a system app with only a geo viewer, a non-system app with both a geo viewer
        // and a launcher entry, and a system app with only a launcher entry.
        ComponentName navigator = install("com.example.navigator", "com.example.navigator.Route", true, geo());
        ComponentName maps = install("com.example.maps", "com.example.maps.Main", false, geo(), launcher());
        install("org.maps.viewer", "org.maps.viewer.Viewer", true, launcher());
        ProgramList list = new ProgramList(app);

        // The launcher entry found by the geo pattern beats the system apps' geo viewer and
        // launcher entry found only by its package name.
        assertEquals(maps, list.getIntent("maps").getComponent());

        // removePackage alone sends nothing; the broadcast is what makes the list drop maps, after
        // which the system geo viewer wins over the system launcher entry.
        packages.removePackage("com.example.maps");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");

        assertEquals(navigator, list.getIntent("maps").getComponent());
        list.stop();
    }

    @Test
    public void launcherActivitiesReachTheEngineFromTheShellStartAndFollowPackages() {
        install("com.example.notes", "com.example.notes.Notes", false, launcher());
        // No filters, so this second notes activity must not appear among the launcher puts.
        install("com.example.notes", "com.example.notes.Settings", false);
        // An own-package activity with the shell's own launcher category built from its package
        // name; it is the third entry the engine receives.
        install(app.getPackageName(), "com.norvolin.shell3d.Tile", false,
            filter(Intent.ACTION_MAIN, app.getPackageName() + ".intent.category.SPB_LAUNCHER", null));
        // Expected launcherPut argument text, fields separated by ", ": a "package..class" key,
        // the launch Intent URI, package, class, category, label, then two trailing values and the
        // closing parenthesis of the call.
        String notes = "com.example.notes..com.example.notes.Notes, #Intent;action=android.intent.action.MAIN;"
            + "category=android.intent.category.LAUNCHER;launchFlags=0x10000000;"
            + "component=com.example.notes/.Notes;end, com.example.notes, com.example.notes.Notes, "
            + "android.intent.category.LAUNCHER, Notes, true, 0)";

        // Starting the shell and showing Home is what pushes the launcher listing to the engine.
        ShownHome.show();

        // the notes app, the shell's own Home and its own-category tile, in one transaction
        List<String> calls = EngineRecorder.calls("launcher");
        // Five calls: one begin, three puts (notes, Home, the own-category tile), one end.
        assertEquals(5, calls.size());
        assertEquals("launcherBeginTransaction()", calls.get(0));
        assertEquals(true, calls.contains("launcherPut(" + notes));
        assertEquals(3, EngineRecorder.calls("launcherPut(").size());
        assertEquals(1, EngineRecorder.calls("launcherPut(com.norvolin.shell3d..com.norvolin.shell3d.Tile, ").size());
        assertEquals("launcherEndTransaction()", calls.get(4));

        // Cleared so the counts below cover only the two package broadcasts.
        EngineRecorder.clear();
        install("com.example.mail", "com.example.mail.Inbox", false, launcher());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.mail");
        packages.removePackage("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");

        calls = EngineRecorder.calls("launcher");
        // Six calls because each broadcast runs its own transaction: begin, put mail, end for the
        // addition, then begin, delete notes, end for the removal, so the put is call 1 and the
        // delete call 4.
        assertEquals(6, calls.size());
        assertEquals(true, calls.get(1).startsWith("launcherPut(com.example.mail..com.example.mail.Inbox, "));
        // split(", ")[1] is the notes launch Intent URI, so a delete is keyed by that URI rather
        // than by the "package..class" key.
        assertEquals("launcherDelete(" + notes.split(", ")[1] + ")", calls.get(4));
        assertEquals("launcherEndTransaction()", calls.get(5));
    }
}
