/*
 * An Android bound service that mirrors contacts, groups and accounts from the system contacts
 * provider and pushes them to registered remote callbacks. Clients bind with the IContactsService2
 * action and call through ContactsServiceStub2 to start or stop listening per config number, load
 * accounts, load one contact or fetch an account type's edit schema. Three HandlerThreads split
 * the work. Content observers post into ObserverHandler, which debounces bursts of changes and
 * then asks ContactsHandler to reload, and ContactsHandler reports full data or deltas through
 * callbacksHelper. SnapshotHandler writes the results to cache files, and at startup those files
 * are replayed under startupMonitor before a delayed real reload.
 */
package com.norvolin.contacts2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torbedor.util.FileUtils;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.accounts.model.AccountType;
import com.norvolin.contacts2.accounts.model.AccountTypeManager;
import com.norvolin.contacts2.accounts.model.AccountWithDataSet;
import com.norvolin.contacts2.accounts.model.AccountsTypeManagerListener;
import com.norvolin.contacts2.accounts.model.DataKind;
import com.norvolin.contacts2.accounts.model.EditField;
import com.norvolin.contacts2.accounts.model.EditType;
import com.norvolin.contacts2.accounts.model.KindParser;
import com.norvolin.contacts2.datatree.AbstractDataTree;
import com.norvolin.contacts2.datatree.AccountsArrayDataTree;
import com.norvolin.contacts2.datatree.ContactsConfig;
import com.norvolin.contacts2.datatree.ContactsDataTree;
import com.norvolin.contacts2.datatree.DataCollection;
import com.norvolin.contacts2.datatree.PrimitiveDataTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides being bound, the service implements JContactsService2 so startService and stopService
 * can be driven directly, and AccountsTypeManagerListener so account type reloads feed into the
 * same debounce path as provider changes.
 */
@SuppressWarnings("unchecked")
public class ContactsService2 extends Service implements JContactsService2, AccountsTypeManagerListener {

    /**
     * Active contact collections keyed by config number; the LinkedHashMap keeps insertion order,
     * so reloadAll walks collections in the order startListenContacts first saw their configs. It
     * is read and written only inside synchronized methods of the service.
     */
    private final Map<Long, ContactsCollection> contacts = new LinkedHashMap<Long, ContactsCollection>();
    /**
     * Account trees keyed by account id cast to int, rebuilt by each loadAccounts call; ids no
     * longer reported by the account manager are dropped there.
     */
    private final SparseArray<AccountDataTree> accountsById = new SparseArray<AccountDataTree>();
    /**
     * Serializes loadAccounts, which can run both from the MSG_DO_LOAD_ACCOUNTS handler and from
     * reloadDataCollection when the accounts generation moved during a reload.
     */
    private final Object accountsMonitor = new Object();

    /**
     * True while a client is bound with the IContactsService2 action; onUnbind stops the whole
     * service once it turns false.
     */
    volatile boolean contactsServiceIsBound = false;
    /**
     * Lets onBind skip a second startService and lets stopService tear down handlers and observers
     * only once.
     */
    volatile boolean serviceIsStarted = false;

    Context context;
    ContentResolver contentResolver;
    AccountManager accountManager;
    Resources res;
    JContactsCallbacksHelper2 callbacksHelper;
    ContactsHandler contactsHandler;
    ObserverHandler observerHandler;
    SnapshotHandler snapshotHandler;
    /**
     * Held while cached snapshots are read at startup and while SnapshotHandler writes them, so a
     * restore never reads a file that is being rewritten; it also guards accountsInitialized,
     * initializedContactsConfigs and accountsWereLoadedFromFile.
     */
    final Object startupMonitor = new Object();
    /**
     * Set only after accounts were restored from the cache file; tryLoadContactsFromFile refuses
     * to use a contacts snapshot unless this is true, so cached contacts are shown only alongside
     * cached accounts.
     */
    boolean accountsWereLoadedFromFile = false;
    AccountTypeManager accountTypeManager;

    public static final AtomicInteger queryNumber = new AtomicInteger(0);

    /**
     * Non-null exactly while registered with the content resolver; startListenContacts and
     * stopListenContacts use null as "not observing".
     */
    private volatile ContactsObserver2 contactsObserver;
    /**
     * Non-null between startListenGroups and stopListenGroups; the groups reload handler reads it
     * into a local first, so a reload queued before a stop is dropped.
     */
    private GroupsCollection groupsCollection;
    private volatile GroupsObserver groupsObserver;

    private static final Logger logger = Loggers.getLogger(ContactsService2.class.getName());

    @Override
    public synchronized IBinder onBind(Intent intent) {
        String action = intent.getAction();
        logd("onBind >>> " + action);
        IBinder result = null;
        // Only this action yields a binder; any other action gets null but still starts the
        // service below.
        if (IContactsService2.class.getName().equals(action)) {
            contactsServiceIsBound = true;
            result = contactsServiceBinder;
        }
        if(!serviceIsStarted){
            // the service may be bound before startService() was called, so start it here:
            startService(getApplicationContext(), getContentResolver(), getResources(), new ContactsCallbacksHelper2());
        }
        // The helper created above is the one registerCallback and unregisterCallback later cast
        // to ContactsCallbacksHelper2.
        logd("onBind <<< " + action + ", return " + result);
        return result;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        final String action = intent.getAction();
        logd("onUnbind >>> " + action);
        // Only the IContactsService2 action clears the bound flag, and because there is a single
        // flag the first such unbind stops the service even if other clients remain.
        if (IContactsService2.class.getName().equals(action)) {
            contactsServiceIsBound = false;
        }
        if (!contactsServiceIsBound) {
            stopService();
        }
        // Returning false means the next bind goes through onBind again, which restarts the
        // service through the serviceIsStarted check.
        logd("onUnbind <<< " + action);
        // return true from here to get onRebind() call on next rebind:
        return false;
    }

    @Override
    public synchronized void startService(Context context, ContentResolver contentResolver, Resources res, JContactsCallbacksHelper2 callbacksHelper) {
        logd("startService >>>");
        // All fields are stored before the handlers start, because the handler threads read
        // context, callbacksHelper and accountManager as soon as messages arrive.
        this.context = context;
        this.contentResolver = contentResolver;
        this.accountManager = AccountManager.get(context);
        this.res = res;
        this.callbacksHelper = callbacksHelper;

        // Handlers exist before serviceIsStarted turns true, so startListen calls that follow a
        // start find a non-null contactsHandler and can post reloads.
        startHandler();
        accountTypeManager = AccountTypeManager.getInstance(this.context);
        logd("startService <<<");
        serviceIsStarted = true;
    }

    @Override
    public synchronized void stopService() {
        logd("stopService >>>");
        // Observers are unregistered before the loopers quit, so provider changes stop arriving
        // before their target handler disappears.
        if (serviceIsStarted) {
            stopObservingContacts();
            stopObservingGroups();
            stopHandler();
            serviceIsStarted = false;
        }
        accountTypeManager.dispose();
        logd("stopService <<<");
    }

