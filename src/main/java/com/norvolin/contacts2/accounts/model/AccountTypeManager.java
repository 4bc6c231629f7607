/*
 * Keeps the set of accounts that contacts can live in, with the AccountType of each. Device
 * accounts come from AccountManager: only those whose account type has a sync adapter for the
 * contacts authority count. They are rebuilt by reload() whenever accounts change or a package is
 * added, removed or changed. Local accounts are only ever added, by addLocalContactsAccount, and
 * their types override device types with the same key. A single instance is created lazily by
 * getInstance; start() registers the watchers once and dispose() removes them. Every change bumps
 * the generation number, and a reload that changes the device account list also notifies the
 * listener outside the lock.
 */
package com.norvolin.contacts2.accounts.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.norvolin.contacts2.Accounts;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The accounts contacts can live in, with their types: the device accounts whose sync adapter
 * serves contacts, and the local (phone and SIM) accounts added as contacts show them. One
 * instance per process; it reloads the device accounts when accounts or packages change. The
 * generation number is raised on every change of the account set.
 */
public class AccountTypeManager {
    private static final Logger logger = Loggers.getLogger(AccountTypeManager.class);
    /**
     * Created once under the class lock in getInstance and never cleared, so it lasts for the
     * whole process.
     */
    private static AccountTypeManager instance;

    private final Context context;
    /**
     * Only added to by addLocalContactsAccount; reload() never touches it, so these accounts
     * survive every reload.
     */
    private final List<AccountWithDataSet> localAccounts = new ArrayList<AccountWithDataSet>();
    private final Map<AccountTypeWithDataSet, AccountType> localTypes = new HashMap<AccountTypeWithDataSet, AccountType>();
    /**
     * Replaced as a whole by reload(), never changed in place, so getAccounts always copies one
     * consistent list.
     */
    private List<AccountWithDataSet> deviceAccounts = new ArrayList<AccountWithDataSet>();
    private Map<AccountTypeWithDataSet, AccountType> deviceTypes = new HashMap<AccountTypeWithDataSet, AccountType>();
    private int generation;
    /**
     * Guards start() and dispose(), so the watchers are registered at most once at a time.
     */
    private boolean started;
    private AccountsTypeManagerListener listener;

