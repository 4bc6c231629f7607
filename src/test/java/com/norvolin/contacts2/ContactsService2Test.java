/*
 * Drives ContactsService2 through its binder interface against FakeContactsProvider. Each test
 * binds a fresh service and registers a Recorder, which joins chunked payloads and queues them
 * whole. Tests then take payloads in order with next, which moves Robolectric's clock forward so
 * that delayed work comes due, and use none to prove silence. newProcess clears static account
 * state so that a rebind acts as a new process, which lets the cache test compare restored
 * payloads byte for byte. Helpers insert contacts, data rows and groups, and describe turns
 * decoded snapshots into indented text for assertions on operations, ids and fields.
 */
package com.norvolin.contacts2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.norvolin.contacts2.accounts.model.AccountTypeManager;
import com.norvolin.contacts2.datatree.AbstractDataTree;
import com.norvolin.contacts2.datatree.AccountsArrayDataTree;
import com.norvolin.contacts2.datatree.ConstructedDataTree;
import com.norvolin.contacts2.datatree.ContactsDataTree;
import com.norvolin.contacts2.datatree.DataCollection;
import com.norvolin.contacts2.datatree.GroupsArrayDataTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The service's jobs through its binder, against a contacts provider holding the contacts each
 * test inserts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsService2Test {
    /**
     * ALL and FAV are config ids for startListenContacts. FAV differs from ALL only in the top
     * bit; the tests show that FAV loads only the starred contact, and that the two cache under
     * contacts_fav_1f_3fff and contacts_all_1f_3fff.
     */
    static final long ALL = 0x0000001F00003FFFL;
    static final long FAV = 0x8000001F00003FFFL;
    /**
     * The account type of the writable contacts sync adapter in deviceAccounts, and the type that
     * group() gives to any group with an account.
     */
    static final String SYNC_TYPE = "com.example.sync";

    Application app;
    ContentResolver resolver;
    Intent intent;
    ContactsService2 service2;
    IContactsService2 service;
    /**
     * A single recorder serves the whole test, across rebinds, so payloads still queued from
     * before an unbind are read after it.
     */
    final Recorder recorder = new Recorder();

    /** A whole payload, joined from its chunks as the adapter joins them. */
    static class Payload {
        final String what;
        final int type;
        final long id;
        final int generation;
        final byte[] data;
        /**
         * Set by Recorder after construction, to the number of chunks that made up the payload.
         */
        int chunks;

        Payload(String what, int type, long id, int generation, byte[] data) {
            this.what = what;
            this.type = type;
            this.id = id;
            this.generation = generation;
            this.data = data;
        }
    }

    static class Recorder extends IContactsServiceCallback2.Stub {
        final LinkedBlockingQueue<Payload> payloads = new LinkedBlockingQueue<Payload>();
        /**
         * Holds the payload being assembled. Only one chunked payload can be in flight, because a
         * chunk at offset 0 discards whatever was joined before.
         */
        private ByteArrayOutputStream joined;
        private int chunks;

        /**
         * Appends each chunk and queues the payload when more is false. A total of 250 sent in
         * 100-byte chunks arrives at offsets 0, 100 and 200 and is queued with chunks = 3. A gap
         * in offsets or a final size other than total renames the payload "bad offset N" or "bad
         * total N", so next's label check fails with that text.
         */
        private void chunk(String what, int type, long id, int generation, int total, int offset, boolean more, byte[] data) {
            if (offset == 0) {
                joined = new ByteArrayOutputStream();
                chunks = 0;
            }
            if (joined.size() != offset)
                what = "bad offset " + offset;
            joined.write(data, 0, data.length);
            chunks++;
            if (!more) {
                Payload p = new Payload(joined.size() == total ? what : "bad total " + total, type, id, generation, joined.toByteArray());
                p.chunks = chunks;
                payloads.add(p);
            }
        }

        @Override
        public void onDataLoaded(int type, long id, int generation, int total, int offset, boolean more, byte[] data, int queryNumber) {
            chunk("loaded", type, id, generation, total, offset, more, data);
        }

        @Override
        public void onDataChanged(int type, long id, int generation, int total, int offset, boolean more, byte[] data, int queryNumber) {
            chunk("changed", type, id, generation, total, offset, more, data);
        }

        @Override
        public void onAccountsLoaded(byte[] data) {
            // Account lists arrive in one piece, not in chunks, so they are queued at once with
            // zero type, id and generation.
            payloads.add(new Payload("accounts", 0, 0, 0, data));
        }

        /** Waits for the next payload, moving the clock on so that delayed work comes due. */
        Payload next(String what) throws InterruptedException {
            Payload p = null;
            // Makes up to 50 polls of 200 ms and advances the clock 1 s after each empty one. That
            // is at most about 10 s of real time, enough for work the service delays by several
            // seconds.
            for (int i = 0; p == null && i < 50; i++) {
                p = payloads.poll(200, TimeUnit.MILLISECONDS);
                if (p == null)
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
            assertNotNull("no " + what, p);
            assertEquals(what, p.what);
            return p;
        }

        /** Nothing arrives while the clock moves on by 20 s. */
        void none() throws InterruptedException {
            for (int i = 0; i < 20; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                Payload p = payloads.poll(100, TimeUnit.MILLISECONDS);
                // The assertion message is the unexpected payload's label, so a failure names what
                // arrived.
                assertNull(p == null ? null : p.what, p);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The fake provider must be registered under the contacts authority before the service is
        // created, because the service reads and observes through that authority.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // Clearing static state before every bind keeps account ids from earlier tests out of this
        // one.
        newProcess();
        bind();
    }

    /** Forgets what a process keeps: account ids and the account manager. */
    public static void newProcess() throws Exception {
        Accounts.accountIds.clear();
        Accounts.accountsCount.set(0);
        // Nulls the AccountTypeManager singleton through reflection, so the next use rebuilds it
        // from the accounts the current test sets up.
        Field instance = AccountTypeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void bind() throws Exception {
        intent = new Intent(IContactsService2.class.getName()).setPackage(app.getPackageName());
        service2 = Robolectric.buildService(ContactsService2.class, intent).create().get();
        // The service is created and bound directly. asInterface on an in-process stub returns the
        // stub itself, so these calls skip parcelling; callsCrossTheBinderByParcel covers that
        // path.
        service = IContactsService2.Stub.asInterface(service2.onBind(intent));
        service.registerCallback(recorder);
    }

    @After
    public void tearDown() {
        service2.onUnbind(intent);
        // Tests lower this static chunk size, so it is set back to 256 KiB here, or later tests
        // would run with tiny chunks.
        ChunkOutputStream.MAX_CHUNK_SIZE_BYTES = 256 * 1024;
    }

    /** A writable and a read-only sync adapter for contacts, each with an account. */
    void deviceAccounts() {
        // Only the first adapter is writable for contacts. The calendar adapter serves another
        // authority, so its account must not appear among the contact accounts.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, SYNC_TYPE, true, true),
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.readonly", true, false),
                new SyncAdapterType("com.example.calendar", "com.example.calendar", true, true)});
        // Only SYNC_TYPE gets an authenticator. editSchemaIsGivenForKnownAccountTypes relies on
        // this when it gets a full schema only for that type.
        shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription(SYNC_TYPE, "com.example", 1, 1, 0, 0));
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", SYNC_TYPE));
        shadowOf(AccountManager.get(app)).addAccount(new Account("ro", "com.example.readonly"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("cal", "com.example.calendar"));
        // Runs the main-looper tasks queued by the account changes before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null account and type make a phone-local contact, listed as "null/null local writable".
     * The raw id returned is also the contact id, since the fake provider makes each raw contact
     * its own contact.
     */
    long contact(String account, String type, String name, boolean starred, String phone) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", account);
        raw.put("account_type", type);
        raw.put("display_name", name);
        raw.put("starred", starred ? 1 : 0);
        long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        return id;
    }

    void data(long rawId, String mime, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mime);
        values.put(Data.DATA1, data1);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /**
     * Groups without an account also get a null type. A non-null systemId marks a system group.
     */
    void group(String account, String title, String systemId) {
        ContentValues values = new ContentValues();
        values.put("account_name", account);
        values.put("account_type", account == null ? null : SYNC_TYPE);
        values.put("title", title);
        values.put("system_id", systemId);
        resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
    }

    /**
     * Checks the leading magic int, skips the int after it, and returns the stream positioned at
     * the tree.
     */
    static DataInputStream snapshot(byte[] data, int magic) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        assertEquals(magic, in.readInt());
        in.readInt();
        return in;
    }

    static ContactsDataTree contacts(Payload p) throws Exception {
        return ContactsDataTree.parseSnapshot(snapshot(p.data, ContactsCollection.MAGIC));
    }

    /** One line per node: its operation, then its type and id or its own text; children indented. */
    static String describe(AbstractDataTree<?> tree, String indent) {
        // A constructed node gives "operation ClassName id", for example "2 ContactsDataTree "
        // followed by ALL; a leaf gives its operation and then its toString. Each level adds two
        // spaces, so data rows under a contact sit four spaces in.
        StringBuilder sb = new StringBuilder(indent).append(tree.operation).append(' ');
        if (tree instanceof ConstructedDataTree) {
            sb.append(tree.getClass().getSimpleName()).append(' ').append(tree.id).append('\n');
            for (AbstractDataTree<?> child : ((ConstructedDataTree<?>) tree).getChildren())
                sb.append(describe(child, indent + "  "));
        } else {
            sb.append(tree).append('\n');
        }
        return sb.toString();
    }

    static List<String> accounts(byte[] data) throws Exception {
        List<String> result = new ArrayList<String>();
        for (AbstractDataTree<?> tree : AccountsArrayDataTree.parseSnapshot(data).getChildren()) {
            AccountDataTree account = (AccountDataTree) tree;
            // Flags are appended in a fixed order, so a local, writable account reads "null/null
            // local writable".
            result.add(account.getName() + "/" + account.getType() + (account.isPhoneOnly() ? " local" : "")
                    + (account.areContactsWritable() ? " writable" : ""));
        }
        return result;
    }

    void awaitCache(String name, byte[] expected) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Polls up to 50 times, moving the clock 1 s and sleeping 100 ms, until the cache file
        // exists with exactly the expected bytes. The final read throws if the file never
        // appeared.
        for (int i = 0; i < 50 && !(file.isFile() && java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath()))); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertArrayEquals(name, expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void accountsAreLoadedCachedAndRestored() throws Exception {
        deviceAccounts();
        contact(null, null, "Ann", false, "+100");
        contact("SIM1", "vnd.sec.contact.sim", "Bob", false, "+200");
        service.loadAccounts();
        // Only accounts of contacts sync adapters are listed, and only the first one is writable;
        // the calendar account is left out.
        assertEquals(List.of("ann@example.com/" + SYNC_TYPE + " writable", "ro/com.example.readonly"),
                accounts(recorder.next("accounts").data));

        // the contacts show the phone's own and the SIM's accounts, which are sent before them
        service.startListenContacts(ALL);
        byte[] accounts = recorder.next("accounts").data;
        assertEquals(List.of("ann@example.com/" + SYNC_TYPE + " writable", "ro/com.example.readonly",
                "null/null local writable", "SIM1/vnd.sec.contact.sim local"), accounts(accounts));
        byte[] contacts = recorder.next("loaded").data;
        awaitCache("accounts", accounts);
        awaitCache("contacts_all_1f_3fff", contacts);

        // next start: both come from the cache at once, with the same account ids
        service2.onUnbind(intent);
        // Unbinding, clearing static state and binding again stands in for a fresh process, so
        // anything that comes back must come from the cache files.
        newProcess();
        bind();
        service.loadAccounts();
        // poll() does not wait, so this passes only if the cached accounts were queued by the time
        // loadAccounts returned.
        assertArrayEquals(accounts, recorder.payloads.poll().data);
        // The SIM account keeps id 4, its place in the cached list, so restored contacts still
        // refer to the right account.
        assertEquals(4, Accounts.getAccountId("SIM1", "vnd.sec.contact.sim", null, app, false));
        service.startListenContacts(ALL);
        assertArrayEquals(contacts, recorder.next("loaded").data);
    }

    @Test
    public void contactsComeInChunksThenDeltasUntilStopped() throws Exception {
        // A 100-byte chunk limit forces the contacts snapshot into several chunks; tearDown
        // restores the limit.
        ChunkOutputStream.MAX_CHUNK_SIZE_BYTES = 100;
        long ann = contact(null, null, "Ann", true, "+100");
        contact(null, null, "Bob", false, "+200");
        String[] kinds = {CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        // Ann gets one row of each remaining kind with data1 "1", so every kind shows up in her
        // subtree.
        for (String kind : kinds)
            data(ann, kind, "1");
        service.startListenContacts(ALL);
        service.startListenContacts(FAV);
        // Both configs share one accounts payload, sent before either contacts payload.
        recorder.next("accounts");

        Payload all = recorder.next("loaded");
        assertEquals(ALL, all.id);
        assertTrue(all.chunks > 1);
        String tree = describe(contacts(all), "");
        for (String kind : new String[] {"Name", "Phone", "Email", "Event", "Postal", "Organization",
                "GroupMembership", "Im", "Nickname", "Relation", "SipAddress", "Website", "Note"})
            assertTrue(kind, tree.contains("    1 " + kind + " ["));
        assertTrue(tree, tree.contains("number=+200"));
        Payload fav = recorder.next("loaded");
        assertEquals(FAV, fav.id);
        assertEquals(List.of(ann), List.of(contacts(fav).getChildren().get(0).id));
        assertEquals(1, contacts(fav).getChildren().size());
        awaitCache("contacts_fav_1f_3fff", fav.data);

        // a notice without a change sends nothing and keeps the generation
        resolver.notifyChange(Data.CONTENT_URI, null);
        recorder.none();
        // Three changes follow: Bob's phone is updated, Ann's note is deleted and Cyd is added.
        // They are expected to arrive in one delta for ALL.
        ContentValues phone = new ContentValues();
        phone.put(Data.DATA1, "+201");
        resolver.update(Data.CONTENT_URI, phone, Data.DATA1 + "=?", new String[] {"+200"});
        resolver.delete(Data.CONTENT_URI, Data.MIMETYPE + "=?", new String[] {CommonDataKinds.Note.CONTENT_ITEM_TYPE});
        contact(null, null, "Cyd", false, "+300");
        Payload delta = recorder.next("changed");
        assertEquals(ALL, delta.id);
        // The generation goes up to 2 on the first real change; the no-op notice before it left it
        // at 1.
        assertEquals(2, delta.generation);
        String[] lines = describe(contacts(delta), "").split("\n");
        // In the delta the root and changed contacts carry operation 2, removed rows -1 and new
        // contacts 1. Ids 2 and 3 are Bob's and Cyd's raw ids, in insertion order after Ann's 1.
        assertEquals("2 ContactsDataTree " + ALL, lines[0]);
        assertEquals("  2 ContactDataTree " + ann, lines[1]);
        assertTrue(lines[2], lines[2].startsWith("    -1 Note [id="));
        assertEquals("  2 ContactDataTree 2", lines[3]);
        // The fake provider bumps data_version on update, so Bob's phone row comes back at version
        // 2 with its new number.
        assertTrue(lines[4], lines[4].startsWith("    2 Phone [") && lines[4].contains("dataVersion=2") && lines[4].contains("+201"));
        assertEquals("  1 ContactDataTree 3", lines[5]);
        // FAV also gets a delta, because starred Ann changed.
        assertEquals(FAV, recorder.next("changed").id);

        service.stopListenContacts(ALL);
        service.stopListenContacts(FAV);
        // Stopping the last listener must remove the data observer, so the new contact below sends
        // nothing.
        assertTrue(shadowOf(resolver).getContentObservers(Data.CONTENT_URI).isEmpty());
        contact(null, null, "Dan", false, "+400");
        recorder.none();
    }

    @Test
    public void configsWithFewerColumnsLoadWhatTheyAsk() throws Exception {
        long ann = contact(null, null, "Ann Beth Lee", false, "+100");
        ContentValues middle = new ContentValues();
        middle.put(Data.DATA5, "Beth");
        // Sets the middle name on the name row, so the config that loads names must return it.
        resolver.update(Data.CONTENT_URI, middle, Data.MIMETYPE + "=?", new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        ContentValues im = new ContentValues();
        im.put(Data.RAW_CONTACT_ID, ann);
        im.put(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        im.put(Data.DATA1, "ann");
        im.put(Data.DATA5, CommonDataKinds.Im.PROTOCOL_CUSTOM);
        im.put(Data.DATA6, "Tox");
        resolver.insert(Data.CONTENT_URI, im);
        // Three configs that each ask for a different set of columns, as the assertions below
        // show.
        long noDisplayName = 0x0000001E00000105L;
        long nameAndIm = 0x0000001F00000104L;
        long contactsOnly = 0x0000001F00000000L;
        service.startListenContacts(noDisplayName);
        service.startListenContacts(nameAndIm);
        service.startListenContacts(contactsOnly);
        recorder.next("accounts");

        // Payloads come back in the order the configs were requested.
        Payload phones = recorder.next("loaded");
        assertEquals(noDisplayName, phones.id);
        assertTrue(describe(contacts(phones), "").contains("number=+100"));
        Payload names = recorder.next("loaded");
        assertEquals(nameAndIm, names.id);
        String tree = describe(contacts(names), "");
        assertTrue(tree, tree.contains("middleName=\"Beth\"") && tree.contains("customProtocol=Tox"));
        Payload details = recorder.next("loaded");
        assertEquals(contactsOnly, details.id);
        // After the Details rows are dropped, only the root and Ann's contact remain, so this
        // config loads no other data rows.
        assertEquals("1 ContactsDataTree " + contactsOnly + "\n  1 ContactDataTree " + ann + "\n",
                describe(contacts(details), "").replaceAll("    1 Details.*\n", ""));
    }

    @Test
    public void groupsComeThenDeltasUntilStopped() throws Exception {
        // Friends exists in accounts a and b, next to a "Starred in Android" group and a system
        // group. The snapshot is expected to hold one Friends group that joins both raw groups,
        // {1:1} and {2:2}, and nothing else.
        group("a", "Friends", null);
        group("b", "Friends", null);
        group("a", "Starred in Android", null);
        group("a", "My Contacts", "Contacts");
        service.startListenGroups();
        Payload loaded = recorder.next("loaded");
        assertEquals(DataCollection.TYPE_GROUPS, loaded.type);
        GroupsArrayDataTree groups = GroupsArrayDataTree.parseSnapshot(snapshot(loaded.data, GroupsCollection.MAGIC));
        long friends = service.getGroupId("Friends", null);
        assertEquals("1 Group[id=" + friends + " title=Friends isVisible=true systemId=null rawGroups=[{1:1}, {2:2}]]\n",
                describe(groups.getChildren().get(0), ""));
        assertEquals(1, groups.getChildren().size());
        // the snapshot reads back as it was written
        GroupsCollection restored = new GroupsCollection(resolver);
        // initWithSnapshot takes the whole payload, magic included, and returns true when it
        // reads.
        assertTrue(restored.initWithSnapshot(new DataInputStream(new ByteArrayInputStream(loaded.data))));

        group("a", "Family", null);
        Payload delta = recorder.next("changed");
        // The new group is raw row 5, the fifth group inserted, and arrives as an added node under
        // a changed root.
        assertEquals("2 GroupsArrayDataTree 0\n  1 Group[id=" + service.getGroupId("Family", null)
                + " title=Family isVisible=true systemId=null rawGroups=[{1:5}]]\n",
                describe(GroupsArrayDataTree.parseSnapshot(snapshot(delta.data, GroupsCollection.MAGIC)), ""));

        service.stopListenGroups();
        assertTrue(shadowOf(resolver).getContentObservers(ContactsContract.Groups.CONTENT_URI).isEmpty());
        group("a", "Work", null);
        recorder.none();
    }

    @Test
    public void stoppingGroupsDuringASyncLeavesNothingDue() throws Exception {
        deviceAccounts();
        // Requests a sync for Ann's account before groups are listened to, so the group change
        // below happens while that sync is requested.
        ContentResolver.requestSync(new Account("ann@example.com", SYNC_TYPE), ContactsContract.AUTHORITY, new Bundle());
        service.startListenGroups();
        recorder.next("loaded");
        group("a", "Friends", null);
        // Gives the group observer time to react to the new group before listening stops.
        Thread.sleep(500);
        service.stopListenGroups();
        // Nothing may arrive once listening has stopped, and the service must still answer
        // loadAccounts afterwards.
        recorder.none();
        service.loadAccounts();
        recorder.next("accounts");
    }

    @Test
    public void aSnapshotOfWholeChunksKeepsItsLastChunk() {
        // magic, version, the root node and the end of its children: 19 bytes
        ChunkOutputStream.MAX_CHUNK_SIZE_BYTES = 19;
        // When the snapshot exactly fills the chunk size, it must stay one chunk of 19 bytes, not
        // a full chunk followed by an empty one.
        ChunkOutputStream.ChunkData data = new AccountsArrayDataTree().getSnapshotBytes();
        assertEquals(1, data.count());
        assertEquals(19, data.length());
    }

    @Test
    public void loadContactGivesOneContactOrNone() throws Exception {
        contact(null, null, "Ann", false, "+100");
        long bob = contact(null, null, "Bob", false, "+200");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(service.loadContact(bob)));
        // loadContact's bytes begin with a positive int, which is read here and skipped before the
        // tree.
        assertTrue(in.readInt() > 0);
        String tree = describe(ContactsDataTree.parseSnapshot(in), "");
        // The root id of a single-contact reply is the same value as ALL, and only Bob's subtree
        // is in it.
        assertTrue(tree, tree.startsWith("1 ContactsDataTree " + 0x1F00003FFFL + "\n  1 ContactDataTree " + bob + "\n"));
        assertTrue(tree, tree.contains("number=+200") && !tree.contains("+100"));

        in = new DataInputStream(new ByteArrayInputStream(service.loadContact(999)));
        in.readInt();
        assertTrue(ContactsDataTree.parseSnapshot(in).getChildren().isEmpty());
        assertEquals(0, in.available());
    }

    /** Each kind as "mime fields|types", with its fields as column=title and types as value=label/max[/yearOptional]. */
    static List<String> schema(byte[] data) throws Exception {
        // Reads the getEditSchema format. A leading true is followed by kinds, each preceded by
        // true and made of a mime type, a type byte, max, a structured flag and, for events, a
        // time flag. Next come fields (column, title, skipped int) and types (value, label, max
        // and, for events, yearOptional). Every list ends with false.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        List<String> kinds = new ArrayList<String>();
        assertTrue(in.readBoolean());
        while (in.readBoolean()) {
            StringBuilder kind = new StringBuilder(str(in));
            boolean event = in.readByte() == ContactsDataTree.TYPE_EVENT;
            kind.append(" max=").append(in.readInt()).append(in.readBoolean() ? " structured" : "");
            if (event)
                kind.append(in.readBoolean() ? " time" : "");
            while (in.readBoolean()) {
                kind.append(' ').append(str(in)).append('=').append(str(in));
                in.readInt();
            }
            kind.append(" |");
            while (in.readBoolean()) {
                kind.append(' ').append(in.readByte()).append('=').append(str(in)).append('/').append(in.readInt());
                if (event)
                    kind.append(in.readBoolean() ? "/yearOptional" : "");
            }
            kinds.add(kind.toString());
        }
        assertEquals(0, in.available());
        return kinds;
    }

    static String str(DataInputStream in) throws Exception {
        // A nullable string is a presence flag followed by the UTF text.
        return in.readBoolean() ? in.readUTF() : null;
    }

    @Test
    public void editSchemaIsGivenForKnownAccountTypes() throws Exception {
        deviceAccounts();
        List<String> kinds = schema(service.getEditSchema(SYNC_TYPE, null));
        // The writable account type gets 14 kinds; the name comes first, the phone second and the
        // event eleventh.
        assertEquals(14, kinds.size());
        assertTrue(kinds.get(0), kinds.get(0).startsWith(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + " max=1 structured data1=Name data4=Name prefix data2=Given name"));
        assertTrue(kinds.get(1), kinds.get(1).startsWith(CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + " max=-1 data1=Phone | 0=Mobile/-1 1=Home/-1 2=Work/-1"));
        assertEquals(CommonDataKinds.Event.CONTENT_ITEM_TYPE + " max=-1 data1=Events | 0=Birthday/1/yearOptional"
                + " 1=Anniversary/-1 2=Other/-1 3=Custom/-1", kinds.get(10));

        // The read-only type gets a single false byte, which means no kinds, while unknown types
        // and the calendar type get null.
        assertArrayEquals(new byte[] {0}, service.getEditSchema("com.example.readonly", null));
        assertNull(service.getEditSchema("com.example.unknown", null));
        assertNull(service.getEditSchema("com.example.calendar", null));
    }

    @Test
    public void callsCrossTheBinderByParcel() throws Exception {
        contact(null, null, "Ann", false, "+100");
        final IBinder local = service.asBinder();
        // This wrapper Binder gives asInterface no local interface to find, so it returns a proxy.
        // Every call then goes through Parcels and the forwarded transact, including callbacks
        // registered through it.
        IContactsService2 remote = IContactsService2.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
        Recorder other = new Recorder();
        remote.registerCallback(other);
        remote.startListenContacts(ALL);
        other.next("accounts");
        assertEquals(ALL, other.next("loaded").id);
        assertEquals(service.getGroupId("Friends", "sys"), remote.getGroupId("Friends", "sys"));
        assertArrayEquals(service.getEditSchema(null, null), remote.getEditSchema(null, null));
        assertEquals(service.loadContact(1).length, remote.loadContact(1).length);
        remote.unregisterCallback(other);
        service.unregisterCallback(recorder);
        // Once both recorders are unregistered, no callback may remain.
        assertFalse(service2.callbacksHelper.hasRegisteredCallbacks());
    }

    @Test
    public void unbindingStopsThreadsAndObservers() throws Exception {
        deviceAccounts();
        service.startListenContacts(ALL);
        service.startListenGroups();
        // The three handler threads are taken before unbinding, because onUnbind is expected to
        // end them.
        List<Thread> threads = List.of(service2.contactsHandler.getLooper().getThread(),
                service2.observerHandler.getLooper().getThread(), service2.snapshotHandler.getLooper().getThread());

        service2.onUnbind(intent);
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
        // Unbinding must also drop the observers on the data, contacts and groups URIs and the
        // account manager listeners.
        assertTrue(shadowOf(resolver).getContentObservers(Data.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(resolver).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(resolver).getContentObservers(ContactsContract.Groups.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(AccountManager.get(app)).getListeners().isEmpty());
    }
}
