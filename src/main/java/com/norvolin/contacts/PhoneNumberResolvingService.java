/*
 * Looks up the contact of each phone number that clients send and pushes the answers to all
 * registered callbacks. Binder calls arrive on binder threads and only post work to one worker
 * thread. The lookups, the contacts observer and the watched map all run or live on that worker,
 * so the map needs no lock. resolve handles a newly added number, and recheck revisits every
 * watched number after each change to the contacts provider. Both collect the changed numbers and
 * the affected contacts, and then report sends them to every callback.
 */
package com.norvolin.contacts;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.torbedor.shell.adapters.ContactsAdapterUtils;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves phone numbers to the contacts they belong to for the contacts adapter, which binds it
 * by the action IPhoneNumberResolvingService. Numbers are looked up on a worker thread, and every
 * added number is reported to the callbacks. A watched number is looked up again after each change
 * in the contacts provider; the callbacks hear of each number whose contact changed and of each
 * contact that gained or lost a resolved number.
 */
public class PhoneNumberResolvingService extends Service {

    private static final Logger logger = Loggers.getLogger(PhoneNumberResolvingService.class);

    /**
     * RemoteCallbackList drops callbacks whose process has died and allows a broadcast while
     * registrations go on from binder threads.
     */
    private final RemoteCallbackList<IPhoneNumberResolvingServiceCallback> callbacks = new RemoteCallbackList<IPhoneNumberResolvingServiceCallback>();
    /** Watched numbers and the contact each resolves to, 0 for none; used on the worker only. */
    private final HashMap<String, Long> watched = new HashMap<String, Long>();
    private HandlerThread thread;
    private Handler worker;
    private ContentObserver observer;

    private final IPhoneNumberResolvingService.Stub binder = new IPhoneNumberResolvingService.Stub() {
        @Override
        public void registerCallback(IPhoneNumberResolvingServiceCallback callback) {
            if (callback != null)
                callbacks.register(callback);
        }

        @Override
        public void unregisterCallback(IPhoneNumberResolvingServiceCallback callback) {
            if (callback != null)
                callbacks.unregister(callback);
        }

        @Override
        public void addPhoneNumber(final String phoneNumber, final boolean watch) {
            // Only this hop onto the worker lets resolve touch the watched map without a lock.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    resolve(phoneNumber, watch);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("PhoneNumberResolvingService");
        thread.start();
        worker = new Handler(thread.getLooper());
        // The observer is given the worker handler, so onChange and recheck run on the same thread
        // as resolve. The true flag on the authority URI makes any change under the contacts
        // provider trigger a recheck.
        observer = new ContentObserver(worker) {
            @Override
            public void onChange(boolean selfChange) {
                recheck();
            }
        };
        getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind with the interface's class name as action gets the binder; any other action
        // gets null and no connection.
        return IPhoneNumberResolvingService.class.getName().equals(intent.getAction()) ? binder : null;
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered before the thread quits, so no change is posted to a dead
        // looper. Quitting drops resolves that are still queued.
        getContentResolver().unregisterContentObserver(observer);
        thread.quit();
        callbacks.kill();
        super.onDestroy();
    }

    private long lookup(String phoneNumber) {
        try {
            return ContactsAdapterUtils.lookupContactId(getContentResolver(), phoneNumber);
        } catch (Throwable e) {
            logger.w("lookup: " + phoneNumber + ": " + e, e);
            // Any failure reads as "no contact", so after a failed lookup recheck reports a
            // watched number as moved to 0.
            return 0;
        }
    }

    private void resolve(String phoneNumber, boolean watch) {
        // The old value is read before the put below so the move can be computed against it.
        Long known = watched.get(phoneNumber);
        long contactId = lookup(phoneNumber);
        logger.d("resolve: " + phoneNumber + " -> " + contactId + " watch=" + watch);
        // A number that is already watched stays watched even when it is added again with watch
        // false.
        if (watch || known != null)
            watched.put(phoneNumber, contactId);
        Map<String, Long> numbers = new LinkedHashMap<String, Long>();
        numbers.put(phoneNumber, contactId);
        Set<Long> contacts = new LinkedHashSet<Long>();
        // An unknown number starts from 0. For example, a first resolve to contact 7 reports
        // phones changed for 7, and a watched number moving from 5 to 7 reports both 5 and 7.
        moved(contacts, known == null ? 0 : known, contactId);
        // The added number is always reported, even when its contact is unchanged.
        report(numbers, contacts);
    }

    private void recheck() {
        Map<String, Long> numbers = new LinkedHashMap<String, Long>();
        Set<Long> contacts = new LinkedHashSet<Long>();
        // There is one lookup per watched number on every provider change. setValue changes no
        // keys, so it is allowed while the map is being iterated.
        for (Map.Entry<String, Long> entry : watched.entrySet()) {
            long contactId = lookup(entry.getKey());
            if (contactId != entry.getValue()) {
                moved(contacts, entry.getValue(), contactId);
                entry.setValue(contactId);
                numbers.put(entry.getKey(), contactId);
            }
        }
        // With nothing changed, both collections are empty and each callback gets no calls.
        report(numbers, contacts);
    }

    /** Both contacts of a number that moved from one to the other had their numbers changed. */
    private static void moved(Set<Long> contacts, long from, long to) {
        if (from != to) {
            // 0 stands for no contact, so it is never reported as a contact whose numbers changed.
            if (from != 0)
                contacts.add(from);
            if (to != 0)
                contacts.add(to);
        }
    }

    private void report(Map<String, Long> numbers, Set<Long> contacts) {
        // Every beginBroadcast must be matched by finishBroadcast, hence the finally.
        int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                IPhoneNumberResolvingServiceCallback callback = callbacks.getBroadcastItem(i);
                try {
                    // Each callback gets all the number changes first, then all the contact
                    // changes. A RemoteException skips the rest for that callback only.
                    for (Map.Entry<String, Long> entry : numbers.entrySet())
                        callback.onResolvedContactChanged(entry.getKey(), entry.getValue());
                    for (long contactId : contacts)
                        callback.onResolvedPhonesChanged(contactId);
                } catch (RemoteException e) {
                    logger.w("report: " + e, e);
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }
}
