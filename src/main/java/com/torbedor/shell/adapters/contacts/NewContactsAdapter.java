/*
 * Bridges native shell code to the Android contacts provider and to two bound services: one for
 * contacts and one for phone-number resolution. Listen and load requests for the contacts service
 * go through a dedicated handler thread. That thread runs each call at once, or queues it until
 * the service connects and then replays it. The service's chunked callbacks are relayed to static
 * native methods keyed by adapterToken. Contact edits run on a worker thread: they turn a binary
 * stream from native code into provider operations and report back with a per-request token.
 * onStart creates the worker and service handlers and onStartInUIThread creates uiHandler, so
 * those must run before the requests that post to them.
 */
package com.torbedor.shell.adapters.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.torbedor.shell.ShellContext;
import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;
import com.torbedor.shell.adapters.ContactsAdapterUtils;
import com.torbedor.shell.adapters.IContactUtils;
import com.torbedor.shell.adapters.telephony.OperatorAdapterAndroid;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts.IPhoneNumberResolvingService;
import com.norvolin.contacts.IPhoneNumberResolvingServiceCallback;
import com.norvolin.contacts2.IContactsService2;
import com.norvolin.contacts2.IContactsServiceCallback2;
import com.norvolin.contacts2.datatree.ContactsConfig;
import com.norvolin.contacts2.datatree.ContactsDataTree;
import com.norvolin.shell3d.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Most public request methods return an int token at once and report the outcome later through a
 * native callback carrying that token. The lifecycle hooks onCreate, onStart, onStartInUIThread
 * and onStop set up and tear down the threads, the receiver and the service bindings that those
 * requests depend on.
 */
public class NewContactsAdapter extends Adapter implements IContactUtils {
    /**
     * doSecret broadcasts this action with the dialed code placed after the android_secret_code
     * scheme in the data URI.
     */
    public static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";
    /**
     * CallReceiver is registered for this action in onStart, and the phoneNumber extra of each
     * such broadcast is passed to native onGotUnknownNumber.
     */
    private static final String ACTION_UNKNOWN_NUMBER = "com.android.phone.ACTION_UNKNOWN_NUMBER";

    /**
     * setCompanyName broadcasts this action with the COMPANYNAME and PHONE_NUMBER extras declared
     * just below.
     */
    public static final String ACTION_GOT_COMPANYNAME = "com.torbedor.shell.adapters.contacts.ACTION_GOT_COMPANYNAME";
    public static final String COMPANYNAME = "companyName";
    public static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Kinds of ContactsServiceCall that ContactsServiceHandler.processCall switches on. A call
     * whose processCall result is false stays in the handler queue until the next connection
     * replay.
     */
    static final int CALL_TYPE_START_LISTEN_CONTACTS = 1;
    static final int CALL_TYPE_STOP_LISTEN_CONTACTS = 2;
    static final int CALL_TYPE_LOAD_ACCOUNTS = 3;
    static final int CALL_TYPE_START_LISTEN_GROUPS = 4;
    static final int CALL_TYPE_STOP_LISTEN_GROUPS = 5;
    static final int CALL_TYPE_LOAD_CONTACT = 6;

    /**
     * Operation codes sent as the operation argument of onContactOperationSuccessful and
     * onContactOperationFailed, so native code can tell which kind of request a token answers.
     * setMainData takes its code from the caller instead of picking one of these.
     */
    private static final int CONTACT_OPERATION_CREATE_CONTACT = 0;
    private static final int CONTACT_OPERATION_EDIT_CONTACT = 1;
    private static final int CONTACT_OPERATION_SET_MAIN_PHONE = 2;
    private static final int CONTACT_OPERATION_SET_FAVORITE = 3;
    private static final int CONTACT_OPERATION_JOIN = 4;
    private static final int CONTACT_OPERATION_DELETE = 5;
    private static final int CONTACT_OPERATION_SET_RINGTONE = 6;
    private static final int CONTACT_OPERATION_SET_MAIN_PHOTO = 7;
    private static final int CONTACT_OPERATION_SET_MAIN_NAME = 8;
    private static final int CONTACT_OPERATION_CREATE_GROUP = 9;
    private static final int CONTACT_OPERATION_SPLIT_CONTACT = 10;

    /**
     * Opcodes read as one byte before each entry in decodeContactDataForEdit. Any other byte
     * throws, which ends decoding and keeps only the operations built so far.
     */
    static final byte EDIT_OP_DELETE = -1;
    static final byte EDIT_OP_ADD = 1;
    static final byte EDIT_OP_UPDATE = 2;
    static final byte EDIT_OP_SET_MAIN_NAME = 4;

    /** RawContacts.NAME_VERIFIED, which SDK 35 no longer names. */
    private static final String NAME_VERIFIED = "name_verified";

    private static final String SELECTION_BY_RAW_CONTACT_IDS = "raw_contact_id1=? AND raw_contact_id2=?";

    /**
     * contactsKind values shared with native code. getContactsConfig and getContactsKind map them
     * to and from the two configs below, and any other value throws IllegalArgumentException.
     */
    private static final int NATIVE_KIND_ALL_CONTACTS = 0;
    private static final int NATIVE_KIND_FAVORITE_CONTACTS = 1;

    /**
     * The two configs differ only in the first flag. Their config numbers are sent to the service
     * and come back as configId in the callbacks, so the two numbers must differ for
     * getContactsKind to tell them apart.
     */
    private static final ContactsConfig allContactsConfig = new ContactsConfig(false, 31, 16383);
    private static final ContactsConfig favoritesContactsConfig = new ContactsConfig(true, 31, 16383);

    /**
     * Edge length in pixels of the thumbnail that saveDisplayPhoto writes into the Photo data row.
     * The bitmap is scaled to exactly 96 by 96, so its aspect ratio is not kept.
     */
    private static final int THUMBNAIL_PHOTO_SIZE = 96;
    private static final String[] ARGS_RAW_CONTACT_IDS = new String[2];

    /**
     * Set by contactsServiceConnection2 and cleared on disconnect or in stopServices. Every user
     * null-checks it or copies it first, because it can become null between calls.
     */
    private IContactsService2 contactsService2;
    /**
     * Set by phoneNumberServiceConnection. requestResolvePhone copies it to a local before the
     * null check, so a disconnect between the check and the call cannot null it.
     */
    private IPhoneNumberResolvingService phoneNumberService;
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * Provider reads and writes run on this looper, so the calling thread gets its token back at
     * once. It is created in onStart and quit in onStop, and runnables posted after onStop do not
     * run.
     */
    private Handler workerHandler;
    /**
     * Created in onStartInUIThread from that thread's looper. Dialogs, pickers and activity starts
     * are posted here so they run on the UI thread.
     */
    private Handler uiHandler;
    /**
     * A separate single-thread handler runs every service call and the reconnect replay in order,
     * one at a time, so its queue and flags need no locking.
     */
    private ContactsServiceHandler contactsServiceHandler;

    /**
     * Passed as the first argument of the native callbacks. It is set in onStart and set to 0 in
     * onStop, so callbacks that run after stop carry 0.
     */
    private int adapterToken;
    protected Context context;
    protected ContentResolver contentResolver;
    private CallReceiver callReceiver;
    private boolean sipSupported;

    /**
     * Non-zero while a pick started by showPickContactDialog waits for its result, and 0 when none
     * is pending. It is written on the UI thread and read in result callbacks, hence volatile.
     */
    private volatile int contactPickerCallbackToken;
    /**
     * Consulted only when structuredNameSystemConversionSupported is false, in both
     * name-conversion methods.
     */
    private NameSplitter nameSplitter = null;
    /**
     * Source of request tokens. Each request takes incrementAndGet, so the first token is 1, and
     * calls from any thread get distinct values.
     */
    private AtomicInteger contactsOperationToken = new AtomicInteger(0);

    /**
     * Token of the latest ringtone-picker request. A second request made before the first result
     * overwrites it, so that result is reported under the newer token.
     */
    private int ringtoneSelectionToken;

    private long ringtoneSelectionContactId;

    private NativeCallbacks nativeCallbacks;

    public NewContactsAdapter(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    /**
     * SIP calls need the SIP VoIP feature from GINGERBREAD on, and earlier versions report SIP as
     * unsupported. The NameSplitter lists come from localized resources and are used only below
     * HONEYCOMB.
     */
    @Override
    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
        super.onCreate(context, nativeCallbacks);
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.nativeCallbacks = nativeCallbacks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.sipSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
        }
        else {
            this.sipSupported = false;
        }

        this.nameSplitter = new NameSplitter(
            context.getString(R.string.common_name_prefixes),
            context.getString(R.string.common_last_name_prefixes),
            context.getString(R.string.common_name_suffixes),
            context.getString(R.string.common_name_conjunctions),
            Locale.getDefault()
        );