    private final OnAccountsUpdateListener accountsListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            reload();
        }
    };

    private final BroadcastReceiver packagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Once the instance exists the context may be null. A context given after dispose() starts
     * watching the accounts again.
     */
    public static synchronized AccountTypeManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call needs a context; later calls with null just return the instance
            // without starting it.
            if (context == null)
                throw new IllegalStateException("AccountTypeManager needs a context first");
            // Only the application context is kept, because the instance outlives any single
            // caller.
            instance = new AccountTypeManager(context.getApplicationContext());
        }
        if (context != null) {
            instance.start();
        }
        return instance;
    }

    private AccountTypeManager(Context context) {
        this.context = context;
    }

    private void start() {
        // The flag is set under the lock, but registering happens outside it; a second thread that
        // finds it set returns without registering again.
        synchronized (this) {
            if (started)
                return;
            started = true;
        }
        // With false as the last argument, AccountManager does not call the listener with the
        // current accounts right away, which is why start() ends with reload(). A null handler
        // runs the callback on the main thread.
        AccountManager.get(context).addOnAccountsUpdatedListener(accountsListener, null, false);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(packagesReceiver, filter);
        // Loads the current device accounts on the calling thread before start() returns.
        reload();
    }

    /**
     * Stops watching accounts and packages. The accounts stay known.
     */
    public void dispose() {
        synchronized (this) {
            if (!started)
                return;
            started = false;
            // Dropping the listener here means a caller that starts the manager again must call
            // setListener again.
            listener = null;
        }
        try {
            AccountManager.get(context).removeOnAccountsUpdatedListener(accountsListener);
            context.unregisterReceiver(packagesReceiver);
        } catch (RuntimeException e) {
            logger.w("dispose: " + e, e);
        }
    }

    public synchronized void setListener(AccountsTypeManagerListener listener) {
        this.listener = listener;
    }

    public synchronized int getGenerationNumber() {
        return generation;
    }

    private void reload() {
        final AccountManager accountManager = AccountManager.get(context);
        // Keeps only sync adapters for the contacts authority, keyed by account type; when several
        // share a type, the last one wins.
        final Map<String, SyncAdapterType> syncAdapters = new HashMap<String, SyncAdapterType>();
        final SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        for (int i = 0; syncAdapterTypes != null && i < syncAdapterTypes.length; i++) {
            if (ContactsContract.AUTHORITY.equals(syncAdapterTypes[i].authority)) {
                syncAdapters.put(syncAdapterTypes[i].accountType, syncAdapterTypes[i]);
            }
        }
        final Map<String, AuthenticatorDescription> authenticators = new HashMap<String, AuthenticatorDescription>();
        for (AuthenticatorDescription authenticator : accountManager.getAuthenticatorTypes()) {
            authenticators.put(authenticator.type, authenticator);
        }
        final List<AccountWithDataSet> accounts = new ArrayList<AccountWithDataSet>();
        final Map<AccountTypeWithDataSet, AccountType> types = new LinkedHashMap<AccountTypeWithDataSet, AccountType>();
        // Accounts with no contacts sync adapter are skipped, and device accounts never have a
        // data set.
        for (Account account : accountManager.getAccounts()) {
            SyncAdapterType syncAdapter = syncAdapters.get(account.type);
            if (syncAdapter == null)
                continue;
            AccountWithDataSet accountWithDataSet = new AccountWithDataSet(account.name, account.type, null);
            accounts.add(accountWithDataSet);
            AccountTypeWithDataSet key = accountWithDataSet.getAccountTypeWithDataSet();
            // One AccountType per key, in first-seen order; custom data kinds are parsed each time
            // a type is built, which happens on every reload.
            if (!types.containsKey(key)) {
                AccountType type = new SyncAdapterAccountType(account.type, syncAdapter, authenticators.get(account.type));
                types.put(key, type);
                if (type.syncAdapterPackageName != null) {
                    KindParser.addCustomDataKinds(context, type.syncAdapterPackageName);
                }
            }
        }
        final AccountsTypeManagerListener toNotify;
        synchronized (this) {
            // The types are replaced even when the account list is unchanged. A list that differs
            // only in order still counts as a change, because List.equals compares position by
            // position.
            deviceTypes = types;
            if (accounts.equals(deviceAccounts))
                return;
            deviceAccounts = accounts;
            ++generation;
            toNotify = listener;
        }
        logger.d("reload: " + accounts.size() + " device accounts, generation " + generation);
        // The listener is called after the lock is released, so its code never runs while this
        // manager's lock is held.
        if (toNotify != null) {
            toNotify.onAccountsReloaded();
        }
    }

    /**
     * The device accounts, then the local ones.
     */
    public synchronized List<AccountWithDataSet> getAccounts(boolean contactWritableOnly) {
        // Device accounts come first in the result; with contactWritableOnly each account's type
        // is checked, and that lookup never returns null.
        List<AccountWithDataSet> all = new ArrayList<AccountWithDataSet>(deviceAccounts);
        all.addAll(localAccounts);
        List<AccountWithDataSet> result = new ArrayList<AccountWithDataSet>();
        for (AccountWithDataSet account : all) {
            if (!contactWritableOnly || getAccountType(account.getAccountTypeWithDataSet()).areContactsWritable()) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * Never null: an unknown type gets a read-only type of its own.
     */
    public synchronized AccountType getAccountType(AccountTypeWithDataSet typeWithDataSet) {
        AccountType type = getAccountType(typeWithDataSet.accountType, typeWithDataSet.dataSet);
        // The fallback type is neither cached nor added to any map, so each call for an unknown
        // type builds a new object.
        return type != null ? type : new SyncAdapterAccountType(typeWithDataSet.accountType, null, null);
    }

    /**
     * Null for a type no listed account has. A null type is the phone's own storage, which the
     * accounts know as "null".
     */
    public synchronized AccountType getAccountType(String accountType, String dataSet) {
        if (accountType == null) {
            // A null account type becomes Accounts.NULL, the same substitution
            // addLocalContactsAccount makes for an empty type; a null data set is replaced only in
            // that case.
            accountType = Accounts.NULL;
            if (dataSet == null)
                dataSet = Accounts.NULL;
        }
        AccountTypeWithDataSet key = new AccountTypeWithDataSet(accountType, dataSet);
        AccountType type = localTypes.get(key);
        // Local types are checked first, so a local account type hides a device type with the same
        // key.
        return type != null ? type : deviceTypes.get(key);
    }

    /**
     * Adds an account kept on the phone or its SIM; adding it again changes nothing.
     */
    public synchronized void addLocalContactsAccount(String name, String type, String dataSet, boolean writable) {
        // Empty names and types become Accounts.NULL because Account does not accept empty ones.
        if (TextUtils.isEmpty(name))
            name = Accounts.NULL;
        if (TextUtils.isEmpty(type))
            type = Accounts.NULL;
        AccountWithDataSet account = new AccountWithDataSet(name, type, dataSet);
        // The duplicate check uses AccountWithDataSet.equals: name, type and data set together.
        if (localAccounts.contains(account))
            return;
        localAccounts.add(account);
        AccountTypeWithDataSet key = account.getAccountTypeWithDataSet();
        // The first writable value given for a type stays; later accounts of the same type do not
        // change it.
        if (!localTypes.containsKey(key)) {
            localTypes.put(key, new LocalAccountType(type, dataSet, writable));
        }
        // The generation is raised, but the listener is not called for local accounts.
        ++generation;
    }
}
