/*
 * Runs NewContactsAdapter inside a shown Home and checks two things: the callbacks EngineRecorder
 * captures, and the rows the adapter's calls leave in the fake provider. start() registers the
 * provider and builds both services before Home is shown. It maps each service's bind intent to
 * the in-process binder so that a bind by the adapter reaches these instances. Results arrive on
 * other threads and after delays, so assertions on engine callbacks go through engine(), which
 * polls the recorder while moving the clock. Request builds the binary request bodies that the
 * create, edit and group calls take, and contact, data and rows write and read provider rows
 * directly.
 */
package com.torbedor.shell.adapters.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.norvolin.contacts.IPhoneNumberResolvingService;
import com.norvolin.contacts.PhoneNumberResolvingService;
import com.norvolin.contacts2.ContactsService2;
import com.norvolin.contacts2.ContactsService2Test;
import com.norvolin.contacts2.FakeContactsProvider;
import com.norvolin.contacts2.Groups;
import com.norvolin.contacts2.IContactsService2;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import enginestub.EngineRecorder;

/**
 * The contacts adapter's jobs as the engine calls them, with the contacts service and the phone
 * number service bound, over a contacts provider holding what each test inserts. Pick and
 * ringtone results are handed over as ShellActivity.onActivityResult hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewContactsAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Kept because stop() must hand the same intent to onUnbind.
     */
    private Intent contactsIntent;
    private ContactsService2 contactsService;
    /**
     * Held as a controller, unlike the contacts service, so stop() can destroy it through its
     * lifecycle.
     */
    private ServiceController<PhoneNumberResolvingService> numbersService;
    private ActivityController<Home> home;
    private Activity activity;
    private NewContactsAdapter contacts;

    @Before
    public void start() throws Exception {
        // Dropped first so calls recorded by an earlier test cannot satisfy this one's waits.
        EngineRecorder.clear();
        // Every resolver call on a ContactsContract URI goes to FakeContactsProvider from here on,
        // from the test helpers and from the services alike.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsService2Test.newProcess();
        contactsIntent = new Intent(IContactsService2.class.getName()).setPackage(app.getPackageName());
        contactsService = Robolectric.buildService(ContactsService2.class, contactsIntent).create().get();
        // Without this mapping Robolectric cannot resolve the bind intent, and the adapter would
        // never reach the service instance the test created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(contactsIntent,
                new ComponentName(app, ContactsService2.class), contactsService.onBind(contactsIntent));
        Intent numbersIntent = new Intent(IPhoneNumberResolvingService.class.getName()).setPackage(app.getPackageName());
        numbersService = Robolectric.buildService(PhoneNumberResolvingService.class, numbersIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(numbersIntent,
                new ComponentName(app, PhoneNumberResolvingService.class), numbersService.get().onBind(numbersIntent));
        // With this feature present the callsAndMessages test expects makeSipCall to return true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        home = ShownHome.show();
        activity = home.get();
        // Taken from the callbacks Home set up and cast to the concrete class, which exposes the
        // methods the tests call.
        contacts = (NewContactsAdapter) ShownHome.nativeCallbacks().getContactsUtils();
        // Cleared again after Home is shown, so whatever the adapter reported while starting does
        // not count toward any test's expected calls.
        EngineRecorder.clear();
    }

    @After
    public void stop() {
        // Home is torn down before the services, so the adapter is gone before the services it
        // used are unbound or destroyed.
        home.pause().stop().destroy();
        contactsService.onUnbind(contactsIntent);
        numbersService.destroy();
    }

    /**
     * Waits until count calls of the named engine callback have come, moving the clock on for
     * the service's delayed work, and returns them without the adapter token.
     */
    static List<String> engine(String name, int count) throws InterruptedException {
        // The name is matched with its opening parenthesis, the form every recorded call takes.
        List<String> calls = EngineRecorder.calls(name + "(");
        // At most 100 rounds of a 50 ms sleep plus 500 ms of clock, so about 5 s of real time and
        // 50 s of simulated time. The loop stops as soon as count calls exist, and returns fewer
        // if they never come, which the callers' size and equality assertions then catch.
        for (int i = 0; i < 100 && calls.size() < count; i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            calls = EngineRecorder.calls(name + "(");
        }
        List<String> result = new ArrayList<String>();
        for (String call : calls)
            result.add(call.replaceFirst("\\(\\d+, ", "("));
        return result;
    }

    long insert(Uri uri, ContentValues values) {
        // The id is the last segment of the URI the provider returns; a provider that returns
        // null, as FullCard does, would make this throw NullPointerException.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    long data(long rawId, String mime, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mime);
        values.put(Data.DATA1, data1);
        return insert(Data.CONTENT_URI, values);
    }

    /** A contact with a name and a phone; returns its raw contact id, which is its contact id. */
    long contact(String name, boolean starred, String phone) {
        ContentValues raw = new ContentValues();
        // The lookup key "key-" plus the name is what the share and contact-card intents in
        // callsAndMessages are expected to carry, such as key-Ann.
        raw.put("display_name", name);
        raw.put("lookup", "key-" + name);
        raw.put("starred", starred ? 1 : 0);
        long id = insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        return id;
    }

    /** The rows of a provider table, each as its columns' values joined by spaces. */
    List<String> rows(Uri uri, String selection, String... columns) {
        List<String> rows = new ArrayList<String>();
        // The selection is passed as raw SQL with no arguments and no sort order, so rows come in
        // the provider's own order.
        try (Cursor c = resolver.query(uri, columns, selection, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++)
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The engine's encoding of contact data and edit requests, as the adapter decodes them. */
    static class Request extends DataOutputStream {
        /**
         * The buffer is reached later through the inherited out field.
         */
        Request() {
            super(new ByteArrayOutputStream());
        }

        Request entry(int type) throws IOException {
            // Each entry is a type byte followed by two zero bytes. The type codes are the
            // adapter's own and are used here as given.
            writeByte(type);
            writeByte(0);
            writeByte(0);
            return this;
        }

        Request name(String displayName) throws IOException {
            // The display name is followed by five empty strings. writeUTF gives each a two-byte
            // length prefix, so each empty string is two zero bytes.
            entry(-44).utf(displayName, "", "", "", "", "");
            return this;
        }

        /** A mobile number. */
        Request phone(String number) throws IOException {
            entry(-47).utf(number);
            // A zero byte follows the number string.
            writeByte(0);
            return this;
        }

        /** A new group the contact joins. */
        Request newGroup(String title) throws IOException {
            entry(-32).utf(title);
            // The title is followed by a true flag.
            writeBoolean(true);
            return this;
        }

        Request op(int op, long id) throws IOException {
            writeByte(op);
            // One op byte is followed by an eight-byte big-endian id.
            writeLong(id);
            return this;
        }

        Request utf(String... strings) throws IOException {
            // Each string is written in modified UTF-8 behind a two-byte length. A string longer
            // than 65535 encoded bytes throws UTFDataFormatException.
            for (String s : strings)
                writeUTF(s);
            return this;
        }

        Request ids(long... ids) throws IOException {
            for (long id : ids)
                writeLong(id);
            return this;
        }

        byte[] bytes() {
            // No flush is needed, because DataOutputStream passes each write straight to the
            // ByteArrayOutputStream.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    @Test
    public void contactsGroupsAndAccountsReachTheEngineThroughTheService() throws Exception {
        contact("Ann", true, "+100");
        contact("Bob", false, "+200");

        contacts.loadAccounts();
        contacts.startListenGroups();
        // Two listeners, one for argument 0 and one for argument 1. The loaded callbacks must come
        // back in this same order, each tagged with its argument.
        contacts.startListenContacts(0);
        contacts.startListenContacts(1);

        assertFalse(engine("onAccountsLoaded", 1).isEmpty());
        assertEquals(1, engine("onGroupsLoaded", 1).size());
        List<String> loaded = engine("onContactsLoaded", 2);
        assertTrue(loaded.toString(), loaded.get(0).startsWith("onContactsLoaded(0, ") && loaded.get(1).startsWith("onContactsLoaded(1, "));

        // A contact and a group are added after all listeners are running. Each contacts listener
        // must get one change and the groups listener must get one.
        contact("Cid", true, "+300");
        ContentValues group = new ContentValues();
        group.put("title", "Friends");
        insert(ContactsContract.Groups.CONTENT_URI, group);

        List<String> changed = engine("onContactsChanged", 2);
        assertEquals(2, changed.size());
        assertTrue(changed.toString(), changed.get(0).startsWith("onContactsChanged(") && changed.get(1).startsWith("onContactsChanged("));
        assertEquals(1, engine("onGroupsChanged", 1).size());
    }

    @Test
    public void oneContactItsSchemaSuggestionsCountAndPhotoLoad() throws Exception {
        long ann = contact("Ann", true, "+100");
        contact("Ann", false, "+101");
        contact("Ann", false, "+102");
        contact("Bob", false, "+200");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200 by 100 PNG becomes Ann's photo. Asked for at most 50 by 50, it must come back as
        // 50 by 25, keeping the 2:1 ratio: 100 × 50 / 200 = 25.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, ann);
        photo.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(CommonDataKinds.Photo.PHOTO, png.toByteArray());
        long photoId = insert(Data.CONTENT_URI, photo);

        // Both calls return a request id, which the callbacks echo as their first argument so the
        // test can match each result to its request.
        int load = contacts.loadContact(ann);
        int suggest = contacts.requestSuggestions(ann, 1);

        List<String> loaded = engine("onContactLoaded", 1);
        assertTrue(loaded.toString(), loaded.get(0).startsWith("onContactLoaded(" + load + ", " + ann + ", [") && !loaded.get(0).endsWith("[0])"));
        assertEquals(Arrays.asList("onAggregationSuggestions(" + suggest + ", " + ann + ", [1])"), engine("onAggregationSuggestions", 1));
        assertEquals(1, contacts.getEditSchema(null, null)[0]);
        // Of the four contacts only Ann is starred, so argument 0 must count 4 and argument 1 must
        // count 1.
        assertEquals(Arrays.asList(4, 1), Arrays.asList(contacts.getContactsCount(0), contacts.getContactsCount(1)));
        Bitmap bitmap = contacts.getContactPhoto(photoId, 1, 50, 50);
        assertEquals(Arrays.asList(50, 25), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Test
    public void editsReachTheProviderAndEachReportsToTheEngine() throws Exception {
        long bob = contact("Bob", false, "+200");
        long cid = contact("Cid", false, "+300");
        // The id of Bob's phone data row, looked up so the edit and setMainData can point at it.
        long bobPhone = Long.parseLong(rows(Data.CONTENT_URI, "raw_contact_id = " + bob + " AND data1 = '+200'", "_id").get(0));

        int create = contacts.createContact(null, null, null, new Request().name("Ann Lee").phone("+100").bytes());
        int onAccount = contacts.createContact("eve@example.com", "com.example.sync", "", new Request().name("Eve").bytes());
        // The body is three empty strings, then an op on bobPhone followed by a phone entry, then
        // another op followed by a new group. Afterwards Bob's only phone row holds +201 and is
        // the one setMainData marked through bobPhone, so the edit changed that row in place.
        int edit = contacts.editContact(bob, bob, 1, new Request().utf("", "", "").op(2, bobPhone).phone("+201").op(1, 0).newGroup("Team").bytes());
        int favourite = contacts.setContactIsFavorite(bob, true);
        int ringtone = contacts.setCustomRingtone(bob, "content://media/internal/audio/media/3");
        int mainData = contacts.setMainData(bob, 0, bobPhone, 2);
        int mainName = contacts.setMainName(bob, bob);
        // Raw contact 3 is the contact created above, "Ann Lee".
        int join = contacts.joinContacts(new long[] {bob, 3}, bob);
        int split = contacts.splitContact(new long[] {3}, bob, bob);
        // Title, account name, account type and an empty string, then the member ids bob and 0,
        // then one more empty string.
        int group = contacts.createGroup(new Request().utf("Friends", "eve@example.com", "com.example.sync", "").ids(bob, 0).utf("").bytes());
        int delete = contacts.deleteContact(cid, 0, 0);

        // Successes must arrive in call order. The last argument is the id affected: 3 and 4 for
        // the created contacts, 1 for Bob, the new group's id for createGroup and 2 for the
        // deleted Cid.
        assertEquals(Arrays.asList(
                "onContactOperationSuccessful(0, " + create + ", 3)",
                "onContactOperationSuccessful(0, " + onAccount + ", 4)",
                "onContactOperationSuccessful(1, " + edit + ", 1)",
                "onContactOperationSuccessful(3, " + favourite + ", 1)",
                "onContactOperationSuccessful(6, " + ringtone + ", 1)",
                "onContactOperationSuccessful(2, " + mainData + ", 1)",
                "onContactOperationSuccessful(8, " + mainName + ", 1)",
                "onContactOperationSuccessful(4, " + join + ", 1)",
                "onContactOperationSuccessful(10, " + split + ", 1)",
                "onContactOperationSuccessful(9, " + group + ", " + Groups.getGroupId("Friends", null) + ")",
                "onContactOperationSuccessful(5, " + delete + ", 2)"), engine("onContactOperationSuccessful", 11));
        // The group that the edit joined Bob to is reported with the edit's request id and group
        // id 1, the id Team has in the groups table.
        assertEquals(Arrays.asList("onCreatedRawGroup(" + edit + ", 1, 1, Team)"), engine("onCreatedRawGroup", 1));
        // Two contact loads are reported, although this test never calls loadContact.
        assertEquals(2, engine("onContactLoaded", 2).size());
        // Cid, raw contact 2, is gone. Bob carries the star, the ringtone and name_verified from
        // setMainName. Contact 3 has no account, and contact 4 is on the account it was created
        // with.
        assertEquals(Arrays.asList(
                "1 null 1 content://media/internal/audio/media/3 1",
                "3 null 0 null 0",
                "4 eve@example.com 0 null 0"),
                rows(ContactsContract.RawContacts.CONTENT_URI, null, "_id", "account_name", "starred", "custom_ringtone", "name_verified"));
        // data2 of 2 is Phone.TYPE_MOBILE, which the Request phone entry produces. Ann Lee's name
        // row holds the full name and its two parts, while Bob's row, written by data(), holds
        // only data1.
        assertEquals(Arrays.asList("1 Bob null null 0", "1 +201 2 null 1", "3 Ann Lee Ann Lee 0", "3 +100 2 null 0"), rows(Data.CONTENT_URI,
                "mimetype IN ('" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "', '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AND raw_contact_id != 4",
                "raw_contact_id", "data1", "data2", "data3", "is_super_primary"));
        assertEquals(Arrays.asList("1 Team", "2 Friends"), rows(ContactsContract.Groups.CONTENT_URI, null, "_id", "title"));
        // Bob belongs to both groups: Team through the edit and Friends through createGroup's
        // member list.
        assertEquals(Arrays.asList("1 1", "1 2"), rows(Data.CONTENT_URI, "mimetype = '" + CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", "raw_contact_id", "data1"));
        assertEquals(Arrays.asList("3 1 2", "1 3 2"), rows(ContactsContract.AggregationExceptions.CONTENT_URI, null, "raw_contact_id1", "raw_contact_id2", "type"));
    }

    /** A SIM card that is full: it takes no new entry. */
    public static class FullCard extends FakeContactsProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null rejects every insert into this provider.
            return null;
        }
    }

    @Test
    public void aContactForAFullCardIsStillCreatedInItsAccount() throws Exception {
        // Only the "icc" authority gets the full card; the contacts authority keeps the
        // FakeContactsProvider from start().
        Robolectric.setupContentProvider(FullCard.class, "icc");

        int create = contacts.createContact("SIM1", "SIM Account", "", new Request().name("Ann").phone("+100").bytes());

        assertEquals(Arrays.asList("onContactOperationSuccessful(0, " + create + ", 1)"), engine("onContactOperationSuccessful", 1));
        // The raw contact is still written to the contacts provider with the given account name
        // and type, as id 1.
        assertEquals(Arrays.asList("1 SIM1 SIM Account"), rows(ContactsContract.RawContacts.CONTENT_URI, null, "_id", "account_name", "account_type"));
    }

    @Test
    public void badRequestsFailAsTheCodeChecks() throws Exception {
        long bob = contact("Bob", false, "+200");

        // Id 99 matches no contact, data row or name row in this test.
        int delete = contacts.deleteContact(99, 0, 0);
        int favourite = contacts.setContactIsFavorite(99, true);
        int mainData = contacts.setMainData(bob, 0, 99, 2);
        int mainName = contacts.setMainName(bob, 99);
        // The body ends after the account name, so decoding runs past the end. The failure reports
        // id 0 and the EOFException.
        int group = contacts.createGroup(new Request().utf("Friends", "eve@example.com").bytes());
        // An op byte of -1 is the only operation in the body, so the one edit operation fails.
        int edit = contacts.editContact(bob, bob, 1, new Request().utf("", "", "").op(-1, 99).bytes());

        assertEquals(Arrays.asList(
                "onContactOperationFailed(5, " + delete + ", 99, Contact is not deleted)",
                "onContactOperationFailed(3, " + favourite + ", 99, null)",
                "onContactOperationFailed(2, " + mainData + ", " + bob + ", Failed to set new main data)",
                "onContactOperationFailed(8, " + mainName + ", " + bob + ", Main name wasn't changed)",
                "onContactOperationFailed(9, " + group + ", 0, Failed to decode request: java.io.EOFException)",
                "onContactOperationFailed(1, " + edit + ", " + bob + ", 1 of 1 edit operations failed)"), engine("onContactOperationFailed", 6));
        // None of the bad requests may report success as well as failure.
        assertEquals(Arrays.asList(), EngineRecorder.calls("onContactOperationSuccessful("));
    }

    @Test
    public void callsAndMessagesStartTheirActivities() throws Exception {
        // whether each intent is a video call at the moment it starts
        final List<Boolean> videoAtStart = new ArrayList<Boolean>();
        // The monitor records the video extra of each intent as it starts. Returning null lets
        // every start go ahead.
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                videoAtStart.add(intent.getBooleanExtra("com.android.phone.extra.video", false));
                return null;
            }
        });
        contacts.makeCall("+100", false, false);
        contacts.makeCall("+101", true, false, 1);
        contacts.makeCall("+102", false, true, 0);
        assertTrue(contacts.makeSipCall("ann@example.com"));
        contacts.sendSms("Ann", "+103");
        contacts.sendEmail("ann@example.com");
        contacts.openPostalAddress("1 Main St");
        contacts.openIm("ann", (byte) 0, null);
        contacts.shareContact("key-Ann", "Share");
        contacts.addPhoneNumber("+104", 2);
        contacts.openContactCard(7, "key-Ann");
        ShadowLooper.idleMainLooper();

        List<Intent> intents = new ArrayList<Intent>();
        // Adding each intent at index 0 reverses the order getNextStartedActivity hands them out.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
            intents.add(0, intent);
        List<String> started = new ArrayList<String>();
        for (Intent intent : intents)
            started.add(intent.getAction() + " " + intent.getData());
        assertEquals(Arrays.asList(
                "android.intent.action.DIAL tel:%2B100",
                "android.intent.action.DIAL tel:%2B101",
                "android.intent.action.CALL sip:ann%40example.com",
                "android.intent.action.SENDTO smsto:%2B103",
                "android.intent.action.VIEW content://com.android.contacts/contacts/lookup/key-Ann/7",
                "android.intent.action.CALL tel:%2B102",
                "android.intent.action.SENDTO mailto:ann%40example.com",
                "android.intent.action.VIEW geo:0,0?q=1%20Main%20St",
                "android.intent.action.SENDTO imto://aim/ann",
                "android.intent.action.CHOOSER null",
                "android.intent.action.INSERT_OR_EDIT null"), started);
        // The intent for +101 must still carry the video extra after it has started.
        assertTrue(intents.get(1).getBooleanExtra("com.android.phone.extra.video", false));
        assertEquals(Arrays.asList(false, true), videoAtStart.subList(0, 2));
        // The chooser wraps a send intent that carries Ann's vCard type and vCard URI by lookup
        // key.
        Intent vcard = intents.get(9).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.<Object>asList(ContactsContract.Contacts.CONTENT_VCARD_TYPE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "key-Ann")),
                Arrays.<Object>asList(vcard.getType(), (Uri) vcard.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("+104", intents.get(10).getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void pickAndRingtoneResultsReachTheEngineWithTheirCancels() throws Exception {
        long ann = contact("Ann", false, "+100");
        ShadowActivity shadow = shadowOf(activity);
        ComponentName picker = new ComponentName("com.example.contacts", "com.example.contacts.Picker");
        // Registers an activity with a PICK filter on content URIs, so the pick intent resolves
        // and the activity is started for a result.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, pick);

        contacts.showPickContactDialog(77);
        // This second request arrives while the first pick is still open: no second activity is
        // started, and 78 is never answered.
        contacts.showPickContactDialog(78);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        // Request code 4 routes the result through the shell screen back to the adapter.
        assertEquals(4, first.requestCode);
        assertNull(shadow.getNextStartedActivityForResult());
        // the results come back through the shell screen, cancels too
        shadow.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        contacts.showPickContactDialog(79);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        assertEquals(4, second.requestCode);
        // The picked contact URI ends in Ann's contact id, which the engine receives as the picked
        // id.
        shadow.receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + ann)));
        contacts.showAddToFavoritesDialog();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult favourite = shadow.getNextStartedActivityForResult();
        assertEquals(8, favourite.requestCode);
        // An OK result for the add-to-favourites dialog must star Ann, as the starred check
        // further down shows.
        shadow.receiveResult(favourite.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + ann)));

        contacts.openRingtoneSelectionDialog(null);
        int ringtone = contacts.openRingtoneSelectionDialog("content://media/internal/audio/media/2");
        ShadowLooper.idleMainLooper();
        // the latest selection is the one the result answers
        ShadowActivity.IntentForResult ringtonePicker = shadow.getNextStartedActivityForResult();
        // Only one picker is found, with request code 11, and it carries the URI of the later call
        // as the existing ringtone.
        assertEquals(Arrays.<Object>asList(11, Uri.parse("content://media/internal/audio/media/2")),
                Arrays.<Object>asList(ringtonePicker.requestCode, (Uri) ringtonePicker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)));
        shadow.receiveResult(ringtonePicker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/3")));
        // A cancel after the OK is reported too, as false with a null URI, under the same request
        // id.
        shadow.receiveResult(ringtonePicker.intent, Activity.RESULT_CANCELED, null);

        // The pick that came back cancelled is reported as false with id 0. The OK pick is
        // reported with Ann's id.
        assertEquals(Arrays.asList("onContactPickerResult(77, false, 0)", "onContactPickerResult(79, true, " + ann + ")"), EngineRecorder.calls("onContactPickerResult("));
        assertEquals(Arrays.asList("1"), rows(ContactsContract.RawContacts.CONTENT_URI, null, "starred"));
        assertEquals(Arrays.asList(
                "onRingtoneSelectionResult(" + ringtone + ", true, content://media/internal/audio/media/3)",
                "onRingtoneSelectionResult(" + ringtone + ", false, null)"), engine("onRingtoneSelectionResult", 2));
    }

    @Test
    public void namesGoThroughTheProviderAndNumbersThroughLibphonenumber() {
        // Given, family and middle names in that order, with nulls in the last two places for this
        // input.
        assertArrayEquals(new String[] {"John", "Tolkien", "Ronald", null, null}, contacts.displayNameToStructuredName("John Ronald Tolkien"));
        // The fourth argument, "Dr", comes out in front of the name and the empty fifth adds
        // nothing.
        assertEquals("Dr John Ronald Tolkien", contacts.structuredNameToDisplayName("John", "Tolkien", "Ronald", "Dr", ""));

        // An international form and a national form of the same number compare equal.
        assertTrue(contacts.phoneNumbersEqual("+7 495 123-45-67", "84951234567"));
        // A 7-digit number matches the end of a 10-digit number.
        assertTrue(contacts.phoneNumbersEqual("1234567", "4951234567"));
        // a short national number match counts from 7 characters on
        assertFalse(contacts.phoneNumbersEqual("4567", "234567"));
        // The two numbers differ only in their last digit, and that is enough to make them
        // unequal.
        assertFalse(contacts.phoneNumbersEqual("+74951234567", "+74951234568"));
    }

    @Test
    public void aPhoneNumberResolvesToItsContactAndFollowsItsChanges() throws Exception {
        // The number is stored with spaces and a hyphen, but the request below uses the compact
        // international form.
        long ann = contact("Ann", false, "+7 495 123-45-67");

        contacts.requestResolvePhone("+74951234567");
        assertEquals(Arrays.asList("onResolvedContactChanged(+74951234567, " + ann + ")"), engine("onResolvedContactChanged", 1));
        assertEquals(Arrays.asList("onResolvedNumbersChanged(" + ann + ")"), engine("onResolvedNumbersChanged", 1));

        ContentValues phone = new ContentValues();
        phone.put(Data.DATA1, "+100");
        // Ann's number becomes +100, so the number asked about no longer belongs to anyone.
        resolver.update(Data.CONTENT_URI, phone, "data1 = ?", new String[] {"+7 495 123-45-67"});

        // After the change the resolved contact for the same number becomes 0, while Ann's
        // numbers-changed callback fires a second time.
        assertEquals(Arrays.asList("onResolvedContactChanged(+74951234567, " + ann + ")", "onResolvedContactChanged(+74951234567, 0)"), engine("onResolvedContactChanged", 2));
        assertEquals(Arrays.asList("onResolvedNumbersChanged(" + ann + ")", "onResolvedNumbersChanged(" + ann + ")"), engine("onResolvedNumbersChanged", 2));
    }
}