        // Only created here. onStart registers it and onStop unregisters it, so start and stop
        // must come in pairs or unregisterReceiver throws.
        this.callReceiver = new CallReceiver();
    }

    /**
     * Both handler threads exist before the services are bound, because the connection callback
     * posts to contactsServiceHandler. The second HandlerThread argument, 1, is the thread
     * priority value.
     */
    @Override
    protected void onStart(int adapterToken) {
        this.adapterToken = adapterToken;

        HandlerThread workerThread = new HandlerThread("ContactsAdapter.Worker", 1);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        HandlerThread contactsServiceThread = new HandlerThread("ContactsAdapter.Service", 1);
        contactsServiceThread.start();
        contactsServiceHandler = new ContactsServiceHandler(contactsServiceThread.getLooper());

        logger.d("CallReceiver registered receiver");
        // Binding completes asynchronously. The later onServiceConnected posts to
        // contactsServiceHandler, which the lines above have already created.
        startServices();
        context.registerReceiver(this.callReceiver, new IntentFilter(ACTION_UNKNOWN_NUMBER));
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on the UI thread for
     * the posted dialogs and pickers to run there.
     */
    @Override
    protected void onStartInUIThread() {
        uiHandler = new Handler();
    }

    /**
     * adapterToken is zeroed first so late callbacks carry 0. The services are then unbound and
     * both loopers quit, and their pending messages are removed. A request whose token was already
     * returned but whose runnable had not run yet gets no callback.
     */
    @Override
    protected void onStop() {
        this.adapterToken = 0;
        stopServices();
        workerHandler.getLooper().quit();
        workerHandler.removeCallbacksAndMessages(null);
        contactsServiceHandler.getLooper().quit();
        contactsServiceHandler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(this.callReceiver);

    }

    /**
     * Does not call the service itself. The call goes to the service handler, which runs it now if
     * connected, or queues it until onServiceConnected replays the queue.
     */
    public void startListenContacts(int contactsKind) {
        contactsServiceHandler.postEnqueue(ContactsServiceCall.startListenContacts(contactsKind));
    }

    /**
     * Runs on the service handler thread. It returns false when the service is not connected or
     * the remote call throws, and processCall then keeps the call queued. An unknown contactsKind
     * throws from getContactsConfig before the try, so only remote failures become false.
     */
    private boolean startListenContacts_Impl(int contactsKind) {
        logger.d("startListenContacts_Impl: contactsKind=" + contactsKind);
        boolean ok = false;
        if (contactsService2 == null) {
            logger.w("startListenContacts_Impl: service not connected");
        }
        else {
            ContactsConfig contactsConfig = getContactsConfig(contactsKind);
            try {
                contactsService2.startListenContacts(contactsConfig.getConfigNumber());
                ok = true;
            }
            catch (Throwable e) {
                logger.e("startListenContacts_Impl: " + e, e);
            }
        }
        return ok;
    }

    public void stopListenContacts(int contactsKind) {
        logger.d("stopListenContacts: contactsKind=" + contactsKind);
        contactsServiceHandler.postEnqueue(ContactsServiceCall.stopListenContacts(contactsKind));
    }

    /**
     * Mirror of the start path. Returning true lets processCall remove the kind from
     * listenContacts, so a later reconnect does not restart that listener.
     */
    private boolean stopListenContacts_Impl(int contactsKind) {
        logger.d("stopListenContacts_Impl: contactsKind=" + contactsKind);
        boolean ok = false;
        if (contactsService2 == null) {
            logger.w("stopListenContacts_Impl: service not connected");
        }
        else {
            ContactsConfig contactsConfig = getContactsConfig(contactsKind);
            try {
                contactsService2.stopListenContacts(contactsConfig.getConfigNumber());
                ok = true;
            }
            catch (Throwable e) {
                logger.e("stopListenContacts_Impl: " + e, e);
            }
        }
        return ok;
    }

    /**
     * Queued like contact listening. A successful start sets listenGroups, so every later
     * reconnect sends the start again.
     */
    public void startListenGroups() {
        logger.d("startListenGroups");
        contactsServiceHandler.postEnqueue(ContactsServiceCall.startListenGroups());
    }

    public void stopListenGroups() {
        logger.d("stopListenGroups");
        contactsServiceHandler.postEnqueue(ContactsServiceCall.stopListenGroups());
    }

    private boolean startListenGroups_Impl() {
        logger.d("startListenGroups_Impl");
        boolean ok = false;
        if (contactsService2 == null) {
            logger.w("startListenGroups_Impl: service not connected");
        }
        else {
            try {
                contactsService2.startListenGroups();
                ok = true;
            }
            catch (Throwable e) {
                logger.e("startListenGroups: " + e, e);
            }
        }
        return ok;
    }

    /**
     * A successful stop clears listenGroups in processCall. A failed stop leaves the flag set and
     * the stop call stays queued.
     */
    private boolean stopListenGroups_Impl() {
        logger.d("stopListenGroups_Impl");
        boolean ok = false;
        if (contactsService2 == null) {
            logger.w("stopListenGroups_Impl: service not connected");
        }
        else {
            try {
                contactsService2.stopListenGroups();
                ok = true;
            }
            catch (Throwable e) {
                logger.e("stopListenGroups: " + e, e);
            }
        }
        return ok;
    }

    /**
     * When onlyShowDialer is true the intent uses ACTION_CALL, which places the call. When it is
     * false the intent uses ACTION_DIAL, which opens the dialer with the number filled in. The log
     * line labels this flag editNumber.
     */
    public void makeCall(String phoneNumber, boolean isVideo, boolean onlyShowDialer) {
        logger.d("makeCall: phoneNumber=" + phoneNumber + " editNumber=" + onlyShowDialer);
        Uri uri = Uri.fromParts("tel", phoneNumber, null);
        Intent intent = new Intent();
        intent.setData(uri);
        if (onlyShowDialer) {
            intent.setAction(Intent.ACTION_CALL);
        }
        else {
            intent.setAction(Intent.ACTION_DIAL);
        }
        // For video calls the number is also put in two phone-app extras, alongside the tel: URI.
        if (isVideo) {
            intent.putExtra("android.phone.extra.ACTUAL_NUMBER_TO_DIAL", phoneNumber);
            intent.putExtra("com.android.phone.extra.video", true);
        }
        // context may not be an Activity, and starting an activity from a non-activity context
        // without NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * When onlyShowDialer is true the operator adapter places the call on the given SIM slot, and
     * the intent built here, video extras included, is never started. Otherwise the dialer is
     * opened with the number.
     */
    public void makeCall(String phoneNumber, boolean isVideo, boolean onlyShowDialer, int slot) {
        logger.d("makeCall: phoneNumber=" + phoneNumber + " editNumber=" + onlyShowDialer + " simId=" + slot);
        Uri uri = Uri.fromParts("tel", phoneNumber, null);
        Intent intent = new Intent();
        intent.setData(uri);
        if (isVideo) {
            intent.putExtra("android.phone.extra.ACTUAL_NUMBER_TO_DIAL", phoneNumber);
            intent.putExtra("com.android.phone.extra.video", true);
        }
        if (onlyShowDialer) {
            nativeCallbacks.getOperatorAdapter().call(phoneNumber, slot);
        }
        else {
            intent.setAction(Intent.ACTION_DIAL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
         }
    }

    /**
     * Returns false without starting anything when sipSupported is false. It also returns false
     * when starting the sip: intent throws, for example when no activity handles it.
     */
    public boolean makeSipCall(String sipAddress) {
        logger.d("makeSipCall: sipAddress=" + sipAddress);
        boolean ok = false;
        if (sipSupported) {
            Uri uri = Uri.fromParts("sip", sipAddress, null);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                logger.d("makeSipCall: starting intent: " + intent);
                context.startActivity(intent);
                ok = true;
            }
            catch (Exception e) {
                logger.e("makeSipCall: " + e, e);
            }
        }
        else {
            logger.w("makeSipCall: SIP not supported");
        }
        return ok;
    }

    public void doSecret(String code) {
        logger.d("doSecret: code=" + code);
        Intent intent = new Intent(SECRET_CODE_ACTION, Uri.parse("android_secret_code://" + code));
        context.sendBroadcast(intent);
    }

    /**
     * Only the first listed code is sent as a broadcast. Each other known code selects an explicit
     * activity component, and an unknown code starts an intent with neither action nor component.
     * A failing broadcast or startActivity is logged at debug level and otherwise ignored.
     */
    public void doSecretJSR(String code) {
        logger.d("doSecretJSR: code=" + code);
        Intent intent = new Intent();

        // equals is called on the constant, so a null code falls through to the activity branch
        // instead of throwing.
        if("*#01*#".equals(code)) {
            intent = new Intent(
                    "android.provider.Telephony.FACTORY_AUTO_TEST_CODE",
                    Uri.parse("android_factory_auto_test_code://" + "01"));
            try {
                context.sendBroadcast(intent);
            } catch (Exception ex) {
                logger.d("sendBroadcast failed: " + ex.getMessage());
            }
        }
        else {
            if ("*#08*#".equals(code)) {
                intent.setAction("android.intent.action.MAIN");
                intent.setComponent(new ComponentName(
                        "jsr.innos.jsr_factory",
                        "jsr.innos.jsr_factory.ui.MainActivity"));
            }
            else if ("*#3927236#*".equals(code)) {
                intent.setComponent(new ComponentName(
                        "com.qualcomm.logkit",
                        "com.qualcomm.logkit.framework.Logkit"));
            } else if ("*#0000#".equals(code)) {
                intent.setAction("android.intent.action.ENGINEER_MODE_DEVICEINFO");
                intent.setComponent(new ComponentName(
                        "com.android.qrd.engineeringmode",
                        "com.android.qrd.engineeringmode.DeviceInfo"));
            } else if ("*#1234#".equals(code)) {
                intent.setAction("android.intent.action.ENGINEER_MODE_MODEMTEST");
                intent.setComponent(new ComponentName(
                        "com.qualcomm.modemtestmode",
                        "com.qualcomm.modemtestmode.ModemTestActivity"));
            }

            // Every code other than the broadcast one reaches this point, including unmatched
            // codes that set no component.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch(Exception ex) {
                logger.d("startActivity failed: " + ex.getMessage());
            }
        }
    }


    /**
     * When waitForInitializedInstance returns null, nothing is shown. A single-message dialog is
     * shown when at most one slot id is available, and a two-item list when both are.
     */
    public void showIMEI() {
        logger.d("showIMEI");
        OperatorAdapterAndroid adapter = OperatorAdapterAndroid.waitForInitializedInstance();
        if (adapter == null)
            return;
        String imei1 = adapter.getDeviceId(0);
        String imei2 = adapter.getDeviceId(1);
        // The default device id is tried only when both slot ids are null. It fills imei1, so the
        // single-message branch shows it, or a null message when it is null too.
        if (imei1 == null && imei2 == null) {
            imei1 = adapter.getDefaultDeviceId();
        }
        // Example: slot 0 gives an id and slot 1 gives null, so imei is the slot-0 id and a plain
        // message dialog is posted.
        if (imei1 == null || imei2 == null) {
            final String imei = imei1 != null ? imei1: imei2;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Built inside the posted runnable because the dialog needs the current
                    // activity and must be created and shown on the UI thread.
                    AlertDialog alert = new AlertDialog.Builder(ShellContext.getInstance().getActivity())
                    .setTitle("IMEI")
                    .setMessage(imei)
                    .setCancelable(true)
                    .create();
                alert.show();
                }
            });
        } else {
        try {
            final String  imeiList[] = { imei1, imei2 };
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = new AlertDialog.Builder(ShellContext.getInstance().getActivity())
                        .setTitle("IMEI")
                        .setItems(imeiList, null)
                        .setCancelable(true)
                        .create();
                    alert.show();
                }
            });
        } catch (Exception ex) {}
        }
    }
    /**
     * Returns the token at once. The update runs on the worker, and the static overload below
     * decides success by requiring exactly one updated row.
     */
    public int setContactIsFavorite(long contactId, boolean isFavorite) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("setContactIsFavorite >>> token=" + token + " contactId=" + contactId + " isFavorite=" + isFavorite);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = setContactIsFavorite(contentResolver, contactId, isFavorite);
                if (ok) {
                    onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_SET_FAVORITE, token, contactId);
                }
                else {
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_SET_FAVORITE, token, contactId, null);
                }
            }
        });
        logger.d("setContactIsFavorite <<< token=" + token);
        return token;
    }

    /**
     * ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number. displayName
     * is only logged.
     */
    public void sendSms(String displayName, String number) {
        logger.d("sendSms: displayName=" + displayName + " phoneNumber=" + number);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Queued on the service handler. Once a load succeeds, accountsLoaded makes every later
     * reconnect request the accounts again.
     */
    public void loadAccounts() {
        logger.d("loadAccounts");
       contactsServiceHandler.postEnqueue(ContactsServiceCall.loadAccounts());
    }

    private boolean loadAccounts_Impl() {
        logger.d("loadAccounts_Impl");
        boolean ok = false;
        if (contactsService2 == null) {
            logger.w("loadAccounts_Impl: service not connected");
        }
        else {
            try {
                contactsService2.loadAccounts();
                ok = true;
            }
            catch (Throwable e) {
                logger.e("loadAccounts_Impl: " + e, e);
            }
        }
        return ok;

    }

    /**
     * Always calls onContactLoaded for the token. When the service is missing, the remote call
     * throws or the reply is null, it sends an empty array, so native code must read zero length
     * as failure. createContact also calls this from the worker, which posts a second runnable to
     * the same queue rather than running inline.
     */
    public int loadContact(final long contactId) {
        final int token = contactsOperationToken.incrementAndGet();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("loadContact.run >>> contactId=" + contactId + " token=" + token);
                byte[] data = null;
                if (contactsService2 == null) {
                    logger.w("loadContact.run: service not connected");
                }
                else {
                    try {
                        data = contactsService2.loadContact(contactId);
                        // data.length throws when the service returns null. The catch below logs
                        // that, and data stays null until it is replaced by the empty array.
                        logger.d("loadContact.run: " + data.length + " bytes");
                    }
                    catch (Throwable e) {
                        logger.e("loadContact.run: " + e, e);
                    }
                }
                if (data == null)
                    data = new byte[0];
                logger.d("loadContact.run <<< " + data.length + " bytes");
                onContactLoaded(adapterToken, token, contactId, data);
            }
        });
        logger.d("loadContact: contactId=" + contactId + " token=" + token);
        return token;
    }

    /**
     * A synchronous binder call on the caller's thread, not on the worker. It returns null when
     * the service is not connected or the call fails, and otherwise whatever the service returned,
     * which may also be null.
     */
    public byte[] getEditSchema(String accountType, String dataSet) {
        logger.d("getEditSchema >>> accountType=" + accountType + " dataSet=" + dataSet);
        byte[] data = null;
        if (contactsService2 != null) {
            try {
                data = contactsService2.getEditSchema(accountType, dataSet);
                logger.d("getEditSchema: data size=" + (data == null ? "null" : String.valueOf(data.length)));
            }
            catch (Exception e) {
                logger.e("getEditSchema: " + e, e);
            }
        }
        logger.d("getEditSchema <<< data size=" + (data == null ? "null" : String.valueOf(data.length)));
        return data;
    }

    /**
     * Fire-and-forget: results come later through phoneNumberCallback. When the service is not
     * connected, the request is dropped with only the log line.
     */
    public void requestResolvePhone(String phoneNumber) {
        logger.d("requestResolvePhone: phoneNumber=" + phoneNumber);
        IPhoneNumberResolvingService phoneNumberService = this.phoneNumberService;
        if (phoneNumberService != null) {
            try {
                phoneNumberService.addPhoneNumber(phoneNumber, true);
            }
            catch (Throwable e) {
                logger.e("requestResolvePhone: " + e, e);
            }
        }
    }

    /**
     * Views the data row Data/dataId with the given MIME type, so only an app declaring that type
     * can handle it. startActivity is not wrapped, so a missing handler throws to the caller.
     */
    public void openCustomDataKind(long dataId, String mime) {
        logger.d("openCustomDataKind >>> dataId = " + dataId + " mime = " + mime);
        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        logger.d("openCustomDataKind <<<");
    }

    /**
     * On API 14 and later, reads the provider's display-photo maximum dimension from the first row
     * of its cursor. A failure or an empty cursor gives 0 there, not the 256 used on older
     * versions.
     */
    public int getMaxContactPicSize() {
        logger.d("getMaxContactPicSize >>>");
        int maxContactPicSize;
        Cursor cursor = null;
        if (Build.VERSION.SDK_INT >= 14) {
            maxContactPicSize = 0;
            try {
                cursor = contentResolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] {
                    ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    maxContactPicSize = cursor.getInt(0);
                }
            }
            catch (Throwable e) {
                logger.e("getMaxContactPicSize: " + e, e);
            }
            finally {
                try {
                    if (cursor != null)
                        cursor.close();
                }
                catch (Throwable ign) {
                }
            }
            logger.d("getMaxContactPicSize <<< " + maxContactPicSize);
        }
        else {
            // before API 14 - max picture size is 256
            maxContactPicSize = 256;
        }
        return maxContactPicSize;
    }

    /**
     * The token is stored before the picker is posted, so onRingtoneSelectionResult can report it.
     * The picker shows the default entry but no silent entry. It preselects the existing URI, or
     * the default ringtone URI when that is null.
     */
    public int openRingtoneSelectionDialog(final String existingRingtoneUri) {
        logger.d("openRingtoneSelectionDialog >>> existingRingtoneUri=" + existingRingtoneUri);
        ringtoneSelectionToken = contactsOperationToken.incrementAndGet();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                Uri ringtoneUri;
                if (existingRingtoneUri != null) {
                    ringtoneUri = Uri.parse(existingRingtoneUri);
                } else {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
                ShellContext.getInstance().startActivityForResult(intent, ShellContext.RequestCode.REQUEST_PICK_RINGTONE);
            }
        });
        logger.d("openRingtoneSelectionDialog <<< token=" + ringtoneSelectionToken);
        return ringtoneSelectionToken;
    }

    /**
     * The picked-URI extra is preferred. getData is used only when the intent has no extras bundle
     * at all. A cancel, or an OK with neither value, is reported as success false with a null uri.
     */
    @Override
    public void onRingtoneSelectionResult(int resultCode, Intent data) {
        logger.d("onRingtoneSelectionResult >>> resultCode=" + ((resultCode == Activity.RESULT_OK) ? "OK" : "NOT OK") + " data=" + data);
        String uri = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Object obj = bundle.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (obj != null)
                    uri = obj.toString();
            }
            else {
                Uri dataUri = data.getData();
                if (dataUri != null)
                    uri = dataUri.toString();
            }
        }

        onRingtoneSelectionResult(adapterToken, ringtoneSelectionToken, (uri != null), uri);

        logger.d("onRingtoneSelectionResult <<<");
    }

    private Uri createSimContact(String accName, String accType, String name, String number) {
        Uri result =  null;
        if (accType.toLowerCase().endsWith("sim account")) {
            int slotNum = getSlotNum(accName);
            String uri;
            if (accType.equalsIgnoreCase("sim account")) {
                uri = "content://icc/adn";
            } else {
                uri = "content://icc/pbr";
            }
            logger.d("createSimContact uri: " + Uri.parse(uri + (slotNum + 1)).toString());
            ContentValues values = new ContentValues();
            values.put("tag", name);
            values.put("number", number);
            ContentResolver resolver = context.getContentResolver();
            result = resolver.insert(Uri.parse(uri + (slotNum + 1)), values);

        } else  if (accType.equalsIgnoreCase("com.android.huawei.sim")) {
            // insert to sim card without sim1/sim2
            logger.d("createSimContact huawei");
            ContentValues values = new ContentValues();
            values.put("tag", name);
            values.put("number", number);
            ContentResolver resolver = context.getContentResolver();
            result = resolver.insert(Uri.parse("content://icc/adn"), values);
        }
        return result;
    }

    /**
     * The suffix test ignores case. A name ending in sim1 gives 1, and every other name, including
     * one ending in sim2, gives 0.
     */
    private int getSlotNum(String accName) {
        int result = 0;
        if (accName.toLowerCase().endsWith("sim1")) {
            result = 1;
        }
        return result;
    }

    /**
     * An empty account name or type becomes null, so the raw contact is created without an
     * account. The worker decodes the data, writes a SIM record first for SIM account types, and
     * then applies one batch. The batch holds the raw contact insert at index 0, one Data insert
     * per decoded entry, and group inserts with optional membership rows. Photos are written after
     * the batch succeeds, because they need the new raw contact id.
     */
    public int createContact(String accName, String accType, String dataSet, final byte[] data) {
        final int token = contactsOperationToken.incrementAndGet();
        // data.length throws NullPointerException on the caller's thread for null data, after a
        // token was drawn but before anything is posted.
        logger.d("createContact >>> token=" + token + " accName=" + accName + " accType=" + accType + " dataSet=" + dataSet + " data size=" + data.length + " bytes");
        final String accountName;
        if (TextUtils.isEmpty(accName))
            accountName = null;
        else
            accountName = accName;
        final String accountType;
        if (TextUtils.isEmpty(accType))
            accountType = null;
        else
            accountType = accType;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("createContact.run >>> token=" + token);
                // decode contact data
                ArrayList<PhotoData> photos = new ArrayList<PhotoData>();
                ArrayList<CreateGroupData> createGroups = new ArrayList<CreateGroupData>();
                // Decoding stops at the first error and keeps the entries read before it. Photo
                // and create-group entries go into the two lists, not into the returned array.
                ContentValues[] dataValues = decodeContactsDataForCreate(accountType, data, photos, createGroups);

                long simcontactId = -1;
                Uri simContactUri = null;
                // The null test uses accountType but the suffix tests use accType. When
                // accountType is non-null, both hold the same non-empty text.
                if (accountType != null && (accType.toLowerCase().endsWith("sim account") ||
                    accType.equalsIgnoreCase("com.android.huawei.sim"))) {
                    String name = "";
                    String number = "";
                    // The last phone entry supplies the number, and the last name entry with a
                    // non-null data1 supplies the name. Example: entries phone A then phone B give
                    // number B.
                    for (ContentValues values : dataValues) {
                        if (values.get("mimetype").equals("vnd.android.cursor.item/phone_v2")) {
                            number = values.get("data1").toString();
                        }
                        if (values.get("mimetype").equals("vnd.android.cursor.item/name")) {
                            Object result = values.get("data1");
                            if (result != null) {
                                name = values.get("data1").toString();
                            }
                        }
                    }
                    // With no name given, the SIM record gets the number as its tag.
                    if (name.isEmpty())
                        name = number.toString();
                    simContactUri = createSimContact(accName, accType, name, number);
                    // parseId reads the last path segment of the returned URI as a number. That
                    // row id becomes index_in_sim below, and -1 means no SIM row was written, so
                    // no SIM columns are added.
                    if (simContactUri != null)
                        simcontactId = ContentUris.parseId(simContactUri);
                    logger.d("createContact simContactUri: " + simContactUri + " simcontactId: " + simcontactId);
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
                // For sim account types, the raw contact records the SIM row index and the SIM id
                // that the operator adapter reports for the slot from getSlotNum.
                if (simcontactId != -1 && accType.toLowerCase().endsWith("sim account")) {
                    builder.withValue("index_in_sim", simcontactId);
                    OperatorAdapterAndroid adapter = OperatorAdapterAndroid.waitForInitializedInstance();
                    int simId = adapter.getSimIdBySlot(getSlotNum(accName));
                    logger.d("createContact simId: " + simId);
                    builder.withValue("indicate_phone_or_sim_contact", simId);
                } else if (simcontactId != -1 && accType.equalsIgnoreCase("com.android.huawei.sim")) {
                    List<String> pathSegment = simContactUri.getPathSegments();
                    if (pathSegment != null) {
                        StringBuilder uri = new StringBuilder();
                        for (String fragment : pathSegment) {
                            uri.append(fragment + ",");
                        }
                        logger.d("createContact pathSegment:" + uri.toString());
                        int wholeSize = pathSegment.size();
                        builder.withValue("sync1", pathSegment.get(wholeSize - 1));
                        builder.withValue("sync2", pathSegment.get(wholeSize - 2));
                        builder.withValue("account_type", accType);
                    }
                }
                // The raw contacts data set column exists only from ICE_CREAM_SANDWICH, so older
                // versions leave it out. An empty dataSet is also left out.
                if (!TextUtils.isEmpty(dataSet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder.withValue(ContactsContract.RawContacts.DATA_SET, dataSet);
                }
                ContentProviderOperation rawContactInsert = builder.build();

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(rawContactInsert);
                // The back reference to index 0 fills each row's raw contact id from the raw
                // contact insert's result, so the whole contact is written in one batch.
                for (ContentValues data : dataValues) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                    builder.withValues(data);
                    ContentProviderOperation operation = builder.build();
                    ops.add(operation);
                }
                // Each new group is inserted in the same account. When membership is requested,
                // the next Data row back-references the group insert just added at ops.size()-1.
                // Example: with 3 ops already present, the group is op 3 and its membership row,
                // op 4, refers to result 3.
                for (CreateGroupData createGroup : createGroups) {
                    logger.d("createContact.run: processing " + createGroup);

                    builder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
                    if (!TextUtils.isEmpty(dataSet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        builder.withValue(ContactsContract.RawContacts.DATA_SET, dataSet);
                    }
                    builder.withValue(ContactsContract.Groups.TITLE, createGroup.title);
                    ops.add(builder.build());

                    if (createGroup.addContact) {
                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                        builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ops.size() - 1);
                        ops.add(builder.build());
                    }
                }

                logger.d("createContact.run: applying " + ops.size() + " operations");
                if (Loggers.isLoggingEnabled()) {
                    for (int i = 0; i < ops.size(); i++) {
                        logger.d("createContact.run: op[" + i + "]: " + String.valueOf(ops.get(i)));
                    }
                }

                Uri rawContactUri = null;
                long contactId = 0;

                ContentProviderClient contentProvider = null;
                ContentProviderResult[] results = null;
                try {
                    // The whole list runs as one applyBatch on a client for the contacts
                    // authority, and finally releases the client on every path. If acquire returns
                    // null, applyBatch throws NullPointerException, which the catch reports as a
                    // failure.
                    contentProvider = contentResolver.acquireContentProviderClient(ContactsContract.Data.CONTENT_URI);
                    results = contentProvider.applyBatch(ops);
                }
                catch (Throwable e) {
                    logger.e("createContact.run: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, 0, "Failed to create new contact: " + e);
                    logger.d("createContact.run <<< token=" + token + ", failed");
                    return;
                }
                finally {
                    if (contentProvider != null) {
                        contentProvider.release();
                    }
                }
                // A result count that differs from the op count is treated as failure, because the
                // checks below index results by operation position.
                if (results == null || results.length != ops.size()) {
                    logger.e("createContact.run: unexpected result: " + (results == null ? "null" : " size=" + results.length));
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, 0, "Failed to create new contact: unexpected result");
                    logger.d("createContact.run <<< token=" + token + ", failed");
                    return;
                }
                rawContactUri = results[0].uri;
                if (rawContactUri == null) {
                    logger.e("createContact.run: unexpected result of create Raw contact: " + results[0]);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, 0, "Failed to create raw contact: " + results[0]);
                    logger.d("createContact.run <<< token=" + token + ", failed");
                    return;
                }
                long rawContactId = ContentUris.parseId(rawContactUri);

                int failedCount = 0;
                // Every op after index 0 is an insert, so a null uri marks it as failed. One
                // failed row fails the whole request.
                for (int i = 1; i < results.length; i++) {
                    if (results[i].uri == null) {
                        logger.e("createContact.run: op[" + i + "] failed: " + results[i]);
                        failedCount++;
                    }
                }
                if (failedCount != 0) {
                    logger.e("createContact.run: " + failedCount + " of " + results.length + " operations failed.");
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, 0, "Failed to create contact: " + failedCount + " operations failed");
                    logger.d("createContact.run <<< token=" + token + ", failed");
                    return;
                }
                // The provider's aggregation assigns the contact, so its CONTACT_ID is read back
                // from the raw contact row. A value still 0 after the query fails the request.
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(rawContactUri, new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        contactId = cursor.getLong(0);
                    }
                }
                catch (Throwable e) {
                    logger.e("createContact.run: query contact id failed: " + e, e);
                }
                finally {
                    try {
                        if (cursor != null)
                            cursor.close();
                    }
                    catch (Throwable e) {
                    }
                }
                logger.d("createContact.run: contactId=" + contactId);
                if (contactId == 0) {
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, contactId, "Failed to create new contact");
                    logger.d("createContact.run <<< token=" + token + ", failed");
                    return;
                }
                // Photos are written only after the contact exists, because saveDisplayPhoto
                // writes into the raw contact's display-photo directory. Photo errors do not
                // change the reported result.
                if (photos.size() > 0) {
                    logger.d("createContact.run: saving photos...");
                    processEditPhotos(rawContactId, photos);
                }

                // Success is reported first. The follow-up loadContact draws its own token and
                // posts to this same worker queue, so the load runs after this runnable returns.
                onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_CREATE_CONTACT, token, contactId);

                // load the created contact
                loadContact(contactId);

                logger.w("createContact.run <<< token=" + token + ", contactId=" + contactId);
            }
        });
        logger.d("createContact <<< token=" + token);
        return token;
    }

    /**
     * The data starts with account name, type and data set, followed by opcode entries that the
     * decoder turns into one operation list, with group inserts appended at the end. The request
     * counts as failed unless every result has a uri or a count of exactly 1. Created groups are
     * reported through onCreatedRawGroup with accountId even when other ops failed.
     */
    public int editContact(final long rawContactId, final long contactId, final int accountId, final byte[] data) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("editContact >>> token=" + token + " rawContactId=" + rawContactId + " contactId=" + contactId + " accountId=" + accountId + " data size: " + data.length + " bytes");
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("editContact.run >>> token=" + token);
                ArrayList<PhotoData> photos = new ArrayList<PhotoData>();
                ArrayList<CreateGroupData> createGroups = new ArrayList<CreateGroupData>();
                // Decoding errors are logged inside the decoder and return the operations built so
                // far, so a truncated stream applies a partial edit.
                ArrayList<ContentProviderOperation> ops = decodeContactDataForEdit(rawContactId, data, photos, createGroups);
                ContentProviderClient contentProvider = null;
                try {
                    contentProvider = contentResolver.acquireContentProviderClient(ContactsContract.Data.CONTENT_URI);
                    int size = ops.size();
                    logger.d("editContact.run: applying " + size + " edit operations: ");
                    for (int i = 0; i < size; i++) {
                        logger.d("editContact.run: editOp[" + i + "]: " + String.valueOf(ops.get(i)));
                    }
                    ContentProviderResult[] res = contentProvider.applyBatch(ops);
                    // Starts at the op count and drops by one per successful result. An update or
                    // delete matching no row returns count 0 and stays counted. Example: 4 ops
                    // with results uri, 1, 0, 1 leave failedCount at 1.
                    int failedCount = ops.size();
                    for (int i = 0; i < res.length; i++) {
                        ContentProviderResult r = res[i];
                        logger.d("editContact.run: result[" + i + "]: " + r);
                        if (r.uri != null || (r.count != null && r.count == 1)) {
                            failedCount--;
                        }
                    }
                    // The decoder set operationIndex to the group insert's position in ops, so the
                    // result at that index holds the new group's URI.
                    for (CreateGroupData createGroup : createGroups) {
                        logger.d("editContact.run: post processing create group request: " + createGroup);
                        ContentProviderResult groupRes = res[createGroup.operationIndex];
                        if (groupRes.uri != null) {
                            long rawGroupId = ContentUris.parseId(groupRes.uri);
                            onCreatedRawGroup(adapterToken, token, rawGroupId, accountId, createGroup.title);
                        }
                    }
                    if (failedCount != 0) {
                        logger.e("editContact.run: " + failedCount + " operations failed");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_EDIT_CONTACT, token, contactId, failedCount + " of " + ops.size() + " edit operations failed");
                        logger.w("editContact.run <<< token=" + token + ", failed");
                        return;
                    }
                    logger.d("editContact.run: all edit operation completed successfully");
                    // Photos are saved only after every edit operation succeeded, using the raw
                    // contact id from the request.
                    if (photos.size() > 0) {
                        logger.d("editContact.run: saving photos...");
                        processEditPhotos(rawContactId, photos);
                    }
                }
                catch (Throwable e) {
                    logger.e("editContact.run: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_EDIT_CONTACT, token, contactId, "Edit operation failed: " + e);
                    logger.w("editContact.run <<< token=" + token + ", failed");
                    return;
                }
                finally {
                    try {
                        if (contentProvider != null)
                            contentProvider.release();
                    }
                    catch (Throwable e) {
                    }
                }
                onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_EDIT_CONTACT, token, contactId);
                logger.d("editContact.run <<< token=" + token + ", ok");
            }
        });
        logger.d("editContact <<< token=" + token);
        return token;
    }

    /**
     * Writes photos in list order. saveDisplayPhoto's return value is not read, so one failed
     * photo does not stop the rest.
     */
    private void processEditPhotos(long rawContactId, ArrayList<PhotoData> photos) {
        logger.d("processEditPhotos >>> rawContactId=" + rawContactId + " photo count=" + photos.size());
        for (PhotoData photo : photos) {
            saveDisplayPhoto(rawContactId, photo);
        }
        logger.d("processEditPhotos <<<");
    }

    /**
     * Reads index_in_sim and the SIM id for each raw contact of the contact, maps each SIM id to a
     * slot, and keeps the last index seen for slots 0 and 1. It then deletes that index from each
     * slot whose type is non-zero, using adn for type 1 and pbr for any other non-zero type. An
     * index of 0 means nothing is deleted for that slot.
     */
    private void deleteContactExplay(Uri uri, long sim1Type, long sim2Type) {
        // The query is outside the try, so a query failure propagates to deleteContact's catch and
        // the phone contact is not deleted either.
        Cursor cursor = contentResolver.query(uri, new String[] {
                "index_in_sim",
                "indicate_phone_or_sim_contact" }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int indexInSim1 = 0;
                int indexInSim2 = 0;
                logger.d("deleteContact count:" + cursor.getCount());
                if (cursor.getCount() > 0) {
                    OperatorAdapterAndroid adapter = OperatorAdapterAndroid.waitForInitializedInstance();
                    while (!cursor.isAfterLast()) {
                        int indexInSim = cursor.getInt(0);
                        int indicatePhoneOrSimContact = cursor.getInt(1);
                        int slot = adapter.getSlotBySimId(indicatePhoneOrSimContact);
                        logger.d("deleteContact indexInSim: " + indexInSim + " simId: "
                                + indicatePhoneOrSimContact + " slot " + slot);
                        if (slot == 0) {
                            indexInSim1 = indexInSim;
                        } else if (slot == 1) {
                            indexInSim2 = indexInSim;
                        }
                        cursor.moveToNext();
                    }
                }
                if (sim1Type != 0 && indexInSim1 != 0) {
                    String uriString;
                    if (sim1Type == 1) {
                        uriString = "content://icc/adn1/";
                    }
                    else {
                        uriString = "content://icc/pbr1";
                    }
                    // The selection is built by concatenation, so index 5 gives index=5. Only an
                    // int is ever concatenated here.
                    int deleted = contentResolver.delete(Uri.parse(uriString), "index=" + indexInSim1, null);
                    logger.d("deleteContact 1 deleted: " + deleted);
                }
                if (sim2Type != 0 && indexInSim2 != 0) {
                    String uriString;
                    if (sim2Type == 1) {
                        uriString = "content://icc/adn2";
                    }
                    else {
                        uriString = "content://icc/pbr2";
                    }
                    int deleted = contentResolver.delete(Uri.parse(uriString), "index=" + indexInSim2, null);
                    logger.d("deleteContact 2 deleted: " + deleted);
                }
            }
        } catch (Exception ex) {
            logger.d("Exception in delete sim contact: " + ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads sync1 and sync2 of the first raw contact of the contact, the values createContact
     * stores for that SIM type, and deletes the icc adn row whose efid and _id match them. Only
     * the first raw contact is used. Errors are logged, and the phone contact delete still runs
     * afterwards.
     */
    private void deleteContactHuawei(final long contactId) {
        logger.d("deleteContact Huawei");
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
                ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.SYNC2 },
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        try {
            logger.d("deleteContact Huawei 1");
            if (cursor != null && cursor.moveToFirst()) {
                logger.d("deleteContact Huawei 2: " + cursor.getCount());

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    logger.d("deleteContact col: " + cursor.getColumnName(i) + " = " + cursor.getString(i));
                }
                String uriString = "content://icc/adn/";
                String synch1 = cursor.getString(0);
                String synch2 = cursor.getString(1);
                logger.d("deleteContact Huawei 3");
                logger.d("deleteContact sync1: " + synch1 + " sync2: " + synch2);
                int deleted = contentResolver.delete(Uri.parse(uriString), "efid=? AND _id=?", new String[] {
                        synch1, synch2 });
                logger.d("deleteContact 2 deleted: " + deleted);
            }
        } catch (Exception ex) {
            logger.d("Exception in delete sim contact: " + ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The device name prefix picks the SIM cleanup that runs before the provider delete: hw uses
     * the sync-column path, mt65 uses the index path with the two SIM types, and other devices do
     * none. The cleanup goes first because it reads raw contact rows that the provider delete
     * removes. Deleting zero rows is reported as failure.
     */
    public int deleteContact(final long contactId, final long sim1Type, final long sim2Type) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("deleteContact >>> contactId=" + contactId + " token=" + token + " sim1Type: " + sim1Type + " sim2Type: " + sim2Type);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("deleteContact.run >>> contactId=" + contactId + " token=" + token);
                try {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    if (Build.DEVICE.toLowerCase().startsWith("hw")) {
                        deleteContactHuawei(contactId);
                    } else if (Build.DEVICE.toLowerCase().startsWith("mt65")) {
                        deleteContactExplay(contactUri, sim1Type, sim2Type);
                    }
                    int count = contentResolver.delete(contactUri, null, null);
                    if (count == 0) {
                        logger.w("deleteContact.run: contact is not deleted");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_DELETE, token, contactId, "Contact is not deleted");
                    } else {
                        logger.w("deleteContact original deleted: " + count);
                        onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_DELETE, token, contactId);
                    }
                } catch (Throwable e) {
                    logger.e("deleteContact.run: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_DELETE, token, contactId, "Failed to delete contact: " + e);
                }
                logger.d("deleteContact.run <<<");
            }
        });
        logger.d("deleteContact <<<");
        return token;
    }

    /**
     * Encoded request: a UTF title, then for each account a UTF name, type and data set followed
     * by raw contact ids ending with a 0 id. An empty account name ends the list. Example: title
     * T, account A with ids 5, 9, 0, then an empty name creates one group in A with members 5 and
     * 9.
     */
    public int createGroup(byte[] encodedData) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("createGroup >>> token=" + token + " encodedData length=" + encodedData.length);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("createGroup.run >>>");
                ByteArrayInputStream bais = new ByteArrayInputStream(encodedData);
                DataInputStream in = new DataInputStream(bais);
                ArrayList<Long> addRawContactIds = new ArrayList<Long>();
                boolean result = true;
                try {
                    String groupTitle = in.readUTF();
                    logger.d("createGroup.run: groupTitle=" + groupTitle);

                    IContactsService2 contactsService = NewContactsAdapter.this.contactsService2;
                    if (contactsService == null) {
                        logger.e("createGroup.run <<< not connected to service");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_GROUP, token, 0, "Not connected to contacts service");
                        return;
                    }

                    long groupId;
                    try {
                        // The reported group id comes from the service before any row is inserted
                        // here. A service failure fails the request with nothing created.
                        groupId = contactsService.getGroupId(groupTitle, null);
                    }
                    catch (Throwable e) {
                        logger.e("createGroup.run <<< failed to get group id from service: " + e, e);
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_GROUP, token, 0, "Contacts service failed to create group");
                        return;
                    }

                    loop:
                    while (true) {
                        String accountName = in.readUTF();
                        if (TextUtils.isEmpty(accountName)) {
                            break loop;
                        }
                        String accountType = in.readUTF();
                        String dataSet = in.readUTF();
                        addRawContactIds.clear();
                        while (true) {
                            long rawContactId = in.readLong();
                            if (rawContactId == 0) {
                                break;
                            }
                            addRawContactIds.add(rawContactId);
                        }

                        // &= keeps looping after a failed account, so the remaining accounts still
                        // get their groups, and the request fails if any insert failed. Membership
                        // failures inside createRawGroup are not counted.
                        result &= createRawGroup(accountName, accountType, dataSet, groupTitle, addRawContactIds);
                    }

                    if (!result) {
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_GROUP, token, 0, "Failed to create group");
                    }
                    else {
                        onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_CREATE_GROUP, token, groupId);
                    }
                }
                catch (Throwable e) {
                    logger.e("Failed to decode create group request: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_CREATE_GROUP, token, 0, "Failed to decode request: " + e);
                }

                logger.d("createGroup.run <<<");
            }
        });
        logger.d("createGroup <<<");
        return token;
    }


    /**
     * Runs synchronously on the caller's thread. Kind 0 counts all contacts and any other value
     * counts starred ones. A null cursor counts as 0.
     */
    public int getContactsCount(int contactsKind) {
        Cursor cursor;
        int contactsCount;

        logger.d("getContactsCount >>> contactsKind = " + contactsKind);
        if (contactsKind == 0) {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        } else {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.STARRED + "=1", null, null);
        }
        contactsCount = cursor == null ? 0 : cursor.getCount();
        if (cursor != null)
            cursor.close();
        logger.d("getContactsCount <<< , count = " + contactsCount);
        return contactsCount;
    }

    /**
     * Returns false only when the group insert returns null. An insert exception propagates to
     * createGroup's catch, which reports it as a decode failure. Members are added after the group
     * row exists.
     */
    private boolean createRawGroup(String accountName, String accountType, String dataSet, String title, ArrayList<Long> addRawContactIds) {
        logger.d("createRawGroup >>> accountName=" + accountName + " accountType=" + accountType + " dataSet=" + dataSet + " title=" + title + " rawContactIds=" + addRawContactIds);
        boolean result;
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.Groups.DATA_SET, dataSet);
        values.put(ContactsContract.Groups.TITLE, title);
        Uri groupUri = contentResolver.insert(ContactsContract.Groups.CONTENT_URI, values);
        if (groupUri == null) {
            logger.e("createRawGroup <<< group wasn't created");
            result = false;
        }
        else {
            long groupId = ContentUris.parseId(groupUri);
            addMembersToGroup(addRawContactIds, groupId);

            logger.d("createRawGroup <<< ok");
            result = true;
        }
        return result;
    }

    /**
     * Each raw contact gets its own two-op batch, so one failure does not affect the others. The
     * counts are only logged.
     */
    private void addMembersToGroup(ArrayList<Long> rawContactsToAdd, long groupId) {
        logger.d("addMembersToGroup >>> groupId=" + groupId + " rawContactsToAdd=" + rawContactsToAdd);
        if (rawContactsToAdd != null && rawContactsToAdd.size() != 0) {
            int addedCount = 0;
            int failedCount = 0;
            for (long rawContactId : rawContactsToAdd) {
                logger.d("addMembersToGroup: trying to add rawContactId=" + rawContactId + " to groupId=" + groupId);
                try {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    ContentProviderOperation.Builder builder;

                    // add 'assert' operation to ensure that the contact is not already in the group
                    builder = ContentProviderOperation.newAssertQuery(ContactsContract.Data.CONTENT_URI);
                    builder.withSelection(
                        ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "=? AND " +
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                        new String[] {
                            String.valueOf(rawContactId),
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(groupId)
                        }
                    );
                    builder.withExpectedCount(0); // we expect 0 rows
                    ops.add(builder.build());

                    // add operation to put Group Membership data row
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                    ops.add(builder.build());

                    // With the assert at index 0, a successful insert is result 1. A failed assert
                    // makes applyBatch throw OperationApplicationException, which the first catch
                    // below treats as already being a member.
                    ContentProviderResult[] res = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                    if (res == null || res.length != 2 || res[1].uri == null) {
                        logger.w("addMembersToGroup: failed to add rawContactId=" + rawContactId + " to group id=" + groupId);
                        failedCount++;
                    }
                    else {
                        logger.d("addMembersToGroup: rawContactId=" + rawContactId + " was added to group id=" + groupId);
                        addedCount++;
                    }
                }
                catch (OperationApplicationException e) {
                    logger.w("addMembersToGroup: rawContactId=" + rawContactId + " is already in group id=" + groupId);
                    failedCount++;
                }
                catch (Throwable e) {
                    logger.e("addMembersToGroup: failed to add rawContactId=" + rawContactId + " to group id=" + groupId + ": " + e, e);
                    failedCount++;
                }
            }

            logger.d("addMembersToGroup <<< " + addedCount + " added, " + failedCount + " failed");
        }
        else {
            logger.d("addMembersToGroup <<< no raw contacts to add");
        }
    }

    /**
     * A null or empty uri is stored as null, which clears the custom ringtone. The update targets
     * the aggregate contact row, and zero updated rows is reported as failure.
     */
    public int setCustomRingtone(final long contactId, String ringtoneUri) {
        final String ringtoneUriOrNull;
        if (TextUtils.isEmpty(ringtoneUri))
            ringtoneUriOrNull = null;
        else
            ringtoneUriOrNull = ringtoneUri;
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("setCustomRingtone >>> contactId=" + contactId + " ringtoneUri=" + ringtoneUriOrNull + " token=" + token);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("setCustomRingtone.run >>> token=" + token);
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUriOrNull);
                try {
                    int count = contentResolver.update(contactUri, values, null, null);
                    if (count == 0) {
                        logger.w("setCustomRingtone.run: contact was not updated");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_SET_RINGTONE, token, contactId, "Ringtone was not set");
                    }
                    else {
                        onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_SET_RINGTONE, token, contactId);
                    }
                }
                catch (Throwable e) {
                    logger.e("setCustomRingtone.run: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_SET_RINGTONE, token, contactId, "Failed to set ringtone: " + e);
                }
                logger.d("setCustomRingtone.run <<<");
            }
        });
        logger.d("setCustomRingtone <<<");
        return token;
    }

    /**
     * Queries the contact's aggregation-suggestions directory with limit as a query parameter,
     * keeping only rows whose indicate_phone_or_sim_contact is null. Errors are logged and still
     * produce the callback, possibly with an empty array, so native code always gets
     * onAggregationSuggestions for the token.
     */
    public int requestSuggestions(final long contactId, final int limit) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("requestSuggestions >>> contactId=" + contactId + " limit=" + limit);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("requestSuggestions.run >>> contactId=" + contactId + " limit=" + limit + " token=" + token);
                ArrayList<Long> suggestions = new ArrayList<Long>(8);
                Cursor cursor = null;
                try {
                    Uri.Builder builder = ContactsContract.Contacts.CONTENT_URI.buildUpon();
                    builder.appendEncodedPath(Long.toString(contactId));
                    builder.appendPath(ContactsContract.Contacts.AggregationSuggestions.CONTENT_DIRECTORY);
                    builder.appendQueryParameter("limit", String.valueOf(limit));
                    Uri uri = builder.build();

                    cursor = contentResolver.query(
                        uri,
                        ID_PROJECTION,
                        "indicate_phone_or_sim_contact IS NULL",
                        null,
                        null
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            long id = cursor.getLong(0);
                            suggestions.add(id);
                            cursor.moveToNext();
                        }
                    }
                }
                catch (Throwable e) {
                    logger.e("requestSuggestions.run: " + e, e);
                }
                finally {
                    try {
                        if (cursor != null)
                            cursor.close();
                    }
                    catch (Exception e) {
                    }
                }
                int size = suggestions.size();
                long[] suggestionsArray = new long[size];
                for (int i = 0; i < size; i++) {
                    suggestionsArray[i] = suggestions.get(i);
                }

                logger.d("requestSuggestions: suggestions: " + Arrays.toString(suggestionsArray));
                NewContactsAdapter.onAggregationSuggestions(adapterToken, token, contactId, suggestionsArray);
                logger.d("requestSuggestions.run <<<");
            }
        });
        logger.d("requestSuggestions <<< token=" + token);
        return token;
    }

    /**
     * For n raw contacts this builds n*(n-1) KEEP_TOGETHER rules, one per ordered pair, preceded
     * by a NAME_VERIFIED update when nameRawContactId is non-zero. Example: ids 3, 4, 5 give six
     * rules. After a fully successful batch, the first raw contact's contact id is read back and
     * reported. 0 is reported when that lookup fails or the array is empty.
     */
    public int joinContacts(final long[] rawContactIds, final long nameRawContactId) {
        logger.d("joinContacts >>> " + Arrays.toString(rawContactIds));
        final int token = contactsOperationToken.incrementAndGet();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("joinContacts.run >>> token=" + token);
                logger.d("joinContacts.run: raw contact IDs: " + Arrays.toString(rawContactIds) + " nameRawContactId=" + nameRawContactId);
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                if (nameRawContactId != 0) {
                    Uri nameRawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, nameRawContactId);
                    ContentProviderOperation.Builder builder;
                    builder = ContentProviderOperation.newUpdate(nameRawContactUri);
                    builder.withValue(NAME_VERIFIED, 1);
                    operations.add(builder.build());
                }
                for (int i = 0; i < rawContactIds.length; i++) {
                    for (int j = 0; j < rawContactIds.length; j++) {
                        if (i == j)
                            continue;
                    // set AggregationException from i to j
                        buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
                    }
                }

                logger.d("joinContacts.run: applying " + operations.size() + " operations");
                for (int i = 0; i < operations.size(); i++) {
                    logger.d("joinContacts.run: op[" + i + "]: " + String.valueOf(operations.get(i)));
                }
                try {
                    ContentProviderResult[] res = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
                    if (res == null || res.length != operations.size()) {
                        logger.e("joinContacts.run <<< unexpected result of join operation");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_JOIN, token, 0, "Join operation failed");
                        return;
                    }

                    int failedCount = 0;
                    for (int i = 0; i < res.length; i++) {
                        logger.d("joinContacts.run: res[" + i + "]=" + res[i]);
                        // An operation fails when it neither affected rows nor returned a uri. A
                        // null count with a uri passes.
                        if ((res[i].count == null || res[i].count <= 0) && res[i].uri == null) {
                            logger.e("joinContacts.run: operation failed: " + String.valueOf(operations.get(i)));
                            failedCount++;
                        }
                    }

                    if (failedCount > 0) {
                        logger.e("joinContacts.run <<< " + failedCount + " operations failed");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_JOIN, token, 0, "Join operation failed");
                        return;
                    }
                }
                catch (Throwable e) {
                    logger.e("jointContacts.run <<< " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_JOIN, token, 0, "Join operation failed: " + e);
                    return;
                }

                long joinedContactId = 0;
                if (rawContactIds.length > 0) {
                    Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactIds[0]);
                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(rawContactUri, JoinContactQuery.PROJECTION, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            joinedContactId = cursor.getLong(JoinContactQuery.CONTACT_ID);
                            logger.d("joinContacts.run: after join: rawContactId=" + rawContactIds[0] + " contactId=" + joinedContactId);
                        }
                    }
                    catch (Throwable e) {
                        logger.w("joinContacts.run: " + e, e);
                    }
                    finally {
                        try {
                            if (cursor != null)
                                cursor.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                }
                onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_JOIN, token, joinedContactId);
                logger.d("joinContacts.run <<< joinedContactId=" + joinedContactId);
            }
        });
        logger.d("joinContacts <<< token=" + token);
        return token;
    }

    /**
     * For each listed raw contact r other than rawContactId, writes KEEP_SEPARATE rules in both
     * directions, (r, rawContactId) and (rawContactId, r). Example: ids 7, 8 with rawContactId 7
     * give only (8,7) and (7,8). Per-op results are only logged: any applyBatch that returns is
     * followed by the success callback, and only an exception reports failure.
     */
    public int splitContact(final long[] rawContactIds, final long contactId, final long rawContactId) {
        logger.d("splitContact >>> rawContactId=" + Arrays.toString(rawContactIds) + " contactId=" + contactId + " rawContactId=" + rawContactId);
        final int token = contactsOperationToken.incrementAndGet();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("splitContact.run >>> token=" + token);
                Cursor cursor = null;
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // acquire runs outside the try. If it returns null, applyBatch throws inside the
                // try and the failure callback is sent.
                ContentProviderClient client = contentResolver.acquireContentProviderClient(ContactsContract.AggregationExceptions.CONTENT_URI);
                try {
                    // fill operations
                    for (int i = 0; i < rawContactIds.length; i++) {
                        for (int j = 0; j < 2; j++) {
                            long rawContactId1, rawContactId2;
                            if (j == 0)
                                rawContactId1 = rawContactIds[i];
                            else
                                rawContactId1 = rawContactId;
                            if (j == 1)
                                rawContactId2 = rawContactIds[i];
                            else
                                rawContactId2 = rawContactId;

                            if (rawContactId1 == rawContactId2)
                                continue;

                            ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                            opBuilder.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE);
                            opBuilder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
                            opBuilder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
                            ops.add(opBuilder.build());
                        }
                    }

                    if (Loggers.isLoggingEnabled()) {
                        for (int i = 0; i < ops.size(); i++) {
                            logger.d("splitContact: op[" + i + "]=" + String.valueOf(ops.get(i)));
                        }
                    }

                    // execute operations
                    ContentProviderResult[] result = client.applyBatch(ops);
                    if (result == null || result.length != ops.size()) {
                        logger.w("splitContact: unexpected result: " + result + " size=" + (result == null ? 0 : result.length));
                    }
                    else {
                        // applied - check result
                        int failedCount = 0;
                        for (int i = 0; i < result.length; i++) {
                            ContentProviderResult res = result[i];
                            if (res.count == 0 && res.uri == null) {
                                logger.w("splitContact: operation failed: " + String.valueOf(ops.get(i)));
                                failedCount++;
                            }
                        }
                        logger.d("splitContacts: " + failedCount + " operations failed");
                    }

                    onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_SPLIT_CONTACT, token, contactId);
                }
                catch (Throwable e) {
                    logger.e("splitContact: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_SPLIT_CONTACT, token, contactId, "Failed to split contact: " + e);
                }
                finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                    try {
                        if (client != null)
                            client.release();
                    }
                    catch (Throwable e) {
                    }
                    logger.d("splitContact.run <<< token=" + token);
                }
            }
        });
        logger.d("splitContact <<< token=" + token);
        return token;
    }

    /**
     * Adds one KEEP_TOGETHER rule for the ordered pair (rawContactId1, rawContactId2). Callers add
     * the reverse pair themselves.
     */
    private static void buildJoinContactDiff(ArrayList<ContentProviderOperation> operations, long rawContactId1, long rawContactId2) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
        builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
        operations.add(builder.build());
    }

    /**
     * Always consumes one UTF field so the stream stays aligned. A non-empty value is stored. An
     * empty value is written as explicit null only when updating, so an edit clears the column
     * while a create leaves it absent.
     */
    private static void putString(ContentValues values, String column, DataInputStream in, boolean updatingData) throws IOException {
        String value = in.readUTF();
        if (!TextUtils.isEmpty(value)) {
            values.put(column, value);
        }
        else if (updatingData) {
            values.putNull(column);
        }
    }

    /**
     * Reads one entry: a type byte, two flag bytes, then fields whose order depends on the type
     * and must match the native encoder exactly. It returns row values for an insert or update, or
     * null for entries handled later (photos on ICS and later, and create-group requests). An
     * unknown type throws, which ends decoding in both callers.
     */
    private ContentValues decodeData(long dataId, DataInputStream in, String accountType, boolean updatingData, ArrayList<PhotoData> photos, ArrayList<CreateGroupData> createGroups) throws IOException {
        ContentValues values = new ContentValues();

        // common data section
        byte type              = in.readByte();
        boolean isPrimary      = in.readByte() != 0;
        boolean isSuperPrimary = in.readByte() != 0;
        // The primary flags are always written, so an update also resets them to the values sent.
        values.put(ContactsContract.Data.IS_PRIMARY, isPrimary ? 1 : 0);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, isSuperPrimary ? 1 : 0);

        switch (type) {
            case -44: // name
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                {
                    // Name fields first go into a separate set so the code can choose which side
                    // to derive from the other. The read order DATA1, 2, 3, 5, 4, 6 means display,
                    // given, family, middle, prefix and suffix in StructuredName columns.
                    ContentValues inputValues = new ContentValues();
                    putString(inputValues, ContactsContract.Data.DATA1, in, updatingData);
                    putString(inputValues, ContactsContract.Data.DATA2, in, updatingData);
                    putString(inputValues, ContactsContract.Data.DATA3, in, updatingData);
                    putString(inputValues, ContactsContract.Data.DATA5, in, updatingData);
                    putString(inputValues, ContactsContract.Data.DATA4, in, updatingData);
                    putString(inputValues, ContactsContract.Data.DATA6, in, updatingData);

                    boolean hasStructuredNameFields = hasStructuredNameFields(inputValues);
                    boolean hasDisplayName = hasDisplayNameField(inputValues);

                    // Example: only DATA1 Ann Lee is set, so the parts come from
                    // displayNameToStructuredName and the display name is kept. When parts are
                    // present, the joined display name is stored instead.
                    if (!hasStructuredNameFields && hasDisplayName) {
                        // we don't have structured name but have display name
                        // split display name into structured fields
                        String displayName = inputValues.getAsString(ContactsContract.Data.DATA1);
                        ContentValues structuredNameValues = displayNameToStructuredName(contentResolver, displayName);
                        values.putAll(structuredNameValues);
                        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                    }
                    else if (hasStructuredNameFields) {
                        // we have structured name - join it to display name
                        String displayName = structuredNameToDisplayName(contentResolver, inputValues);
                        // When joining returns null or empty, none of the input fields are kept,
                        // and the row carries only the mimetype and the primary flags.
                        if (!TextUtils.isEmpty(displayName)) {
                            values.putAll(inputValues);
                            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                        }
                    }
                    else {
                        // we have neither display name nor structured name - just put fields as is
                        values.putAll(inputValues);
                    }
                }
                break;

            case -38: // nickname
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                putString(values, ContactsContract.CommonDataKinds.Nickname.NAME, in, updatingData);
                // The type byte is mapped through ContactsDataTree, and a custom label is read
                // only for TYPE_CUSTOM. The same pattern holds for phone, email, organization,
                // SIP, relation, postal and website, so the encoder must use the same condition.
                int nicknameType = ContactsDataTree.nativeToNicknameType(in.readByte());
                values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, nicknameType);
                if (nicknameType == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
                    putString(values, ContactsContract.CommonDataKinds.Nickname.LABEL, in, updatingData);
                }
                break;

            case -47: // phone
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.Phone.NUMBER, in, updatingData);
                    int locType = ContactsDataTree.nativeLocationTypeToPhoneType(in.readByte());
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, locType);
                    if (locType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Phone.LABEL, in, updatingData);
                    }
                }
                break;

            case -46: // email
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.Email.DATA, in, updatingData);
                    int locType = ContactsDataTree.nativeLocationTypeToEmailType(in.readByte());
                    values.put(ContactsContract.CommonDataKinds.Email.TYPE, locType);
                    if (locType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Email.LABEL, in, updatingData);
                    }
                }
                break;

            case -41: { // organization
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.Organization.COMPANY, in, updatingData);
                    int locType = ContactsDataTree.nativeLocationTypeToOrganizationType(in.readByte());
                    values.put(ContactsContract.CommonDataKinds.Organization.TYPE, locType);
                    if (locType == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Organization.LABEL, in, updatingData);
                    }
                    putString(values, ContactsContract.CommonDataKinds.Organization.TITLE, in, updatingData);
                    putString(values, ContactsContract.CommonDataKinds.Organization.DEPARTMENT, in, updatingData);
                    putString(values, ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, in, updatingData);
                    putString(values, ContactsContract.CommonDataKinds.Organization.SYMBOL, in, updatingData);
                    putString(values, ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, in, updatingData);
                    putString(values, ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, in, updatingData);
                }
                break;

            case -39: // im
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.Im.DATA, in, updatingData);
                    // The label is read only for a custom mapped type, before the protocol byte.
                    // The account-type override below runs after both reads, so it changes the
                    // stored values but not what is consumed.
                    int locType = ContactsDataTree.nativeLocationTypeToImType(in.readByte());
                    if (locType == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Im.LABEL, in, updatingData);
                    }
                    int protocol = ContactsDataTree.nativeProtocolToImProtocol(in.readByte());
                    // For these account types the protocol is forced to custom, so a
                    // CUSTOM_PROTOCOL string is then read from the stream even when a standard
                    // protocol byte was sent.
                    if (EXCHANGE_ACCOUNT_TYPE.equals(accountType) || HTC_LOCAL_PCSC_ACCOUNT_TYPE.equals(accountType) || "com.htc.android.mail.eas".equals(accountType)) {
                        // these account types get custom protocol and custom type
                        protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                        locType = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
                    }

                    values.put(ContactsContract.CommonDataKinds.Im.TYPE, locType);
                    values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
                    if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, in, updatingData);
                    }
                }
                break;

            case -35: // sip address
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, in, updatingData);
                    int locType = ContactsDataTree.nativeLocationTypeToSipType(in.readByte());
                    values.put(ContactsContract.CommonDataKinds.SipAddress.TYPE, locType);
                    if (locType == ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.SipAddress.LABEL, in, updatingData);
                    }
                }
                break;

            case -43: { // image
                    // The path is read first. On ICS and later the entry becomes a PhotoData
                    // holding these values (only the flags so far) and null is returned, so
                    // saveDisplayPhoto writes the row later. Before ICS the image bytes are stored
                    // inline at their decoded size.
                    String filepath = in.readUTF();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        PhotoData photo = new PhotoData(dataId, values, filepath);
                        photos.add(photo);
                        values = null;
                        // processed later - either on Create or on Edit
                    }
                    else {
                        if (filepath != null) {
                            saveContactPhoto(filepath, values, 0);
                        }
                        // else no photo set - don't put anything
                    }
                }
                break;

            case -45: // event
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                    // Layout after the type byte: an optional custom label, then 4-byte ints for
                    // the year flag, the year when flagged, month, day, the time flag, and hour,
                    // minute and second when flagged.
                    int eventType = ContactsDataTree.nativeEventTypeToEventType(in.readByte());
                    if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Event.LABEL, in, updatingData);
                    }
                    // these account types store every event as a birthday
                    if (EXCHANGE_ACCOUNT_TYPE.equals(accountType) || HTC_LOCAL_PCSC_ACCOUNT_TYPE.equals(accountType) || "com.htc.android.mail.eas".equals(accountType)) {
                        eventType = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                    }
                    values.put(ContactsContract.CommonDataKinds.Event.TYPE, eventType);

                    int year = 0;
                    int month, day;
                    // Example: year flag 1, 1990, month 3, day 7, time flag 0 gives 1990-03-07 for
                    // most accounts.
                    boolean hasYear = in.readInt() != 0;
                    if (hasYear)
                        year = in.readInt();
                    month = in.readInt();
                    day = in.readInt();
                    boolean hasTime = in.readInt() != 0;
                    int hour = 0, min = 0, sec = 0;
                    if (hasTime) {
                        hour = in.readInt();
                        min = in.readInt();
                        sec = in.readInt();
                    }
                    String dateStr = formatEventDate(accountType, year, month, day, hour, min, sec, hasYear, hasTime);
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, dateStr);
                }
                break;

            case -36: // relation
                {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
                    putString(values, ContactsContract.CommonDataKinds.Relation.NAME, in, updatingData);
                    int relationType = ContactsDataTree.nativeTypeToRelationType(in.readByte());
                    values.put(ContactsContract.CommonDataKinds.Relation.TYPE, relationType);
                    if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
                        putString(values, ContactsContract.CommonDataKinds.Relation.LABEL, in, updatingData);
                    }
                }
                break;

            case -42: { // postal address
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                // The formatted address comes before the type byte. Street, PO box, neighborhood,
                // city, region, postcode and country follow in that order.
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, in, updatingData);
                int locType = ContactsDataTree.nativeLocationTypeToPostalType(in.readByte());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, locType);
                if (locType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                    putString(values, ContactsContract.CommonDataKinds.StructuredPostal.LABEL, in, updatingData);
                }
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.STREET, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.POBOX, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.CITY, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.REGION, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, in, updatingData);
                putString(values, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, in, updatingData);
            }
            break;

            case -40: { // group membership
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                // A raw 8-byte group row id sent by native code, stored as the membership's
                // GROUP_ROW_ID.
                long groupId = in.readLong();
                values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
            }
            break;

            case -34: { // website
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                putString(values, ContactsContract.CommonDataKinds.Website.URL, in, updatingData);
                int websiteType = ContactsDataTree.nativeTypeToWebsiteType(in.readByte());
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, websiteType);
                if (websiteType == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                    putString(values, ContactsContract.CommonDataKinds.Website.LABEL, in, updatingData);
                }
            }
            break;

            case -37: { // note
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                putString(values, ContactsContract.CommonDataKinds.Note.NOTE, in, updatingData);
            }
            break;

            case -32: { // create group
                // The title and flag are read only when a list is given. Updates pass null, and
                // then this entry consumes nothing beyond the three common bytes.
                if (createGroups != null) {
                    String groupTitle = in.readUTF();
                    boolean addContact = in.readBoolean();
                    createGroups.add(new CreateGroupData(groupTitle, addContact));
                }
                values = null;
                // processed later - either on Create or on Edit
            }
            break;

            default:
                throw new IllegalArgumentException("Unexpected data type: " + type);
        }

        return values;
    }

    /**
     * Any non-empty family, given, middle, prefix or suffix counts. DATA1, the display name, is
     * checked separately by hasDisplayNameField.
     */
    private static boolean hasStructuredNameFields(ContentValues values) {
        return  !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA3)) ||
            !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA2)) ||
            !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA5)) ||
            !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA4)) ||
            !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA6));
    }

    private static boolean hasDisplayNameField(ContentValues values) {
        return  !TextUtils.isEmpty(values.getAsString(ContactsContract.Data.DATA1));
    }

    /**
     * From HONEYCOMB on, the provider's complete_name URI splits and joins names. Older versions
     * use nameSplitter instead.
     */
    private final boolean structuredNameSystemConversionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * On newer versions, the display name is sent as the DATA1 query parameter, and the first
     * cursor row gives the parts in STRUCTURED_NAME_FIELDS order. When the query throws, the
     * result holds only DATA1 with the display name. An empty cursor gives empty values.
     */
    private ContentValues displayNameToStructuredName(ContentResolver contentResolver, String displayName) {
        logger.d("displayNameToStructuredName >>> displayName=\"" + displayName + "\"");
        ContentValues structuredName = new ContentValues();
        if (!structuredNameSystemConversionSupported) {
            logger.d("displayNameToStructuredName: using own NameSplitter");
            NameSplitter.Name name = new NameSplitter.Name();
            nameSplitter.split(name, displayName);
            structuredName.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, name.getPrefix());
            structuredName.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name.getGivenNames());
            structuredName.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, name.getMiddleName());
            structuredName.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamilyName());
            structuredName.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, name.getSuffix());
        }
        else {
            logger.d("displayNameToStructuredName: using system NameSplitter");
            Cursor cursor = null;
            Uri.Builder builder = ContactsContract.AUTHORITY_URI.buildUpon().appendPath("complete_name");
            builder.appendQueryParameter(ContactsContract.Data.DATA1, displayName);
            try {
                cursor = contentResolver.query(
                    builder.build(),
                    STRUCTURED_NAME_FIELDS,
                    null,
                    null,
                    null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    for (int i = 0; i < STRUCTURED_NAME_FIELDS.length; i++) {
                        structuredName.put(STRUCTURED_NAME_FIELDS[i], cursor.getString(i));
                    }
                }
            }
            catch (Throwable e) {
                logger.e("displayNameToStructuredName: " + e, e);
                structuredName.put(ContactsContract.Data.DATA1, displayName);
            }
            finally {
                try {
                    if (cursor != null)
                        cursor.close();
                }
                catch (Throwable x) {
                }
            }
        }
        logger.d("displayNameToStructuredName <<< " + structuredName);
        return structuredName;
    }

    /**
     * Only non-empty parts become query parameters, and the provider answers with DATA1. Null is
     * returned on error or for an empty cursor. The older path joins the parts with nameSplitter.
     */
    public String structuredNameToDisplayName(ContentResolver contentResolver, ContentValues structuredName) {
        logger.d("structuredNameToDisplayName >>> " + structuredName);
        String displayName = null;

        if (!structuredNameSystemConversionSupported) {
            logger.d("structuredNameToDisplayName: using own NameSplitter");
            NameSplitter.Name name = new NameSplitter.Name();
            name.prefix = structuredName.getAsString(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
            name.givenNames = structuredName.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            name.middleName = structuredName.getAsString(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            name.familyName = structuredName.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            name.suffix = structuredName.getAsString(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
            displayName = nameSplitter.join(name, true, false);
        }
        else {
            logger.d("structuredNameToDisplayName: using system NameSplitter");
            Cursor cursor = null;
            Uri.Builder builder = ContactsContract.AUTHORITY_URI.buildUpon().appendPath("complete_name");
            for (String col : STRUCTURED_NAME_FIELDS) {
                if (structuredName.containsKey(col)) {
                    String value = structuredName.getAsString(col);
                    if (!TextUtils.isEmpty(value))
                        builder.appendQueryParameter(col, value);
                }
            }
            try {
                cursor = contentResolver.query(builder.build(), new String[] { ContactsContract.Data.DATA1 }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(0);
                }
            }
            catch (Throwable e) {
                logger.e("structuredNameToDisplayName: " + e, e);
            }
            finally {
                try {
                    if (cursor != null)
                        cursor.close();
                }
                catch (Throwable x) {
                }
            }
        }
        logger.d("structuredNameToDisplayName <<< " + displayName);
        return displayName;
    }

    /**
     * Reads entries until the stream is exhausted. available() on a ByteArrayInputStream is the
     * exact count of unread bytes. A decode error is logged and the entries read before it are
     * returned, while the entry in progress is lost.
     */
    private ContentValues[] decodeContactsDataForCreate(String accountType, byte[] data, ArrayList<PhotoData> outPhotos, ArrayList<CreateGroupData> outCreateGroups) {
        logger.d("decodeContactsDataForCreate >>> data length " + data.length + " bytes");
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);

        LinkedList<ContentValues> outList = new LinkedList<ContentValues>();
        try {
            while (bais.available() > 0) {
                ContentValues values = decodeData(0, in, accountType, false, outPhotos, outCreateGroups);
                if (values != null) {
                    logger.d("decodeContactsDataForCreate: values=[" + values + "]");
                    outList.add(values);
                }
            }
        }
        catch (Exception e) {
            logger.e("decodeContactsDataForCreate: " + e, e);
        }
        if (Loggers.isLoggingEnabled()) {
            logger.d("decodeContactsDataForCreate: photos: " + Arrays.toString(outPhotos.toArray()));
        }

        logger.d("decodeContactsDataForCreate <<< decoded " + outList.size() + " data entries");
        return outList.toArray(new ContentValues[outList.size()]);
    }

    /**
     * Stream layout: account name, type and data set as UTF, then repeated groups of an opcode
     * byte and an 8-byte id. ADD reads and discards the id before an entry, UPDATE uses it as the
     * data row id, DELETE has no entry, and SET_MAIN_NAME's long is a raw contact id with no
     * entry. Group creations collected from ADD entries are appended after the loop.
     */
    private ArrayList<ContentProviderOperation> decodeContactDataForEdit(long rawContactId, byte[] data, ArrayList<PhotoData> outPhotos, ArrayList<CreateGroupData> createGroups) {
        logger.d("decodeContactDataForEdit >>> data length " + data.length + " bytes rawContactId=" + rawContactId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(8);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        String accountName = null;
        String accountType = null;
        String dataSet = null;
        try {
            accountName = in.readUTF();
            accountType = in.readUTF();
            dataSet = in.readUTF();
            if (TextUtils.isEmpty(dataSet))
                dataSet = null;
            logger.d("decodeContactDataForEdit: accountName=" + accountName + " accountType=" + accountType + " dataSet=" + dataSet);

            while (bais.available() > 0) {
                ContentValues values;
                ContentProviderOperation.Builder builder;
                byte editOp = in.readByte();
                switch (editOp) {
                    case EDIT_OP_ADD:
                        {
                            // new data entries have dataId=0
                            in.readLong();
                            long dataId = 0;
                            values = decodeData(dataId, in, accountType, false, outPhotos, createGroups);
                            if (values != null) {
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValues(values);
                                logger.d("decodeContactDataForEdit: ADD data=" + values);
                            }
                            else {
                                // A null entry (a deferred photo or group) produces no operation,
                                // so continue skips the builder.build below.
                                continue;
                            }
                        }
                        break;

                    case EDIT_OP_UPDATE:
                        {
                            long dataId = in.readLong();
                            // Updates pass null for createGroups, and a photo entry keeps its
                            // dataId, so saveDisplayPhoto later updates that row.
                            values = decodeData(dataId, in, accountType, true, outPhotos, null);
                            if (values != null) {
                                builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId));
                                builder.withValues(values);
                                logger.d("decodeContactDataForEdit: UPDATE dataId=" + dataId + " data=" + values);
                            }
                            else {
                                continue;
                            }
                        }
                        break;

                    case EDIT_OP_DELETE:
                        {
                            long dataId = in.readLong();
                            builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId));
                            logger.d("decodeContactDataForEdit: DELETE dataId=" + dataId);
                        }
                        break;

                    case EDIT_OP_SET_MAIN_NAME:
                        {
                            long nameRawContactId = in.readLong();
                            builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, nameRawContactId));
                            builder.withValue(NAME_VERIFIED, 1);
                            logger.d("decodeContactDataForEdit: SET_MAIN_NAME nameRawContactId=" + nameRawContactId);
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Unexpected edit op code: " + editOp);
                }
                ContentProviderOperation operation = builder.build();
                ops.add(operation);
            }
        }
        catch (Exception e) {
            logger.e("decodeContactDataForEdit: " + e, e);
        }
        for (CreateGroupData createGroup : createGroups) {
            logger.d("decodeContactDataForEdit: processing " + createGroup);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
            if (!TextUtils.isEmpty(dataSet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder.withValue(ContactsContract.RawContacts.DATA_SET, dataSet);
            }
            builder.withValue(ContactsContract.Groups.TITLE, createGroup.title);
            createGroup.operationIndex = ops.size();
            ops.add(builder.build());

            if (createGroup.addContact) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // The raw contact already exists here, so its id is written directly instead of
                // through a back reference.
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                // ops.size()-1 is the group insert just added, the same index stored in
                // operationIndex.
                builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ops.size() - 1);
                ops.add(builder.build());
            }
        }
        if (Loggers.isLoggingEnabled()) {
            logger.d("decodeContactDataForEdit: photos: " + Arrays.toString(outPhotos.toArray()));
        }
        logger.d("decodeContactDataForEdit <<< decoded " + ops.size() + " operations");
        return ops;
    }

    /**
     * First streams the file or asset into the raw contact's display-photo directory, opened with
     * rw. Then it updates a Photo data row, which is photoId, or the raw contact's first photo row
     * by IS_PRIMARY when photoId is 0. Returns false only when the display photo write fails.
     */
    private boolean saveDisplayPhoto(long rawContactId, PhotoData photoData) {
        logger.d("saveDisplayPhoto >>> rawContactId=" + rawContactId + " dataId=" + photoData.photoId + " path=" + photoData.filepath + " values=" + photoData.values);
        if (!TextUtils.isEmpty(photoData.filepath)) {
            // upload image file to the system photo store
            // format the URI and get an output stream
            Uri outputUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
            );
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = contentResolver.openAssetFileDescriptor(outputUri, "rw").createOutputStream();
                // The @assets/ prefix selects a file from the app's assets. Anything else is
                // opened as a file-system path through a file: URI.
                if (photoData.filepath.startsWith("@assets/")) {
                    String assetName = photoData.filepath.substring("@assets/".length());
                    inputStream = context.getAssets().open(assetName);
                }
                else {
                    inputStream = contentResolver.openInputStream(Uri.fromFile(new File(photoData.filepath)));
                }
                byte[] buffer = new byte[16*1024];
                int n;
                int totalLength = 0;
                // Copies in 16 KiB chunks until read returns -1. totalLength only feeds the log
                // line.
                while ((n = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, n);
                    totalLength += n;
                }
                logger.d("saveDisplayPhoto <<< wrote " + totalLength + " bytes for photo " + photoData.filepath);
            }
            catch (Throwable e) {
                logger.e("saveDisplayPhoto <<< failed to write photo: " + photoData.filepath + " because: " + e, e);
                return false;
            }
            finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (IOException x) {
                }
                try {
                    if (outputStream != null)
                        outputStream.close();
                }
                catch (IOException x) {
                }
            }
        }

        // also update the thumbnail photo data row
        PhotoInfo primaryPhoto = queryRawContactPrimaryPhoto(rawContactId);
        logger.d("saveDisplayPhoto: found primary photo: " + primaryPhoto);
        // Example: a new photo (photoId 0) on a raw contact whose primary Photo row 40 has no
        // bytes targets row 40 and gets fresh 96-pixel thumbnail bytes. Updating photo 41 targets
        // row 41, and it gets new bytes only if 41 is that primary row or the primary row has no
        // photo.
        long targetDataId = photoData.photoId;
        if (targetDataId == 0 && primaryPhoto != null)
            targetDataId = primaryPhoto.dataId;
        if (targetDataId != 0) {
            if (primaryPhoto != null && (!primaryPhoto.hasPhoto || photoData.photoId == primaryPhoto.dataId)) {
                // explicitly updating primary photo or explicitly adding photo
                saveContactPhoto(photoData.filepath, photoData.values, THUMBNAIL_PHOTO_SIZE);
            }
            logger.d("saveDisplayPhoto: updating data id=" + targetDataId + " with values: " + photoData.values);
            try {
                Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, targetDataId);
                int count = contentResolver.update(dataUri, photoData.values, null, null);
                logger.d("saveDisplayPhoto: " + count + " data rows updated");
            }
            catch (Throwable e) {
                logger.d("saveDisplayPhoto: " + e, e);
            }
        }

        logger.d("saveDisplayPhoto <<<");
        return true;
    }


    /**
     * Decodes the image, scales it to a square of requestedSizePx when that is non-zero, and
     * stores PNG bytes in DATA15 with the Photo mimetype. On any failure it returns false and
     * leaves values unchanged, including when the decoded bitmap is null and getWidth throws.
     */
    private boolean saveContactPhoto(String filepath, ContentValues values, int requestedSizePx) {
        logger.d("saveContactPhoto >>> filename=" + filepath + " to values: " + values);
        boolean result = false;
        InputStream in = null;
        try {
            if (filepath.startsWith("@assets/")) {
                String assetName = filepath.substring("@assets/".length());
                in = this.context.getAssets().open(assetName);
            }
            else {
                Uri fileUri = Uri.fromFile(new File(filepath));
                in = this.contentResolver.openInputStream(fileUri);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            logger.d("saveContactPhoto: decoded bitmap: w= " + bitmap.getWidth() + " h=" + bitmap.getHeight());
            if (requestedSizePx != 0) {
                logger.d("saveContactPhoto: scale photo to size=" + requestedSizePx);
                bitmap = Bitmap.createScaledBitmap(bitmap, requestedSizePx, requestedSizePx, false);
            }
            // Only a starting buffer capacity, the raw 4-bytes-per-pixel size: 96 by 96 gives
            // 36864 bytes.
            int size = bitmap.getWidth() * bitmap.getHeight() * 4;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            values.put(ContactsContract.Data.DATA15, baos.toByteArray());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            result = true;
        }
        catch (Throwable e) {
            logger.e("saveContactPhoto: " + e, e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
            logger.d("saveContactPhoto <<<");
        }
        return result;
    }


    /**
     * Returns the raw contact's first Photo data row, with IS_PRIMARY rows first, and whether its
     * PHOTO column is non-null. It returns null when no Photo row exists or the query fails.
     */
    private PhotoInfo queryRawContactPrimaryPhoto(long rawContactId) {
        logger.d("queryRawContactPrimaryPhoto >>> rawContactId=" + rawContactId);
        PhotoInfo photoInfo = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                PROJECTION_PHOTO_ID,
                SELECTION_RAW_CONTACT_ID,
                new String[] { Long.toString(rawContactId) },
                ORDER_PRIMARY_DESC // primary photo first
            );
            if (cursor != null && cursor.moveToFirst()) {
                long dataId = cursor.getLong(0);
                boolean hasPhoto = !cursor.isNull(1);
                photoInfo = new PhotoInfo(dataId, hasPhoto);
            }
        }
        catch (Throwable e) {
            logger.e("queryRawContactPrimaryPhoto: " + e, e);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (Throwable e) {
            }
        }

        logger.d("queryRawContactPrimaryPhoto <<< photoInfo=" + photoInfo);
        return photoInfo;
    }


    private boolean saveThumbnailPhoto(long rawContactId, String filepath) {
        logger.d("saveThumbnailPhoto >>> rawContactId=" + rawContactId + " path=" + filepath);
        logger.d("saveThumbnailPhoto <<<");
        return false;
    }

    /**
     * The two listed SIM account types get month/day/year text, zero-padded only below 10: 3, 7,
     * 1990 gives 03/07/1990. The flags are ignored there, so a missing year prints 00. Other
     * accounts get year-month-day, with T, the time and .000Z when hasTime, and -- in place of the
     * year when hasDate is false, so a yearless date gives --03-07.
     */
    private static String formatEventDate(String accountType, int year, int month, int day, int hour, int min, int sec, boolean hasDate, boolean hasTime) {
        if ("vnd.sec.contact.sim".equals(accountType) || "com.android.contacts.sim".equals(accountType)) {
            // sim account
            return (month < 10 ? "0" : "") + month + '/' + (day < 10 ? "0" : "") + day + '/' + (year < 10 ? "0" : "") + year;
        }
        else {
            // other types
            if (hasDate) {
                if (hasTime) {
                    String dateStr = (year < 10 ? "0" : "") + year + '-' + (month < 10 ? "0" : "") + month + '-' + (day < 10 ? "0" : "") + day + 'T' + (hour < 10 ? "0" : "") +
                        hour + ':' + (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec + ".000Z";
                    return dateStr;
                }
                else
                    return (year < 10 ? "0" : "") + year + '-' + (month < 10 ? "0" : "") + month + '-' + (day < 10 ? "0" : "") + day;
            }
            else if (hasTime) {
                String dateStr = "--" + (month < 10 ? "0" : "") + month + '-' + (day < 10 ? "0" : "") + day + 'T' + (hour < 10 ? "0" : "") +
                    hour + ':' + (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec + ".000Z";
                return dateStr;
            }
            else
                return "--" + (month < 10 ? "0" : "") + month + '-' + (day < 10 ? "0" : "") + day;
        }
    }

    /**
     * Maps a native kind to one of the two shared configs. Any other kind throws
     * IllegalArgumentException.
     */
    private static ContactsConfig getContactsConfig(int contactsKind) {
        ContactsConfig result;
        if (contactsKind == NATIVE_KIND_ALL_CONTACTS) {
            result = allContactsConfig;
        }
        else if (contactsKind == NATIVE_KIND_FAVORITE_CONTACTS) {
            result = favoritesContactsConfig;
        }
        else {
            throw new IllegalArgumentException("Unsupported contacts kind: " + contactsKind);
        }
        return result;
    }

    /**
     * Inverse of getContactsConfig, applied to configId in the service callbacks. An unknown
     * number throws IllegalArgumentException from the callback.
     */
    private static int getContactsKind(long contactsConfigNumber) {
        int contactsKind;
        if (contactsConfigNumber == allContactsConfig.getConfigNumber()) {
            contactsKind = NATIVE_KIND_ALL_CONTACTS;
        }
        else if (contactsConfigNumber == favoritesContactsConfig.getConfigNumber()) {
            contactsKind = NATIVE_KIND_FAVORITE_CONTACTS;
        }
        else {
            throw new IllegalArgumentException("Unknown contacts config number: 0x" + Long.toHexString(contactsConfigNumber));
        }
        return contactsKind;
    }

    /**
     * Photo lookups and opening the contact card delegate to ContactsAdapterUtils with this
     * adapter's resolver or context, on the caller's thread.
     */
    @Override
    public Bitmap getContactPic(long contactId, int sizeType) {
        return ContactsAdapterUtils.getContactPic(contactId, sizeType, contentResolver);
    }


    @Override
    public Bitmap getContactPhoto(long contactId, int sizeType, int maxWidth, int maxHeight) {
        return ContactsAdapterUtils.getContactPhoto(contactId, sizeType, maxWidth, maxHeight, contentResolver);
    }

    @Override
    public void openContactCard(long contactId, String contactLookupKey) {
        ContactsAdapterUtils.openContactCard(contactId, contactLookupKey, context);
    }

    /**
     * The utility call is posted to the UI thread. sendEmail and openPostalAddress below follow
     * the same pattern.
     */
    public void shareContact(final String contactLookupKey, final String dialogTitle) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactsAdapterUtils.shareContact(contactLookupKey, context, dialogTitle);
            }
        });
    }

    public void sendEmail(final String emailAddress) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactsAdapterUtils.sendEmail(emailAddress, context);
            }
        });
    }

    public void openPostalAddress(final String postalAddress) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactsAdapterUtils.openPostalAddress(postalAddress, context);
            }
        });
    }

    /**
     * The native protocol byte is mapped to the provider's IM protocol on the calling thread
     * before posting.
     */
    public void openIm(final String imId, byte protocol, final String customProtocol) {
        final int imProtocol = ContactsDataTree.nativeProtocolToImProtocol(protocol);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactsAdapterUtils.openIm(imId, imProtocol, customProtocol, context);
            }
        });
    }

    /**
     * Starts the picker in add-favorite mode. onPickContactResult then stars the picked contact
     * directly, and no native callback follows.
     */
    @Override
    public void showAddToFavoritesDialog() {
        logger.d("showAddToFavoritesDialog: posting request to UI thread...");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("showAddToFavoritesDialog: got request on UI thread");
                ShellContext.IShellContext shellContext = ShellContext.getInstance();
                shellContext.startPickContact(true);
            }
        });
    }

    /**
     * Always returns true, and the outcome arrives through onContactPickerResult with
     * callbackToken. While another pick is pending, the new request is only logged and its token
     * gets no callback. If the picker cannot start, failure is reported at once.
     */
    @Override
    public boolean showPickContactDialog(final int callbackToken) {
        logger.d("showPickContactDialog: callbackToken=0x" + Integer.toHexString(callbackToken));
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("showPickContactDialog.run(): callbackToken=0x" + Integer.toHexString(callbackToken));
                if (contactPickerCallbackToken != 0) {
                    logger.w("Contackt picking already in progress with token=0x" + Integer.toHexString(callbackToken));
                }
                else {
                    boolean startedOk = ShellContext.getInstance().startPickContact(false);
                    if (!startedOk) {
                        onContactPickerResult(callbackToken, false, 0);
                    }
                    else {
                        contactPickerCallbackToken = callbackToken;
                    }
                }
            }
        });
        return true;
    }

    /**
     * In pick mode the pending token is answered and reset to 0 on both success and failure. In
     * add-favorite mode a picked contact is starred on the calling thread, and a cancel does
     * nothing. The contact id is the last path segment of the returned URI.
     */
    @Override
    public void onPickContactResult(boolean addFavoriteMode, int resultCode, Intent data) {
        logger.d("onPickContactResult: addFavoriteMode=" + addFavoriteMode + " resultCode=" + resultCode + " data=" + (data == null ? null : data.getData()));
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri resultUri = data.getData();
            if (!addFavoriteMode) {
                if (contactPickerCallbackToken != 0) {
                    long contactIdLong = ContentUris.parseId(resultUri);
                    onContactPickerResult(contactPickerCallbackToken, true, contactIdLong);
                    contactPickerCallbackToken = 0;
                }
                else {
                    logger.w("onPickContactResult: contactPickerCallbackToken is 0");
                }
            }
            else {
                long contactId2 = ContentUris.parseId(resultUri);
                logger.d("onPickContactResult: adding contact id=" + contactId2 + " to favorites...");
                boolean addedOk = setContactIsFavorite(contentResolver, contactId2, true);
                if (addedOk)
                    logger.d("onPickContactResult: contact id=" + contactId2 + " has been added to favorites");
                else
                    logger.w("onPickContactResult: failed to add contact id=" + contactId2);
            }
        }
        else {
            if (!addFavoriteMode) {
                if (contactPickerCallbackToken != 0) {
                    onContactPickerResult(contactPickerCallbackToken, false, 0);
                    contactPickerCallbackToken = 0;
                }
                else {
                    logger.w("onPickContactResult: contactPickerCallbackToken is 0");
                }
            }
        }
    }

    /**
     * Clears both primary flags on the old row, then sets both on the new row, and an id of 0
     * skips that step. The old step only warns when it does not update exactly one row, while the
     * new step fails the request in that case. opCode is echoed in the callbacks, so the caller
     * chooses which operation this reports as.
     */
    public int setMainData(final long contactId, final long oldMainDataId, final long newMainDataId, final int opCode) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("setMainData >>> token=" + token + " contactId=" + contactId + " oldMainDataId=" +oldMainDataId + " newMainDataId=" + newMainDataId);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("setMainData.run >>> contactId=" + contactId + " oldMainDataId=" + oldMainDataId + " newMainDataId=" + newMainDataId);
                if (oldMainDataId != 0) {
                    logger.d("setMainData.run: unsetting IS_SUPER_PRIMARY flag for dataId=" + oldMainDataId + "...");
                    try {
                        Uri oldDataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, oldMainDataId);
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.IS_PRIMARY, 0);
                        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
                        logger.d("setMainData.run: uri=" + oldDataUri);
                        logger.d("setMainData.run: values=" + values);
                        int rows = contentResolver.update(oldDataUri, values, null, null);
                        logger.d("setMainData.run: rows=" + rows);
                        if (rows != 1) {
                            logger.w("setMainData.run <<< failed to unset IS_SUPER_PRIMARY flag for data id=" + oldMainDataId);
                        }
                    }
                    catch (Throwable e) {
                        onContactOperationFailed(adapterToken, opCode, token, contactId, e.getMessage());
                        logger.e("setMainData.run <<< " + e, e);
                        return;
                    }
                }
                if (newMainDataId != 0) {
                    logger.d("setMainData.run: setting IS_SUPER_PRIMARY flag for dataId=" + newMainDataId + "...");
                    try {
                        Uri newDataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, newMainDataId);
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                        values.put(ContactsContract.Data.IS_PRIMARY, 1);
                        int rows = contentResolver.update(newDataUri, values, null, null);
                        if (rows != 1) {
                            onContactOperationFailed(adapterToken, opCode, token, contactId, "Failed to set new main data");
                            logger.w("setMainData.run <<< failed to set IS_SUPER_PRIMARY flag for data id=" + newMainDataId);
                            return;
                        }
                    }
                    catch (Throwable e) {
                        onContactOperationFailed(adapterToken, opCode, token, contactId, e.getMessage());
                        logger.e("setMainData.run <<< " + e, e);
                        return;
                    }
                }
                onContactOperationSuccessful(adapterToken, opCode, token, contactId);
                logger.d("setMainData.run <<<");
            }
        });
        logger.d("setMainData <<< token=" + token);
        return token;
    }

    /**
     * Sets name_verified on the given raw contact. Zero updated rows is reported as failure.
     */
    public int setMainName(final long contactId, final long rawContactId) {
        final int token = contactsOperationToken.incrementAndGet();
        logger.d("setMainName ::: contactId=" + contactId + " rawContactId=" + rawContactId + " token=" + token);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("setMainName.run >>>");
                try {
                    Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                    ContentValues values = new ContentValues();
                    values.put(NAME_VERIFIED, 1);
                    int count = contentResolver.update(rawContactUri, values, null, null);
                    if (count == 0) {
                        logger.e("setMainName.run: main name wasn' t changed");
                        onContactOperationFailed(adapterToken, CONTACT_OPERATION_SET_MAIN_NAME, token, contactId, "Main name wasn't changed");
                    }
                    else {
                        logger.d("setMainName.run: main name was changed");
                        onContactOperationSuccessful(adapterToken, CONTACT_OPERATION_SET_MAIN_NAME, token, contactId);
                    }
                }
                catch (Throwable e) {
                    logger.e("setMainName.run: " + e, e);
                    onContactOperationFailed(adapterToken, CONTACT_OPERATION_SET_MAIN_NAME, token, contactId, "Failed to set main name: " + e);
                }
                logger.d("setMainName.run <<<");
            }
        });
        return token;
    }

    /**
     * The arguments go into the given, family, middle, prefix and suffix columns and through the
     * same API-level path as the ContentValues overload.
     */
    public String structuredNameToDisplayName(String firstName, String lastName, String middleName, String prefix, String suffix) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
        values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
        return structuredNameToDisplayName(contentResolver, values);
    }

    /**
     * Array order is given, family, middle, prefix, suffix, the same as the overload's parameter
     * order. Missing parts are null.
     */
    public String[] displayNameToStructuredName(String displayName) {
        ContentValues values = displayNameToStructuredName(contentResolver, displayName);
        String[] res = {
            values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME),
            values.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME),
            values.getAsString(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME),
            values.getAsString(ContactsContract.CommonDataKinds.StructuredName.PREFIX),
            values.getAsString(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)
        };
        return res;
    }

    /**
     * Compares with libphonenumber's isNumberMatch. EXACT and NSN matches always count, and any
     * other result, NOT_A_NUMBER included, is false. Example: 5551234 against +1 5551234 counts
     * only if their match type is SHORT_NSN, since both have at least 7 characters.
     */
    public boolean phoneNumbersEqual(String phoneNumber1, String phoneNumber2) {
        PhoneNumberUtil.MatchType match = phoneNumberUtil.isNumberMatch(phoneNumber1, phoneNumber2);
        // a short national number match counts only for numbers of at least 7 characters
        return match == PhoneNumberUtil.MatchType.EXACT_MATCH
            || match == PhoneNumberUtil.MatchType.NSN_MATCH
            || (match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH && phoneNumber1.length() >= 7 && phoneNumber2.length() >= 7);
    }

    /**
     * Writes STARRED on the aggregate contact row. Success needs exactly one updated row, and an
     * exception counts as zero rows. It runs on the worker for native requests, but on the
     * caller's thread from onPickContactResult.
     */
    private static boolean setContactIsFavorite(ContentResolver resolver, long contactId, boolean isFavorite) {
        logger.d("setContactIsFavorite_Impl >>> contactId=" + contactId + " isFavorite=" + isFavorite);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, isFavorite ? 1 : 0);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        logger.d("setContactIsFavorite_Impl: updating contact, uri=" + contactUri + " values=" + values);
        int affectedRows;
        try {
            affectedRows = resolver.update(contactUri, values, null, null);
            logger.d("setContactIsFavorite_Impl: affectedRows=" + affectedRows);
        }
        catch (Throwable e) {
            logger.e("setContactIsFavorite_Impl: " + e, e);
            affectedRows = 0;
        }
        boolean ok = affectedRows == 1;
        logger.d("setContactIsFavorite_Impl <<< contactId=" + contactId + " isFavorite=" + isFavorite + " ok=" + ok);
        return ok;
    }


    /**
     * A request kept in the handler queue. param carries the contactsKind for the contact-listen
     * calls and is 0 otherwise.
     */
    static class ContactsServiceCall {
        final int callType;
        final int param;

        private ContactsServiceCall(int callType, int param) {
            this.callType = callType;
            this.param = param;
        }

        static ContactsServiceCall startListenContacts(int param) {
            return new ContactsServiceCall(CALL_TYPE_START_LISTEN_CONTACTS, param);
        }

        static ContactsServiceCall stopListenContacts(int param) {
            return new ContactsServiceCall(CALL_TYPE_STOP_LISTEN_CONTACTS, param);
        }

        static ContactsServiceCall loadAccounts() {
            return new ContactsServiceCall(CALL_TYPE_LOAD_ACCOUNTS, 0);
        }

        static ContactsServiceCall startListenGroups() {
            return new ContactsServiceCall(CALL_TYPE_START_LISTEN_GROUPS, 0);
        }

        static ContactsServiceCall stopListenGroups() {
            return new ContactsServiceCall(CALL_TYPE_STOP_LISTEN_GROUPS, 0);
        }

        @Override
        public String toString() {
            String s;
            switch (this.callType) {
                case CALL_TYPE_START_LISTEN_CONTACTS:
                    s = "StartListenContacts(" + param + ")";
                    break;

                case CALL_TYPE_STOP_LISTEN_CONTACTS:
                    s = "StopListenContacts(" + param + ")";
                    break;

                case CALL_TYPE_LOAD_ACCOUNTS:
                    s = "LoadAccounts()";
                    break;

                case CALL_TYPE_START_LISTEN_GROUPS:
                    s = "StartListenGroups()";
                    break;

                case CALL_TYPE_STOP_LISTEN_GROUPS:
                    s = "StopListenGroups()";
                    break;

                default:
                    s = "ContactsServiceCall(" + callType + "," + param +")";
                    break;
            }
            return s;
        }
    }

    /**
     * Holds the replay state: accountsLoaded, listenGroups and listenContacts record requests that
     * succeeded, and queue holds calls that failed, for example while contactsService2 was null.
     * Only methods called from handleMessage touch these fields, so all access happens on this
     * handler's thread.
     */
    class ContactsServiceHandler extends Handler {
        private static final int MSG_ENQUEUE = 1;
        private static final int MSG_SERVICE_CONNECTED = 2;

        boolean accountsLoaded = false;
        boolean listenGroups = false;
        final HashSet<Integer> listenContacts = new HashSet<Integer>();

        Queue<ContactsServiceCall> queue = new LinkedList<ContactsServiceCall>();

        ContactsServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENQUEUE:
                    {
                        ContactsServiceCall call = (ContactsServiceCall) msg.obj;
                        // A failed call is appended, so it runs again only on the next
                        // MSG_SERVICE_CONNECTED, never on a timer.
                        if (!processCall(call)) {
                            logger.d("processCall failed [" + call + "], adding call to queue");
                            queue.add(call);
                        }
                    }
                    break;

                case MSG_SERVICE_CONNECTED:
                    onServiceConnected();
                    break;
            }
        }

        void postEnqueue(ContactsServiceCall call) {
            logger.d("ContactsServiceHandler.postEnqueue: " + call);
            this.sendMessage(Message.obtain(this, MSG_ENQUEUE, call));
        }

        void postServiceConnected() {
            logger.d("ContactsServiceHandler.postServiceConnected");
            this.sendEmptyMessage(MSG_SERVICE_CONNECTED);
        }

        /**
         * Replays the remembered state first, then drains the queue in order and stops at the
         * first call that still fails, so later calls keep their order. Example: queue [start
         * contacts 0, load accounts] with the first call failing leaves both queued.
         */
        private void onServiceConnected() {
            logger.d("ContactsServiceHandler.onServiceConnected >>>");
            if (contactsService2 != null) {
                logger.d("ContactsServiceHandler.onServiceConnected: restoring service state...");
                // means that onServiceDisconnected was not yet called and we can restore service's state
                // (re-send all remembered requests to the service)
                if (accountsLoaded) {
                    logger.d("ContactsServiceHandler: restoring service state: load accounts");
                    processCall(ContactsServiceCall.loadAccounts());
                }
                if (listenGroups) {
                    logger.d("ContactsServiceHandler: restoring service state: start listen groups");
                    processCall(ContactsServiceCall.startListenGroups());
                }
                // The set holds contactsKind values, which processCall passes back through
                // getContactsConfig.
                for (int contatctsConfig : listenContacts) {
                    logger.d("ContactsServiceHandler: restore service state: start listen contacts " + contatctsConfig);
                    processCall(ContactsServiceCall.startListenContacts(contatctsConfig));
                }
                while (!queue.isEmpty()) {
                    ContactsServiceCall call = queue.peek();
                    if (!processCall(call))
                        break;
                    queue.remove();
                }
            }
            logger.d("ContactsServiceHandler.onServiceConnected <<<");
        }

        /**
         * Replay state changes only on success: a start adds a kind and a stop removes it. &= !ok
         * keeps listenGroups true after a failed stop. accountsLoaded, once set, never returns to
         * false.
         */
        private boolean processCall(ContactsServiceCall call) {
            logger.d("processCall: " + call);
            boolean ok = false;
            switch (call.callType) {
            case CALL_TYPE_START_LISTEN_CONTACTS:
                ok = startListenContacts_Impl(call.param);
                if (ok)
                    listenContacts.add(call.param);
                break;

            case CALL_TYPE_STOP_LISTEN_CONTACTS:
                ok = stopListenContacts_Impl(call.param);
                if (ok)
                    listenContacts.remove(call.param);
                break;

            case CALL_TYPE_LOAD_ACCOUNTS:
                ok = loadAccounts_Impl();
                accountsLoaded |= ok;
                break;

            case CALL_TYPE_START_LISTEN_GROUPS:
                ok = startListenGroups_Impl();
                listenGroups |= ok;
                break;

            case CALL_TYPE_STOP_LISTEN_GROUPS:
                ok = stopListenGroups_Impl();
                listenGroups &= !ok;
                break;
            }
            return ok;
        }
    }

    /**
     * Static native entry points. All of them except onContactPickerResult take adapterToken
     * first, which is 0 once onStop has run.
     */
    private static native void onContactsLoaded(int adapterToken, int contactsKind, int generation, byte[] data, int queryNumber);
    private static native void onContactsChanged(int adapterToken, int contactsKind, int generation, byte[] diff, int queryNumber);
    private static native void onGroupsLoaded(int adapterToken, int generation, byte[] data, int queryNumber);
    private static native void onGroupsChanged(int adapterToken, int generation, byte[] diff, int queryNumber);
    private static native void onAccountsLoaded(int adapterToken, byte[] data);
    private static native void onResolvedNumbersChanged(int adapterToken, long contactId);
    private static native void onResolvedContactChanged(int adapterToken, String phoneNumber, long contactId);
    private static native void onContactLoaded(int adapterToken, int token, long contactId, byte[] data);
    private static native void onContactOperationSuccessful(int adapterToken, int operation, int token, long contactId);
    private static native void onContactOperationFailed(int adapterToken, int operation, int token, long contactId, String message);
    private static native void onContactPickerResult(int token, boolean success, long contactId);
    private static native void onRingtoneSelectionResult(int adapterToken, int token, boolean success, String uri);
    private static native void onCreatedRawGroup(int adapterToken, int token, long rawGroupId, int groupLocalId, String title);
    private static native void onAggregationSuggestions(int adapterToken, int token, long contactId, long[] contactIds);
    private static native void onGotUnknownNumber(int adapterToken, String unknownPhoneNumber);

    /**
     * Runs on binder threads. A single-chunk payload (offset 0, not continued) goes straight
     * through. Other payloads are copied into a buffer sized from the first chunk's totalLength
     * and delivered when toBeContinued is false. Load and change callbacks share the one buffer
     * field, so their chunk sequences must not interleave.
     */
    final IContactsServiceCallback2 contactsServiceCallback2 = new IContactsServiceCallback2.Stub() {
        private byte[] buffer;

        @Override
        public void onDataLoaded(int configNumber, long configId, int generation, int totalLength, int offset, boolean toBeContinued, byte[] data, int queryNumber) throws RemoteException {
            logger.d("onDataLoaded: type=" + configNumber + " id=" + configId + " generation=" + generation + " size=" + data.length + " queryNumber=" + queryNumber + " totalLength=" + totalLength + " offset=" + offset + " toBeContinued=" + toBeContinued);
            // Example: totalLength 10 sent as offset 0 with 6 bytes, continued, then offset 6 with
            // 4 bytes, not continued, fills the whole buffer and delivers it once.
            if (offset == 0 && !toBeContinued) {
                if (totalLength != data.length)
                    logger.w("onDataLoaded: wrong total length! expected " + data.length);
                onDataLoaded_Int(configNumber, configId, generation, data, queryNumber);
            }
            else {
                if (buffer == null) {
                    buffer = new byte[totalLength];
                }
                if (totalLength != buffer.length)
                    logger.w("onDataLoaded: wrong total length! expected " + buffer.length);
                logger.d("onDataLoaded: received chunk offset=" + offset + " length=" + data.length);
                System.arraycopy(data, 0, buffer, offset, data.length);
                if (!toBeContinued) {
                    onDataLoaded_Int(configNumber, configId, generation, buffer, queryNumber);
                    buffer = null;
                }
            }
        }

        // Type 1 is contacts, whose configId is mapped back to a contactsKind, and type 2 is
        // groups. Other types are dropped without a callback.
        private void onDataLoaded_Int(int type, long configId, int generation, byte[] data, int queryNumber) throws RemoteException {
            logger.d("onDataLoaded_Int: type=" + type + " id=" + configId + " generation=" + generation + " size=" + data.length + " queryNumber=" + queryNumber);
            if (type == 1) {
                // contacts
                int contactsKind = getContactsKind(configId);
                NewContactsAdapter.onContactsLoaded(adapterToken, contactsKind, generation, data, queryNumber);
            }
            else if (type == 2) {
                // groups
                NewContactsAdapter.onGroupsLoaded(adapterToken, generation, data, queryNumber);
            }
        }

        @Override
        public void onDataChanged(int configNumber, long configId, int generation, int totalLength, int offset, boolean toBeContinued, byte[] diff, int queryNumber) throws RemoteException {
            logger.d("onDataChanged: type=" + configNumber + " id=" + configId + " generation=" + generation + " size=" + diff.length + " queryNumber=" + queryNumber + " totalLength=" + totalLength + " offset=" + offset + " toBeContinued=" + toBeContinued);
            if (offset == 0 && !toBeContinued) {
                if (totalLength != diff.length)
                    logger.w("onDataChanged: wrong total length! expected " + diff.length);
                onDataChanged_Int(configNumber, configId, generation, diff, queryNumber);
            }
            else {
                if (buffer == null) {
                    buffer = new byte[totalLength];
                }
                if (totalLength != buffer.length)
                    logger.w("onDataChanged: wrong total length! expected " + diff.length);
                logger.d("onDataChanged: received chunk offset=" + offset + " length=" + diff.length);
                System.arraycopy(diff, 0, buffer, offset, diff.length);
                if (!toBeContinued) {
                    onDataChanged_Int(configNumber, configId, generation, buffer, queryNumber);
                    buffer = null;
                }
            }
        }

        // Same dispatch as for loads, passing diffs to the change callbacks instead of full data.
        private void onDataChanged_Int(int type, long configId, int generation, byte[] diff, int queryNumber) throws RemoteException {
            logger.d("onDataChanged_Int: type=" + type + " id=" + configId + " generation=" + generation + " size=" + diff.length + " queryNumber=" + queryNumber);
            if (type == 1) {
                // contacts
                int contactsKind = getContactsKind(configId);
                NewContactsAdapter.onContactsChanged(adapterToken, contactsKind, generation, diff, queryNumber);
            }
            else if (type == 2) {
                // groups
                NewContactsAdapter.onGroupsChanged(adapterToken, generation, diff, queryNumber);
            }
        }

        @Override
        public void onAccountsLoaded(byte[] data) throws RemoteException {
            NewContactsAdapter.onAccountsLoaded(adapterToken, data);
        }
    };

    /**
     * Relays resolution updates from binder threads to native code with the current adapterToken.
     */
    IPhoneNumberResolvingServiceCallback phoneNumberCallback = new IPhoneNumberResolvingServiceCallback.Stub() {

        @Override
        public void onResolvedPhonesChanged(long contactId) throws RemoteException {
            logger.d("IPhoneNumberResolvingService.onResolvedPhonesChanged: contactId=" + contactId);
            NewContactsAdapter.onResolvedNumbersChanged(adapterToken, contactId);
        }

        @Override
        public void onResolvedContactChanged(String phoneNumber, long contactId) throws RemoteException {
            logger.d("IPhoneNumberResolvingService.onResolvedContactChanged: phoneNumber=" + phoneNumber + " contactId=" + contactId);
            NewContactsAdapter.onResolvedContactChanged(adapterToken, phoneNumber, contactId);
        }
    };

    /**
     * Stores the binder, registers the callback, then wakes the service handler for replay. If
     * registration throws, no replay is posted, and queued calls wait for a later connection.
     */
    final ServiceConnection contactsServiceConnection2 = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.d("onServiceConnected: ContactsService2 name=" + className);
            NewContactsAdapter.this.contactsService2 = IContactsService2.Stub.asInterface(service);
            try {
                NewContactsAdapter.this.contactsService2.registerCallback(contactsServiceCallback2);
                NewContactsAdapter.this.contactsServiceHandler.postServiceConnected();
            }
            catch (RemoteException e) {
                logger.w("Failed to register callback on Contacts service: " + e, e);
            }
            catch (Throwable e) {
                logger.e("Failed to register callback on Contacts service: " + e, e);
            }
        }

        // Once the field is null, processCall fails and calls stay queued until a reconnect.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            logger.d("onServiceDisconnected: ContactsService");
            NewContactsAdapter.this.contactsService2 = null;
        }
    };


    /**
     * There is no replay here, so requestResolvePhone drops requests made while disconnected.
     */
    final ServiceConnection phoneNumberServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.d("onServiceConnected: PhoneNumberService name=" + className);
            NewContactsAdapter.this.phoneNumberService = IPhoneNumberResolvingService.Stub.asInterface(service);
            try {
                NewContactsAdapter.this.phoneNumberService.registerCallback(phoneNumberCallback);
            }
            catch (RemoteException e) {
                logger.w("Failed to register callback on Phone number resolving service: " + e, e);
            }
            catch (Throwable e) {
                logger.e("Failed to register callback on Phone number resolving service: " + e, e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            logger.d("onServiceDisconnected: PhoneNumberService");
            NewContactsAdapter.this.phoneNumberService = null;
        }
    };

    /**
     * Binds by interface-name action, limited to this app's package, so only services in the same
     * package match. BIND_AUTO_CREATE creates them if needed, and both connections report back
     * asynchronously.
     */
    private void startServices() {
        logger.d("startServices >>>");
        String pkgName = this.context.getPackageName();
        logger.d("startServices: connecting to ContactsService2...");

        Intent contactsService2Intent = new Intent(IContactsService2.class.getName());
        contactsService2Intent.setPackage(pkgName);
        this.context.bindService(contactsService2Intent, this.contactsServiceConnection2, Context.BIND_AUTO_CREATE);

        logger.d("startServices: connecting to Phone Number Service...");
        Intent phoneNumberServiceIntent = new Intent(IPhoneNumberResolvingService.class.getName());
        phoneNumberServiceIntent.setPackage(pkgName);
        this.context.bindService(phoneNumberServiceIntent, this.phoneNumberServiceConnection, Context.BIND_AUTO_CREATE);

        logger.d("startServices <<<");
    }


    /**
     * Callbacks are unregistered before unbinding. Both bindings are released, also those of
     * services that never connected or have disconnected.
     */
    private void stopServices() {
        logger.d("stopServices");
        if (this.contactsService2 != null) {
            try {
                this.contactsService2.unregisterCallback(this.contactsServiceCallback2);
            }
            catch (Throwable ignore) {
                ;
            }
            this.contactsService2 = null;
        }
        this.context.unbindService(this.contactsServiceConnection2);

        if (this.phoneNumberService != null) {
            try {
                this.phoneNumberService.unregisterCallback(this.phoneNumberCallback);
            }
            catch (Throwable ignore) {
                ;
            }
            this.phoneNumberService = null;
        }
        this.context.unbindService(this.phoneNumberServiceConnection);
    }

    /**
     * Returns the _id of the first raw contact of contactId in the given account, or 0 when
     * nothing matches or the query fails.
     */
    private static long queryRawContactId(ContentResolver contentResolver, long contactId, String accountName, String accountType) {
        long rawContactId = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                ID_PROJECTION,
                SELECTION_CONTACT_ACCOUNT,
                new String[] { Long.toString(contactId), accountName, accountType },
                null
            );
            if (cursor != null && cursor.moveToFirst()) {
                rawContactId = cursor.getLong(0);
            }
        }
        catch (Throwable e) {
            logger.e("queryRawContactId: failed: " + e, e);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (Throwable ignored) {;}
        }
        return rawContactId;
    }

    private static class AccountNotFoundException extends Exception {}

    /**
     * Returns the raw contact's account type, which may be null. It throws
     * AccountNotFoundException when no row is found or the query fails, so a null type and a
     * missing row stay distinct.
     */
    private static String queryRawContactAccountType(ContentResolver resolver, long rawContactId) throws AccountNotFoundException {
        Cursor cursor = null;
        try {
            cursor = resolver.query(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                ACCOUNT_TYPE_PROJECTION,
                null,
                null,
                null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        catch (Throwable e) {
            logger.e("queryRawContactAccountType: failed: " + e, e);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (Throwable ignore){
            }
        }
        throw new AccountNotFoundException();
    }

    /**
     * _ID and CONTACT_ID are positions in PROJECTION. joinContacts reads position CONTACT_ID after
     * the join.
     */
    private interface JoinContactQuery {
        final int _ID = 0;
        final int CONTACT_ID = 1;

        final String[] PROJECTION = {
            RawContacts._ID, // 0
            RawContacts.CONTACT_ID // 1
        };

        final String SELECTION = RawContacts.CONTACT_ID + "=? OR " + RawContacts.CONTACT_ID + "=?";
    }

    static class SetMainPhoneRequest {
        final long contactId;
        final long oldMainPhoneId;
        final long newMainPhoneId;

        SetMainPhoneRequest(long contactId, long oldMainPhoneId, long newMainPhoneId) {
            this.contactId = contactId;
            this.oldMainPhoneId = oldMainPhoneId;
            this.newMainPhoneId = newMainPhoneId;
        }
    }

    /**
     * A deferred photo from decodeData. photoId is the target data row, 0 for new photos. values
     * holds the row values built so far and receives thumbnail bytes later. filepath names the
     * source image.
     */
    static class PhotoData {
        final long photoId;
        final ContentValues values;
        final String filepath;

        PhotoData(long photoId, ContentValues values, String filepath) {
            this.photoId = photoId;
            this.values = values;
            this.filepath = filepath;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PhotoData [id=" + photoId + " filename=").append(filepath);
            sb.append(' ').append(values);
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * operationIndex is set only by decodeContactDataForEdit. The create path leaves it 0 and
     * back-references with ops.size()-1 instead.
     */
    static class CreateGroupData {
        final String title;
        final boolean addContact;
        int operationIndex;

        CreateGroupData(String title, boolean addContact) {
            this.title = title;
            this.addContact = addContact;
        }

        @Override
        public String toString() {
            return "CreateGroupData[title=\"" + title + "\" addContact=" + addContact + " operationIndex=" + operationIndex + "]";
        }
    }

    /**
     * Result of queryRawContactPrimaryPhoto. hasPhoto is false when the row exists but its PHOTO
     * column is null.
     */
    static class PhotoInfo {
        private final long dataId;
        private final boolean hasPhoto;

        PhotoInfo(long dataId, boolean hasPhoto) {
            this.dataId = dataId;
            this.hasPhoto = hasPhoto;
        }

        @Override
        public String toString() {
            return "PhotoInfo[id=" + dataId + " hasPhoto=" + hasPhoto +"]";
        }
    }

    /**
     * The Photo mimetype is inlined as an escaped SQL literal, so the raw contact id is the only
     * bound argument.
     */
    private static final String SELECTION_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
        ContactsContract.Data.MIMETYPE + "=" +
        DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    private static final String[] PROJECTION_PHOTO_ID = { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Photo.PHOTO };
    /**
     * The order DATA4, 2, 5, 3, 6 means prefix, given, middle, family, suffix.
     * displayNameToStructuredName reads cursor columns by index in this order.
     */
    public static final String[] STRUCTURED_NAME_FIELDS = new String[] {
        ContactsContract.Data.DATA4,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA5,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.DATA6
    };

    private static String SELECTION_CONTACT_ACCOUNT = RawContacts.CONTACT_ID + "=? AND " +
        RawContacts.ACCOUNT_NAME + "=? AND " +
        RawContacts.ACCOUNT_TYPE + "=?";

    /**
     * Single _id column, used by requestSuggestions and queryRawContactId.
     */
    private static String[] ID_PROJECTION = {
        BaseColumns._ID
    };

    private static String[] ACCOUNT_TYPE_PROJECTION = {
        RawContacts.ACCOUNT_TYPE
    };

    /**
     * Sorts primary rows first, so moveToFirst in queryRawContactPrimaryPhoto lands on the primary
     * photo when one exists.
     */
    private static final String ORDER_PRIMARY_DESC = ContactsContract.Data.IS_PRIMARY + " DESC";

    /**
     * decodeData checks these two types, plus one inline literal, to force custom IM protocol and
     * type and birthday events.
     */
    private static final String HTC_LOCAL_PCSC_ACCOUNT_TYPE = "com.htc.android.pcsc";
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Logger logger = Loggers.getLogger("NewContactsAdapter");

    /**
     * Registered in onStart. The phoneNumber extra, possibly null, goes to native code with the
     * current adapterToken.
     */
    private class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("PhoneUtils: received " + ACTION_UNKNOWN_NUMBER);
            onGotUnknownNumber(adapterToken, intent.getStringExtra("phoneNumber"));
        }
    }

    /**
     * Broadcasts the phone and company name pair to receivers of ACTION_GOT_COMPANYNAME.
     */
    public void setCompanyName(String phone, String companyName) {
        logger.d("setCompanyName phone = " + phone + " companyName = " + companyName);

        Intent i = new Intent(ACTION_GOT_COMPANYNAME);
        i.putExtra(COMPANYNAME, companyName);
        i.putExtra(PHONE_NUMBER, phone);
        context.sendBroadcast(i);
        logger.d("after send setCompanyName broadcast");
    }

    public void setOperatorName(String phone, String operatorName) {
            logger.d("setOperatorName phone = " + phone + " operatorName = " + operatorName);
    }


    /**
     * Opens the insert-or-edit contact screen with the number filled in, and phoneType -1 adds no
     * type extra. The intent is built on the calling thread and started on the UI thread, where a
     * start failure is only logged.
     */
    public void addPhoneNumber(final String phoneNumber, final int phoneType) {
        logger.d("addPhoneNumber: phoneNumber=" + phoneNumber + " phoneNumberType=" + phoneType);
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        if (phoneType != -1) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneType);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.startActivity(intent);
                }
                catch (Throwable e) {
                    logger.e("addPhoneNumber: " + e, e);
                }
            }
        });
    }

}