    /**
     * Idempotent: each handler is created only when its field is null. The observer and worker
     * handlers are created together, keyed on contactsHandler alone.
     */
    private synchronized void startHandler() {
        logd("startHandler >>>");
        // start content observer handler:
        if (contactsHandler == null) {
            HandlerThread thread = new HandlerThread("ContactsService2.Observer");
            thread.start();
            // Change notifications are debounced by 1000 ms normally and by 15000 ms while a
            // contacts sync is active; see ObserverHandler.handleMessage.
            observerHandler = new ObserverHandler(thread.getLooper(), 1000 /*threshold in ms*/, 15000/*sync threshold in ms*/);

            // start main packet handler:
            HandlerThread handlerThread = new HandlerThread("ContentService2.Worker", 1);
            handlerThread.start();
            contactsHandler = new ContactsHandler(handlerThread.getLooper());
        }
        // start snapshot/background handler:
        if(snapshotHandler == null){
            HandlerThread thread = new HandlerThread("ContactsService2.Snapshots", 1);
            thread.start();
            snapshotHandler = new SnapshotHandler(thread.getLooper());
        }
        logd("startHandler <<<");
    }

    private synchronized void stopHandler() {
        // Each looper is quit and its queue cleared, then the field is nulled; callers copy these
        // fields into locals and null-check them, so a post after this point is skipped instead of
        // landing on a dead thread.
        if (observerHandler != null) {
            observerHandler.getLooper().quit();
            observerHandler.removeCallbacksAndMessages(null);
            observerHandler = null;
        }
        if (contactsHandler != null) {
            contactsHandler.getLooper().quit();
            contactsHandler.removeCallbacksAndMessages(null);
            contactsHandler = null;
        }
        if (snapshotHandler != null){
            snapshotHandler.getLooper().quit();
            snapshotHandler.removeCallbacksAndMessages(null);
            snapshotHandler = null;
        }
    }

    /**
     * The observer's onChange runs on the observer thread because it is built with
     * observerHandler; passing true also reports changes on URIs below Groups.CONTENT_URI.
     */
    private synchronized void startObservingGroups(){
        logd("startObservingGroups >>>");
        if(groupsObserver == null){
            groupsObserver = new GroupsObserver(observerHandler);
            contentResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true, groupsObserver);
        }
        logd("startObservingGroups <<<");
    }

    private synchronized void stopObservingGroups(){
        logd("stopObservingGroups >>>");
        if(groupsObserver != null){
            contentResolver.unregisterContentObserver(groupsObserver);
            groupsObserver = null;
        }
        logd("stopObservingGroups <<<");
    }

    /**
     * One observer instance is registered for both the Contacts and Data URIs, so a change to
     * either starts the same debounced reload of all contact collections.
     */
    private synchronized void startObservingContacts() {
        logd("startObservingContacts >>>");
        if (contactsObserver == null) {
            contactsObserver = new ContactsObserver2(observerHandler);
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            contentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactsObserver);
        }
        logd("startObservingContacts <<<");
    }

    private synchronized void stopObservingContacts() {
        logd("stopObservingContacts >>>");
        if (contactsObserver != null) {
            logd("stopObservingContacts: stopping the contacts observer thread...");
            contentResolver.unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }
        logd("stopObservingContacts <<<");
    }

    /**
     * Writes a hex dump to the debug log in lines of 32 bytes, each byte as two lowercase hex
     * digits. One space follows every 4th byte, one more every 8th and two more every 16th; after
     * the 16th byte (i+1 = 16) all three match, giving four spaces. A null array logs the prefix
     * followed by NULL.
     */
    private static void logBytes(String prefix, byte[] data){
        if(Loggers.isLoggingEnabled()){
            if(data == null){
                logger.d(prefix + " NULL");
            }else{
                StringBuilder sb = new StringBuilder();
                sb.append(prefix).append(' ');
                for(int i = 0; i < data.length; ++i){
                    int b = data[i];
                    // Turns the signed byte into 0..255 so negative values print as two digits:
                    // byte -1 becomes 255 and prints "ff", byte 10 prints "0a" thanks to the
                    // padding below.
                    if(b < 0) b += 256;
                    if(b < 16){
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(b));
                    if((i + 1) % 4 == 0){
                        // add space for better readabilty
                        sb.append(' ');
                    }
                    if((i + 1) % 8 == 0){
                        // add space for better readabilty
                        sb.append(' ');
                    }
                    if((i + 1) % 16 == 0){
                        // add space for better readabilty
                        sb.append("  ");
                    }
                    // A full line of 32 bytes is flushed and the builder restarted with the prefix
                    // for the next line.
                    if((i+1) % 32 == 0){
                        logger.d(sb.toString());
                        sb.setLength(0);
                        sb.append(prefix).append(' ');
                    }
                }
                // The last bytes that do not fill a whole line are logged as well.
                if(data.length % 32 != 0){
                    logger.d(sb.toString());
                }
            }
        }
    }

    /**
     * The first call for a config creates its collection and posts a reload that may restore from
     * the cache file; a repeat call for the same config creates nothing and posts nothing, but
     * still starts the observer if it was stopped.
     */
    @Override
    public synchronized void startListenContacts(long config) {
        logger.d("startListenContacts >>> config=0x" + Long.toHexString(config));

        ContactsCollection contactsCollection = null;
        if (!contacts.containsKey(config)) {
            ContactsConfig contactsConfig = ContactsConfig.fromConfigNumber(config);
            contactsCollection = new ContactsCollection(context, contactsConfig);
            contacts.put(config, contactsCollection);
        }

        if (contactsObserver == null) {
            startObservingContacts();
        }

        // The handler is read into a local because stopHandler can null the field; a null handler
        // here means no initial load is posted.
        final ContactsHandler handler = contactsHandler;
        if (contactsCollection != null && handler != null) {
            handler.postReload(contactsCollection, true);
        }
        logger.d("startListenContacts <<<");
    }

    /**
     * Returns true only when a cached contacts snapshot was restored and announced; on false the
     * caller does a full provider reload. Each config gets a single attempt per service instance,
     * because the config is recorded before any other check, so even an attempt rejected for
     * uninitialized accounts is never retried.
     */
    private boolean tryLoadContactsFromFile(ContactsCollection contactsCollection) {
        synchronized (startupMonitor){
            ContactsConfig contactsConfig = contactsCollection.getConfig();
            long config = contactsConfig.configNumber;
            logger.d("tryLoadContactsFromFile >>> config=0x" + Long.toHexString(config));
            if(initializedContactsConfigs.contains(config)){
                logger.d("tryLoadContactsFromFile <<< already initialized");
                return false;
            }
            initializedContactsConfigs.add(config);
            // Contacts snapshots are only trusted after the accounts step has run and succeeded
            // from the cache, so a cache read by a startup that reloaded accounts from the
            // provider is ignored.
            if(!accountsInitialized){
                logger.e("tryLoadContactsFromFile <<< accounts aren't yet initialized!!!");
                return false;
            }
            if(!accountsWereLoadedFromFile){
                logger.w("tryLoadContactsFromFile <<< accounts were NOT loaded from file, contacts need to be reloaded");
                return false;
            }
            logger.d("tryLoadContactsFromFile: accounts were loaded from file, we may try to load contacts from file...");
            final byte[] snapshot = SnapshotUtils.tryReadFromFile(context, contactsConfig.filename);
            if(snapshot == null){
                logger.w("tryLoadContactsFromFile <<< snapshot file not found, post reloading contacts...");
                return false;
            }

            logger.d("tryLoadContactsFromFile: contacts snapshot loaded from file, trying to initialize collection...");
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(snapshot));
            // A snapshot that fails to parse falls back to a full reload, just like a missing
            // file.
            if (!contactsCollection.initWithSnapshot(dis)){
                logger.w("tryLoadContactsFromFile <<< failed to restore contacts from snapshot, post reloading contacts...");
                return false;
            }
            // The restored bytes are sent as-is to the callbacks, with 0 as the query number.
            callbacksHelper.notifyDataLoaded(DataCollection.TYPE_CONTACTS, config, contactsCollection.getGeneration(),
                    new ChunkOutputStream.ChunkDataFromBytes(snapshot), 0);
            final ContactsHandler handler = contactsHandler;
            if (handler != null) {
                // This delayed message is built without arg1, so arg1 is 0 and the reload 15 s
                // later goes to the provider instead of the file.
                handler.postReloadDelayed(contactsCollection, 15000);
            }
            logger.d("tryLoadContactsFromFile <<< contacts successfully loaded from file");
            return true;
        }
    }

    /**
     * Removes the collection for this config and drops its queued reloads, including a delayed
     * refresh posted after a cache restore; removing the last config unregisters the contacts
     * observer.
     */
    @Override
    public synchronized void stopListenContacts(long config) {
        logger.d("stopListenContacts: config=0x" + Long.toHexString(config));
        ContactsCollection contactsCollection = null;
        if (contacts.containsKey(config)) {
            contactsCollection = contacts.remove(config);
        }

        final ContactsHandler handler = contactsHandler;
        if (contactsCollection != null && handler != null) {
            // removeMessages with an object matches by identity, so only messages for this exact
            // collection instance are removed.
            handler.removeMessages(ContactsHandler.MSG_DO_RELOAD_ONE, contactsCollection);
        }

        if (contacts.size() == 0) {
            if (contactsObserver != null) {
                stopObservingContacts();
            }
        }
    }

    /**
     * Only the first call creates the collection, registers the groups observer and posts a plain
     * reload; later calls are no-ops until stopListenGroups clears the collection.
     */
    @Override
    public synchronized void startListenGroups(){
        logger.d("startListenGroups >>>");
        if(groupsCollection == null){
            groupsCollection = new GroupsCollection(contentResolver);
            startObservingGroups();
            final ContactsHandler handler = this.contactsHandler;
            if(handler != null){
                handler.postReloadGroups(false);
            }
        }
        logger.d("startListenGroups <<<");
    }

    @Override
    public synchronized void stopListenGroups(){
        logger.d("stopListenGroups >>>");
        // Queued group work on both handlers is removed before the collection is nulled: the
        // worker's reloads plus the observer's incoming, debounced and after-sync messages, so no
        // reload for the stopped listener is scheduled later.
        if(groupsCollection != null){
            stopObservingGroups();
            final ContactsHandler handler = this.contactsHandler;
            if(handler != null){
                handler.removeMessages(ContactsHandler.MSG_DO_RELOAD_GROUPS);
            }
            final ObserverHandler oHandler = observerHandler;
            if(oHandler != null){
                oHandler.removeMessages(ObserverHandler.MSG_INCOMING_ON_CHANGE_GROUPS);
                oHandler.removeMessages(ObserverHandler.MSG_DO_CHANGE_GROUPS);
                oHandler.removeMessages(ObserverHandler.MSG_DO_CHANGE_GROUPS_AFTER_SYNC);
            }
            groupsCollection = null;
        }
        logger.d("stopListenGroups <<<");
    }

    /**
     * Worker that runs all reloads on one thread, so collection reloads, account loads and the
     * callbacks they trigger never overlap with each other.
     */
    public class ContactsHandler extends Handler {
        static final int MSG_DO_RELOAD_ALL = 2;
        static final int MSG_DO_RELOAD_ONE = 3;
        static final int MSG_DO_LOAD_ACCOUNTS = 4;
        static final int MSG_DO_RELOAD_GROUPS = 5;

        public ContactsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DO_RELOAD_ALL: {
                // One reload of all collections covers every queued request, so the rest are
                // dropped. A sync-driven post clears queued plain ones first, and if a plain
                // request is queued after a sync one, handling the sync one removes it here.
                removeMessages(MSG_DO_RELOAD_ALL); // ensure no duplicates
                boolean afterSync = msg.arg1 != 0;
                logger.d("ContactsHandler: doReloadAll");
                reloadAll(afterSync);
                break;
            }
            case MSG_DO_RELOAD_ONE: {
                logger.d("ContactsHandler: doReloadOne");
                // arg1 is 1 only for the first load posted by startListenContacts; delayed
                // refreshes carry 0 and go straight to the provider.
                boolean tryLoadFromFile = msg.arg1 != 0;
                if (tryLoadFromFile) {
                    if (tryLoadContactsFromFile((ContactsCollection) msg.obj)) {
                        // contacts were successfully loaded from file
                        break;
                    }
                }
                // No dedupe here, because each queued message targets a different collection.
                reloadDataCollection((ContactsCollection) msg.obj, false);
                break;
            }
            case MSG_DO_LOAD_ACCOUNTS: {
                // Accounts are reloaded whole, so duplicates queued meanwhile are discarded.
                removeMessages(MSG_DO_LOAD_ACCOUNTS); // ensure no duplicates
                logger.d("ContactsHandler: doLoadAccounts");
                // Loads accounts and notifies callbacks:
                callbacksHelper.notifyAccountsLoaded(loadAccounts());
                break;
            }
            case MSG_DO_RELOAD_GROUPS:{
                removeMessages(MSG_DO_RELOAD_GROUPS);
                final boolean afterSync = msg.arg1 != 0;
                logger.d("ContactsHandler: doReloadGroups");
                // The afterSync flag is passed as doResetData, so a reload after a sync sends the
                // full data and not a delta. Groups stopped in the meantime are not reloaded.
                final GroupsCollection groups = groupsCollection;
                if (groups != null) {
                    reloadDataCollection(groups, afterSync);
                }
                break;
            }
            default:
                break;
            }
        }

        /** post reload of a single Collection */
        void postReload(ContactsCollection collection, boolean tryLoadFromFile) {
            logger.d("ContactsHandler.postReload: " + collection + " tryLoadFromFile=" + tryLoadFromFile);
            try {
                sendMessage(Message.obtain(this, MSG_DO_RELOAD_ONE, (tryLoadFromFile ? 1 : 0), 0, collection));
            } catch (Throwable th) {
                // ignored
            }
        }
        
        /** post delayed reload of a single Collection */
        void postReloadDelayed(ContactsCollection collection, long delay) {
            logger.d("ContactsHandler.postReloadDelayed: " + collection + ", delayMs=" + delay);
            try {
                sendMessageDelayed(Message.obtain(this, MSG_DO_RELOAD_ONE, collection), delay);
            } catch (Throwable th) {
                // ignored
            }
        }
        
        /**
         * Posts a groups reload with afterSync in arg1; the handler passes it on as doResetData.
         */
        void postReloadGroups(boolean afterSync){
            logger.d("ContactsHandler.postReloadGroups");
            try{
                // A reload after a sync resets the data, so it takes the place of a queued plain one.
                if(afterSync) removeMessages(MSG_DO_RELOAD_GROUPS);
                sendMessage(Message.obtain(this, MSG_DO_RELOAD_GROUPS, (afterSync ? 1 : 0), 0));
            }catch(Throwable th){
                // ignored
            }
        }

        /** post reload of all contacts collections */
        void postReloadContacts(boolean afterSync) {
            logger.d("ContactsHandler.postReloadContacts");
            try {
                // A reload after a sync resets the data, so it takes the place of a queued plain one.
                if (afterSync) removeMessages(MSG_DO_RELOAD_ALL);
                sendMessage(Message.obtain(this, MSG_DO_RELOAD_ALL, (afterSync ? 1 : 0), 0));
            } catch (Throwable th) {
                // ignored
            }
        }
        
        /** post reload of accounts */
        void postReloadAccounts() {
            logger.d("ContactsHandler.postReloadAccounts");
            try {
                sendEmptyMessage(MSG_DO_LOAD_ACCOUNTS);
            } catch (Throwable th) {
                // ignored
            }
        }

        /** post delayed reload of accounts */
        void postReloadAccountsDelayed(long delay) {
            logger.d("ContactsHandler.postReloadAccountsDelayed: delayMs=" + delay);
            try {
                sendEmptyMessageDelayed(MSG_DO_LOAD_ACCOUNTS, delay);
            } catch (Throwable th) {
                // ignored
            }
        }
    }

    /**
     * Two-stage trailing debounce. An incoming change schedules a delayed DO message, and a DO
     * message acts only if no newer one of its kind is still queued, so the reload fires once,
     * thresholdMs after the last change. With changes at 0, 400 and 900 ms, DO messages run at
     * 1000, 1400 and 1900 ms, and only the last posts a reload.
     */
    class ObserverHandler extends Handler {
        final static int MSG_INCOMING_ON_CHANGE_CONTACTS = 1;
        final static int MSG_INCOMING_ON_CHANGE_GROUPS = 2;
        final static int MSG_INCOMING_ON_CHANGE_ACCOUNTS = 3;
        final static int MSG_DO_CHANGE_CONTACTS = 4;
        final static int MSG_DO_CHANGE_GROUPS = 5;
        final static int MSG_DO_CHANGE_ACCOUNTS = 6;
        final static int MSG_DO_CHANGE_CONTACTS_AFTER_SYNC = 7;
        final static int MSG_DO_CHANGE_GROUPS_AFTER_SYNC = 8;

        /**
         * Debounce delay used when no contacts sync is running.
         */
        private final long thresholdMs;
        /**
         * Longer debounce used while any account is syncing contacts, so a sync's stream of
         * changes produces a single reset reload.
         */
        private final long syncThresholdMs;

        ObserverHandler(Looper looper, long thresholdMs, long syncThresholdMs) {
            super(looper);
            this.thresholdMs = thresholdMs;
            this.syncThresholdMs = syncThresholdMs;
        }

        @Override
        public void handleMessage(Message msg) {
            final ContactsHandler contactsHandler = ContactsService2.this.contactsHandler;
            switch (msg.what) {
            case MSG_INCOMING_ON_CHANGE_CONTACTS: {
                // Polls the sync state for each change; during a sync the AFTER_SYNC variant is
                // used, which later makes reloads send full data.
                if (isContactsSyncActive()) {
                    sendEmptyMessageDelayed(MSG_DO_CHANGE_CONTACTS_AFTER_SYNC,
                            syncThresholdMs);
                } else {
                    sendEmptyMessageDelayed(MSG_DO_CHANGE_CONTACTS, thresholdMs);
                }
                break;
            }
            case MSG_DO_CHANGE_CONTACTS: {
                // A plain trigger also yields to a pending after-sync one, so the full-data reload
                // wins when both kinds are queued.
                if (!hasMessages(MSG_DO_CHANGE_CONTACTS)
                        && !hasMessages(MSG_DO_CHANGE_CONTACTS_AFTER_SYNC)
                        && contactsHandler != null) {
                    contactsHandler.postReloadContacts(false);
                }
                break;
            }
            case MSG_DO_CHANGE_CONTACTS_AFTER_SYNC: {
                // Only newer after-sync triggers suppress this one; it posts a reset reload of all
                // contacts.
                if (!hasMessages(MSG_DO_CHANGE_CONTACTS_AFTER_SYNC)
                        && contactsHandler != null) {
                    contactsHandler.postReloadContacts(true);
                }
                break;
            }
            case MSG_INCOMING_ON_CHANGE_GROUPS: {
                if (isContactsSyncActive()) {
                    sendEmptyMessageDelayed(MSG_DO_CHANGE_GROUPS_AFTER_SYNC,
                            syncThresholdMs);
                } else {
                    sendEmptyMessageDelayed(MSG_DO_CHANGE_GROUPS, thresholdMs);
                }
                break;
            }
            // Same debounce as contacts, applied to groups.
            case MSG_DO_CHANGE_GROUPS: {
                if (!hasMessages(MSG_DO_CHANGE_GROUPS)
                        && !hasMessages(MSG_DO_CHANGE_GROUPS_AFTER_SYNC)
                        && contactsHandler != null) {
                    contactsHandler.postReloadGroups(false);
                }
                break;
            }
            case MSG_DO_CHANGE_GROUPS_AFTER_SYNC: {
                if (!hasMessages(MSG_DO_CHANGE_GROUPS_AFTER_SYNC)
                        && contactsHandler != null) {
                    contactsHandler.postReloadGroups(true);
                }
                break;
            }
            case MSG_INCOMING_ON_CHANGE_ACCOUNTS: {
                // Account changes have no sync variant; they are only debounced by thresholdMs.
                sendEmptyMessageDelayed(MSG_DO_CHANGE_ACCOUNTS, thresholdMs);
                break;
            }
            case MSG_DO_CHANGE_ACCOUNTS: {
                if (!hasMessages(MSG_DO_CHANGE_ACCOUNTS)
                        && contactsHandler != null) {
                    contactsHandler.postReloadAccounts();
                }
                break;
            }
            default:
                break;
            }
        }

        /**
         * Front of queue puts the change ahead of messages already waiting, so the debounce delay
         * starts from when the change arrived.
         */
        void onContactsChanged() {
            logger.d("ObserverHandler.onContactsChanged");
            // execute at front of queue:
            try {
                sendMessageAtFrontOfQueue(Message
                        .obtain(this, MSG_INCOMING_ON_CHANGE_CONTACTS));
            } catch (Throwable th) {
                // ignored
            }
        }


        /**
         * Same path as contacts, for the groups URI.
         */
        void onGroupsChanged(){
            logger.d("ObserverHandler.onGroupsChanged");
            try{
                sendMessageAtFrontOfQueue(Message.obtain(this, MSG_INCOMING_ON_CHANGE_GROUPS));
            }catch(Throwable th){
                // ignored
            }
        }
        
        /**
         * Reached from onAccountsReloaded; the debounced result is a MSG_DO_LOAD_ACCOUNTS on the
         * worker.
         */
        void onAccountsChanged() {
            logger.d("ObserverHandler.onAccountsChanged");
            // execute at front of queue:
            try {
                sendMessageAtFrontOfQueue(Message
                        .obtain(this, MSG_INCOMING_ON_CHANGE_ACCOUNTS));
            } catch (Throwable th) {
                // ignored
            }
        }
    }

    /**
     * Forwards provider changes only while callbacks are registered, so changes made with no
     * listener trigger no reload.
     */
    class ContactsObserver2 extends ContentObserver {
        ContactsObserver2(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean hasCallbacks = callbacksHelper.hasRegisteredCallbacks();
            logd("ContactsObserver2.onChange: hasRegisteredCallbacks=" + hasCallbacks);
            // Read into a local because stopHandler can null the field between the check and the
            // call.
            final ObserverHandler handler = observerHandler;
            if (hasCallbacks && handler != null) {
                handler.onContactsChanged();
            }
        }
    }
    
    /**
     * Groups counterpart of ContactsObserver2 with the same callback gate.
     */
    class GroupsObserver extends ContentObserver{
        GroupsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean hasCallbacks = callbacksHelper.hasRegisteredCallbacks();
            logd("GroupsObserver.onChange: hasRegisteredCallbacks=" + hasCallbacks);
            final ObserverHandler handler = observerHandler;
            if (hasCallbacks && handler != null) {
                handler.onGroupsChanged();
            }
        }
    }

    /**
     * Listener hook registered by loadAccounts through setListener(this); it goes through the
     * account debounce instead of reloading inline.
     */
    @Override
	public void onAccountsReloaded() {
        logger.d("onAccountsReloaded");
        final ObserverHandler handler = observerHandler;
        if (handler != null) {
            handler.onAccountsChanged();
        }
	}

	/**
	 * Runs every active contacts collection through reloadDataCollection with the same reset flag,
	 * in the map's insertion order.
	 */
	private synchronized void reloadAll(boolean afterSync) {
        logger.d("reloadAll >>> afterSync=" + afterSync);
        for (ContactsCollection collection : contacts.values()) {
            reloadDataCollection(collection, afterSync);
        }
        logger.d("reloadAll <<<");
    }

    /**
     * Reloads one collection and reports it. After the first load, and unless doResetData is set,
     * only the latest delta is sent, and a null delta sends nothing. Otherwise the full data is
     * sent and queued for saving. If the accounts generation changed during the reload, accounts
     * are reloaded and announced before the data.
     */
    private synchronized <T extends AbstractDataTree> void reloadDataCollection(DataCollection<T> collection, boolean
            doResetData) {
        final long id = collection.getId();
        final int type = collection.getType();

        // Captured before reload so a change in account types made while the collection loads can
        // be detected below.
        final int accountsGeneration = accountTypeManager.getGenerationNumber();
        logger.d("reloadDataCollection: accountsGeneration=" + accountsGeneration);

        logger.d("reloadDataCollection >>> id=0x" + Long.toHexString(id));

        collection.reload();
        final int generation = collection.getGeneration();
        final SnapshotHandler snapshotHandler = this.snapshotHandler;
        // doResetData comes from afterSync, forcing the full-data branch even for a collection
        // that was loaded before.
        if (!collection.isFirstLoaded() && !doResetData) {
            // The collection has been updated, notify:
            ChunkOutputStream.ChunkData delta = collection.getLatestDelta();
            if (delta == null) {
                logger.d("reloadDataCollection: loaded generation " + generation + ", delta is null.");
            } else {
                logger.d("reloadDataCollection: loaded generation " + generation + ", delta size is " + delta.length() + " bytes.");
                if(snapshotHandler != null){
                    // Saving the collection rather than the delta means the file gets the
                    // collection's current data when the write runs 5 s later, not the state at
                    // this moment.
                    snapshotHandler.postSaveCollection(collection);
                }
                callbacksHelper.notifyDataChanged(type, id, generation, delta, collection.getQueryNumber());
            }
        } else {
            // The collection is first loaded
            ChunkOutputStream.ChunkData data = collection.getCurrentData();
            // Null data is logged as size 0 and neither saved nor sent.
            int dataSize = data == null ? 0 : data.length();
            logger.d("reloadDataCollection: loaded generation " + generation + ", snapshot size is " + dataSize + " bytes.");
            if(snapshotHandler != null && data != null){
                snapshotHandler.postSaveSnapshot(collection.getFilename(), data);
            }
            final int newAccountsGeneration = accountTypeManager.getGenerationNumber();
            logger.d("reloadDataCollection: accountsGeneration="
                    + accountsGeneration + " newAccountsGeneration="
                    + newAccountsGeneration);
            // Accounts are announced before the data that follows.
            if (accountsGeneration != newAccountsGeneration) {
                // Accounts changed, we need to reload and notify accounts
                callbacksHelper.notifyAccountsLoaded(loadAccounts());
            }
            if (data != null) {
                callbacksHelper.notifyDataLoaded(type, id, generation, data, collection.getQueryNumber());
            }
        }
        logger.d("reloadDataCollection <<< id=0x"
                + Long.toHexString(id));
    }

    /**
     * Builds a fresh accounts tree from the account type manager, updates accountsById, queues the
     * snapshot for the "accounts" cache file and returns it as one byte array. Ids start out
     * marked deleted and are unmarked as each account is seen: with known ids {1,2,3} and reported
     * ids {2,4}, ids 1 and 3 are removed, leaving {2,4}.
     */
    private byte[] loadAccounts() {
        synchronized (accountsMonitor) {
            logger.d("loadAccounts >>>");
            List<AccountWithDataSet> accounts = accountTypeManager
                    .getAccounts(false);
            logger.d("loadAccounts: loaded " + accounts.size() + " accounts");

            SparseIntArray deletedAccountIds = new SparseIntArray();
            // Every currently known id starts in the delete set; ids of accounts seen below are
            // taken out again.
            for (int i = 0; i < accountsById.size(); ++i) {
                int id = accountsById.keyAt(i);
                deletedAccountIds.put(id, id);
            }

            AccountsArrayDataTree root = new AccountsArrayDataTree();
            for (AccountWithDataSet it : accounts) {
                logger.d("loadAccounts: Account: " + it);
                AccountType type = accountTypeManager.getAccountType(it
                        .getAccountTypeWithDataSet());
                logger.d("loadAccounts: " + toString(type, context));
                AccountDataTree account = new AccountDataTree(it, type
                        , context);
                logger.d("loadAccounts: adding account: " + account);
                root.addAccount(account);
                // The id is cast to int because SparseArray keys are ints.
                final int id = (int) account.id;
                accountsById.put(id, account);
                deletedAccountIds.delete(id);
            }

            // delete non-existent account Ids:
            final int idCount = deletedAccountIds.size();
            for (int i = 0; i < idCount; ++i) {
                final int id = deletedAccountIds.keyAt(i);
                accountsById.delete(id);
            }
            ChunkOutputStream.ChunkData snapshot = root.getSnapshotBytes();
            final SnapshotHandler handler = snapshotHandler;
            if(handler != null){
                handler.postSaveSnapshot("accounts", snapshot);
            }
            logger.d("loadAccounts <<< " + root.getChildren().size()
                    + " accounts, " +
                    snapshot.length()
                    + " bytes");
            // Registered on each load, so later account type reloads reach onAccountsReloaded.
            accountTypeManager.setListener(this);
            // Flattens the chunked snapshot by copying each chunk at a running offset: chunks of 3
            // and 5 bytes give an 8-byte result with the second chunk starting at offset 3.
            final byte[] result = new byte[snapshot.length()];
            int offset = 0;
            for(int i = 0; i < snapshot.count(); ++i){
                System.arraycopy(snapshot.get(i), 0, result, offset, snapshot.get(i).length);
                offset += snapshot.get(i).length;
            }
            return result;
        }
    }

    /**
     * Serializes an account type's edit schema: a writable flag, then, only when writable, one
     * record per sorted DataKind, each introduced by true and made of the mime type and
     * encodeDataKind's output, followed by a closing false. A read-only type encodes as a single
     * false. Returns null if writing fails.
     */
    private byte[] encodeEditSchema(AccountType type){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Labels and titles are resolved with the service context's resources, so they come out in
        // the current locale.
        Resources res = context.getResources();
        try{
            boolean contactsWritable = type.areContactsWritable();
            dos.writeBoolean(contactsWritable);
            if(contactsWritable){
                ArrayList<DataKind> dataKinds = type.getSortedDataKinds();
                for(DataKind kind : dataKinds){
                    dos.writeBoolean(true);
                    PrimitiveDataTree
                            .writeStringMaybeNull(dos, kind.mimeType);
                    encodeDataKind(kind, dos, res);
                }
                dos.writeBoolean(false);
            }
        }catch(IOException e){
            logger.e("encodeEditSchema: " + e, e);
            return null;
        }
        finally {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
        }
        return baos.toByteArray();
    }

    /**
     * Writes one kind: the native type byte, typeOverallMax, needsStructured, and dateWithTime
     * only for events. Then field records (column, title, inputType) and type records (mapped
     * type, label, specificMax, plus year-optional for events) follow, each list as true-prefixed
     * entries closed by false. A null list writes just its closing false.
     */
    private static void encodeDataKind(DataKind dataKind, DataOutputStream dos, Resources res) throws IOException{
        // The native type chosen here decides both the extra event booleans and how each EditType
        // raw value is mapped below.
        byte nativeType = ContactsDataTree.mimeTypeToNativeDataType(dataKind.mimeType);
        dos.writeByte(nativeType);
        dos.writeInt(dataKind.typeOverallMax);
        dos.writeBoolean(dataKind.needsStructured);
        if(nativeType == ContactsDataTree.TYPE_EVENT){
            dos.writeBoolean(dataKind.dateWithTime);
        }
        List<EditField> fields = dataKind.fieldList;
        if(fields != null){
            for(EditField field : fields){
                dos.writeBoolean(true);
                PrimitiveDataTree.writeStringMaybeNull(dos, field.column);
                String title = null;
                if(field.titleRes != -1 && field.titleRes != 0){
                    // skip unset resource ids
                    title = res.getString(field.titleRes);
                }
                PrimitiveDataTree.writeStringMaybeNull(dos, title);
                dos.writeInt(field.inputType);
            }
        }
        dos.writeBoolean(false);
        List<EditType> types = dataKind.typeList;
        if(types != null){
            for(EditType type : types){
                dos.writeBoolean(true);
                int rawValue = type.rawValue;
                byte mappedValue;
                // Provider type constants are mapped to native values per kind; other kinds keep
                // the raw value cast to byte, which keeps only its low 8 bits.
                switch(nativeType){
                    case ContactsDataTree.TYPE_PHONE:
                        mappedValue = ContactsDataTree.phoneTypeToNativeLocationType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_EMAIL:
                        mappedValue = ContactsDataTree.emailTypeToNativeLocationType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_STRUCTURED_POSTAL:
                        mappedValue = ContactsDataTree.postalTypeToNativeLocationType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_IM:
                        mappedValue = ContactsDataTree.imProtocolToNativeProtocol(rawValue);
                        break;
                    case ContactsDataTree.TYPE_WEBSITE:
                        mappedValue = ContactsDataTree.websiteTypeToNativeType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_RELATION:
                        mappedValue = ContactsDataTree.relationTypeToNativeType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_SIP_ADDRESS:
                        mappedValue = ContactsDataTree.sipTypeToNativeLocationType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_NICKNAME:
                        mappedValue = ContactsDataTree.nicknameTypeToNativeType(rawValue);
                        break;
                    case ContactsDataTree.TYPE_EVENT:
                        mappedValue = ContactsDataTree.eventTypeToNativeEventType(rawValue);
                        break;
                    default:
                        mappedValue = (byte) rawValue;
                        break;
                }
                dos.writeByte(mappedValue);
                String label = null;
                if(type.labelRes != -1 && type.labelRes != 0){
                    // skip unset resource ids
                    label = res.getString(type.labelRes);
                }
                PrimitiveDataTree.writeStringMaybeNull(dos, label);
                dos.writeInt(type.specificMax);
                if(nativeType == ContactsDataTree.TYPE_EVENT){
                    // Every EditType of an event kind must be a KindParser.EventEditType;
                    // otherwise the ClassCastException escapes the IOException catch, and
                    // getEditSchema's Exception catch returns null.
                    KindParser.EventEditType eventEditType = (KindParser.EventEditType) type;
                    dos.writeBoolean(eventEditType.isYearOptional());
                }
            }
        }
        dos.writeBoolean(false);
    }

    /**
     * Logs the active and pending contacts sync state of each account, then for a null account; a
     * failing query is logged as the exception text instead of a boolean.
     */
    private void logSyncStatus(){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for(Account account : accounts){
            String iSyncActive;
            try{
                iSyncActive = Boolean.toString(ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY));
            }catch(Throwable th){
                iSyncActive = "" + th;
            }
            String iSyncPending;
            try{
                iSyncPending = Boolean.toString(ContentResolver.isSyncPending(account, ContactsContract.AUTHORITY));
            }catch(Throwable th){
                iSyncPending = "" + th;
            }
            logger.d("onContactsChanged: iSyncActive("+account.name+","+account.type+","+ ContactsContract.AUTHORITY+")=" + iSyncActive);
            logger.d("onContactsChanged: iSyncPending("+account.name+","+account.type+","+ ContactsContract.AUTHORITY+")=" + iSyncPending);
        }
        {
            String iSyncActive;
            try{
                iSyncActive = Boolean.toString(ContentResolver.isSyncActive(null, ContactsContract.AUTHORITY));
            }catch(Throwable th){
                iSyncActive = "" + th;
            }
            String iSyncPending;
            try{
                iSyncPending = Boolean.toString(ContentResolver.isSyncPending(null, ContactsContract.AUTHORITY));
            }catch(Throwable th){
                iSyncPending = "" + th;
            }
            logger.d("onContactsChanged: iSyncActive(null,"+ ContactsContract.AUTHORITY+")=" + iSyncActive);
            logger.d("onContactsChanged: iSyncPending(null,"+ ContactsContract.AUTHORITY+")=" + iSyncPending);
        }
    }

    /**
     * True as soon as any account has an active sync for the contacts authority; it is evaluated
     * on the observer thread for each incoming change.
     */
    boolean isContactsSyncActive(){
        for(Account acc : accountManager.getAccounts()){
            if(ContentResolver.isSyncActive(acc, ContactsContract.AUTHORITY)){
                return true;
            }
        }
        return false;
    }

    /**
     * Prefixes the message with the current thread's id and name, showing which of the handler
     * threads or binder threads produced it.
     */
    private static void logd(String message){
        Thread thread = Thread.currentThread();
        message = "[Thread id=" + thread.getId() +" name=" + thread.getName() + "] " + message;
        logger.d(message);
    }

    /**
     * Multi-line debug description of an account type; it calls getDisplayLabel and
     * getInviteContactActionLabel, which need the context.
     */
    private static String toString(AccountType at, Context context){
        StringBuilder builder = new StringBuilder();
        builder.append("AccountType [ ")
                .append("\n accountType=").append(at.accountType)
                .append("\n dataSet=").append(at.dataSet)
                .append("\n resourcePackageName=").append(at.resourcePackageName)
                .append("\n syncAdapterPackageName=").append(at.syncAdapterPackageName)
                .append("\n titleRes=").append(at.titleRes)
                .append("\n iconRes=").append(at.iconRes)
                .append("\n isInitialized=").append(at.isInitialized())
                .append("\n isEmbedded=").append(at.isEmbedded())
                .append("\n isExtension=").append(at.isExtension())
                .append("\n areContactsWritable=").append(at.areContactsWritable())
                .append("\n editActivity=").append(at.getEditContactActivityClassName())
                .append("\n createActivity=").append(at.getCreateContactActivityClassName())
                .append("\n inviteActivity=").append(at.getInviteContactActivityClassName())
                .append("\n viewService=").append(at.getViewContactNotifyServiceClassName())
                .append("\n viewServicePkg=").append(at.getViewContactNotifyServicePackageName())
                .append("\n viewGroupActivity=").append(at.getViewGroupActivity())
                .append("\n viewStreamItemActivity=").append(at.getViewStreamItemActivity())
                .append("\n viewStreamItemPhotoActivity=").append(at.getViewStreamItemPhotoActivity())
                .append("\n displayLabel=").append(at.getDisplayLabel(context))
                .append("\n extensionPackages=").append(at.getExtensionPackageNames())
                .append("\n inviteActionLabel=").append(at.getInviteContactActionLabel(context))
                .append("\n isGroupMembershipEditable=").append(at.isGroupMembershipEditable())
                .append("\n] end");
        return builder.toString();
    }

    /**
     * Single binder instance returned by onBind for the IContactsService2 action.
     */
    private final ContactsServiceStub2 contactsServiceBinder = new ContactsServiceStub2();
    /**
     * Set by the first tryLoadAccountsFromFile attempt whatever its outcome; afterwards
     * loadAccounts always posts a live load, and contact snapshots may be considered.
     */
    boolean accountsInitialized = false;
    /**
     * Config numbers that have had their single chance to restore from a snapshot.
     */
    HashSet<Long> initializedContactsConfigs = new HashSet<Long>();

    /**
     * Binder calls arrive on binder threads; they forward to the synchronized service methods or
     * read shared fields, and long work is posted to ContactsHandler.
     */
    class ContactsServiceStub2 extends IContactsService2.Stub {
        @Override
        public void startListenContacts(long config) throws RemoteException {
            ContactsService2.this.startListenContacts(config);
        }

        @Override
        public void stopListenContacts(long config) throws RemoteException {
            ContactsService2.this.stopListenContacts(config);
        }

        @Override
        public void startListenGroups() throws RemoteException {
            logger.d("contactsServiceBinder: startListenGroups >>>");
            ContactsService2.this.startListenGroups();
            logger.d("contactsServiceBinder: startListenGroups <<<");
        }

        @Override
        public void stopListenGroups() throws RemoteException {
            ContactsService2.this.stopListenGroups();
        }

        @Override
        public void registerCallback(IContactsServiceCallback2 cb)
                throws RemoteException {
            // Null callbacks are ignored; registration state is what the observers check before
            // reacting to changes.
            if (cb != null) {
                ((ContactsCallbacksHelper2) callbacksHelper)
                        .register(cb);
            }
        }

        @Override
        public void unregisterCallback(IContactsServiceCallback2 cb)
                throws RemoteException {
            if (cb != null) {
                ((ContactsCallbacksHelper2) callbacksHelper)
                        .unregister(cb);
            }
        }

        /**
         * Loads one contact synchronously on the binder thread with every contact field and data
         * type. The result is an int query number followed by the tree data, or an empty array if
         * writing fails. The collection is not put in the contacts map, so it is neither observed
         * nor reloaded later.
         */
        @Override
        public byte[] loadContact(long contactId) throws RemoteException {
            logger.d("loadContact >>> contactId=" + contactId);
            ContactsConfig config = new ContactsConfig(false,
                    ContactsConfig.MASK_ALL_CONTACT_FIELDS, ContactsConfig.MASK_ALL_DATA, contactId);
            ContactsCollection contactsCollection = new ContactsCollection
                    (context, config);
            ContactsDataTree root = contactsCollection
                    .loadData();
            contactsCollection.logd(root, "loadContact: ");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(contactsCollection.getQueryNumber());
                root.writeData(dos);
            } catch (Throwable th) {
                logger.e("loadContact: " + th, th);
                return new byte[]{};
            } finally {
                try {
                    dos.close();
                } catch (Throwable ignored) {
                }
            }
            logger.d("loadContact <<< "
                    + baos.size()
                    + " bytes");
            return baos.toByteArray();
        }

        @Override
        public void loadAccounts() throws RemoteException {
            logger.d("loadAccounts >>> contactsHandler=" + contactsHandler);
            // The first call tries the cache file and posts a live load only if that fails. With a
            // valid cache it announces cached accounts and schedules a live load after 12 s; a
            // second call finds accountsInitialized set and posts a live load right away.
            if(accountsInitialized || !tryLoadAccountsFromFile()){
                final ContactsHandler handler = contactsHandler;
                if (handler != null) {
                    handler.postReloadAccounts();
                }
            }
            logger.d("loadAccounts <<<");
        }

        /** @return <code>true</code> if accounts were restored from the cache file and reported via
         * <code>callbacksHelper.notifyAccountsLoaded(restoredSnapshot)</code>
         */
        private boolean tryLoadAccountsFromFile() {
            synchronized(startupMonitor){
                logger.d("tryLoadAccountsFromFile >>>");
                if(accountsInitialized){
                    // accounts are already loaded
                    logger.d("tryLoadAccountsFromFile <<< already loaded");
                    return false;
                }
                accountsInitialized = true;

                // One-time migration: when the "new_data" flag is missing, the flag is committed
                // first and then the old accounts file is deleted, so the read below finds no file
                // and a live load follows.
                final SharedPreferences sharedPreferences = ContactsService2.this.getSharedPreferences("contactservices", MODE_PRIVATE);
                if (!sharedPreferences.getBoolean("new_data", false)) {
                    // delete the old accounts cache file once
                    logger.d("delete old accounts cache");
                    sharedPreferences.edit().putBoolean("new_data", true).commit();
                    final File cacheDir = ContactsService2.this.context.getCacheDir();
                    final File accountsFile = new File(cacheDir, "accounts");
                    if (accountsFile.isFile()) {
                        accountsFile.delete();
                    }
                }

                final byte[] restoredSnapshot = SnapshotUtils.tryReadFromFile(context, "accounts");
                logBytes("tryLoadAccountsFromFile: ", restoredSnapshot);
                if(restoredSnapshot == null){
                    logger.d("tryLoadAccountsFromFile <<< accounts file not found, post reloading accounts...");
                    return false;
                }

                // try parse:
                AccountsArrayDataTree accountsTree = null;
                try {
                    // Any parse failure, including runtime exceptions from a corrupt file, is
                    // treated like a missing file.
                    accountsTree = AccountsArrayDataTree.parseSnapshot(restoredSnapshot);
                } catch (Throwable th) {
                    logger.e("tryLoadAccountsFromFile: failed to parse accounts: " + th, th);
                }
                if (accountsTree == null) {
                    logger.d("tryLoadAccountsFromFile <<< failed to restore accounts from snapshot, post reloading accounts...");
                    return false;
                }

                logger.d("tryLoadAccountsFromFile: loaded " + accountsTree.getChildren().size() + " accounts");
                for (AbstractDataTree tree : accountsTree.getChildren()) {
                    logger.d("tryLoadAccountsFromFile: loaded account: " + tree);
                    AccountDataTree account = (AccountDataTree) tree;
                    String name = account.getName();
                    String type = account.getType();
                    String dataSet = account.getDataSet();
                    // Phone-only accounts whose name and type are both null are registered under
                    // the string "null" for both, and are also re-created in the account type
                    // manager as local accounts with their saved writability; other accounts only
                    // get their id mapping restored.
                    if (account.isPhoneOnly()) {
                        if (name == null && type == null) {
                            name = "null";
                            type = "null";
                        }
                        Accounts.setAccountId(name, type, dataSet, (int) account.id);
                        accountTypeManager.addLocalContactsAccount(name, type, dataSet, account.areContactsWritable());
                    } else {
                        Accounts.setAccountId(account.getName(), account.getType(), account.getDataSet(), (int) account.id);
                    }
                }
                // Clients get the raw cached bytes, which are the same format loadAccounts
                // produces.
                callbacksHelper.notifyAccountsLoaded(restoredSnapshot);
                final ContactsHandler handler = contactsHandler;
                if (handler != null) {
                    // The cached accounts are replaced by a live load 12 s later.
                    handler.postReloadAccountsDelayed(12000L);
                }
                logger.d("tryLoadAccountsFromFile <<< ok");
                // Set only on success; tryLoadContactsFromFile relies on it before trusting
                // contact snapshots.
                accountsWereLoadedFromFile = true;
                return true;
            }
        }

        @Override
        public long getGroupId(String title, String systemId) throws RemoteException {
            // Delegates to Groups.getGroupId with the title and system id.
            return Groups.getGroupId(title, systemId);
        }

        /**
         * Returns the encoded edit schema for the matching account type, or null when the type
         * manager is unset, the type is unknown or encoding throws.
         */
        @Override
        public byte[] getEditSchema(String accountType, String dataSet) throws RemoteException {
            logger.d("getEditSchema: accountType=" + accountType + " dataSet=" + dataSet);
            if(accountTypeManager != null){
                try{
                    final AccountType type = accountTypeManager.getAccountType(accountType, dataSet);
                    if(type != null){
                        return encodeEditSchema(type);
                    }else{
                        logger.w("getEditSchema: account not found: accountType=" + accountType + " dataSet=" + dataSet);
                    }
                }catch(Exception e){
                    logger.e("getEditSchema: " + e, e);
                }
            }
            return null;
        }
    }

    /**
     * Writes cache files on its own thread, 5 s after each request; requests are not merged, so
     * every post becomes a write.
     */
    class SnapshotHandler extends Handler {
        private static final int MSG_SAVE_SNAPSHOT = 1;
        private static final int MSG_SAVE_COLLECTION = 2;
        SnapshotHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_SAVE_SNAPSHOT:{
                    SnapshotInfo info = (SnapshotInfo) msg.obj;
                    saveSnapshot(info.filename, info.snapshot);
                    break;
                }
                case MSG_SAVE_COLLECTION:{
                    // Collections are saved by reading their data at write time, which is why only
                    // the collection is queued and not its bytes.
                    DataCollection collection = (DataCollection) msg.obj;
                    saveCollection(collection.getFilename(), collection);
                    break;
                }
            }
        }

        void postSaveSnapshot(String filename, ChunkOutputStream.ChunkData snapshot){
            try{
                // The filename and data travel together in a SnapshotInfo since a Message has one
                // obj slot.
                sendMessageDelayed(Message.obtain(this, MSG_SAVE_SNAPSHOT, new SnapshotInfo(filename, snapshot)), 5000);
            }catch(Throwable th){
                // ignored
            }
        }

        void postSaveCollection(DataCollection collection){
            try{
                sendMessageDelayed(Message.obtain(this, MSG_SAVE_COLLECTION, collection), 5000);
            }catch(Throwable th){
                // ignored
            }
        }


        /**
         * A collection with no current data is not written, leaving any earlier file in place.
         */
        private void saveCollection(String filename, DataCollection collection){
            synchronized(startupMonitor){
                final ChunkOutputStream.ChunkData data = collection.getCurrentData();
                if(data != null){
                    saveSnapshot(filename, data);
                }
            }
        }

        /**
         * Overwrites the named file in the cache directory with the chunks in order, under
         * startupMonitor so a startup restore never reads it mid-write. An IOException is logged
         * and the file can be left incomplete, which the restore paths treat as a parse failure.
         */
        private void saveSnapshot(String filename, ChunkOutputStream.ChunkData snapshot){
            synchronized(startupMonitor){
                logger.d("saveSnapshot >>> filename=" + filename + " data size: " + snapshot.length() + " bytes");
                OutputStream out = null;
                try{
                    File cacheDir = context.getCacheDir();
                    File file = new File(cacheDir, filename);
                    logger.d("saveSnapshot: writing to file: " + file.getPath());
                    out = new FileOutputStream(file);
                    for(int i = 0; i < snapshot.count(); ++i){
                        FileUtils.writeToStream(snapshot.get(i), out);
                    }
                }catch(IOException e){
                    logger.e("saveSnapshot: " + e, e);
                }finally{
                    if(out != null){
                        try{
                            out.close();
                        }catch(IOException ignored){
                            // ignored
                        }
                    }
                }
                logger.d("saveSnapshot <<<");
            }
        }
    }

    /**
     * Immutable pair of target filename and chunked data carried by MSG_SAVE_SNAPSHOT.
     */
    static class SnapshotInfo{
        final ChunkOutputStream.ChunkData snapshot;
        final String filename;
        SnapshotInfo(String filename, ChunkOutputStream.ChunkData snapshot){
            this.filename = filename;
            this.snapshot = snapshot;
        }
    }


}
