/*
 * Base home-screen activity that ties Android lifecycle, keys, intents, activity results and
 * dialogs to native code and to the application's native callbacks. onCreate first asks the
 * application to initialize; on a failure status it shows a recovery dialog instead of building
 * the view, otherwise it sets orientation and pixel format and asks the subclass for the main
 * view. Incoming intents are classified by ShellIntentInfo and routed to native open* calls, and
 * results of started activities are dispatched by request code to adapters reached through
 * getNc(). Most input handling is bypassed while the application's skipProcessing() reports true.
 */
package com.torbedor.shell.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.shell.ShellApplication;
import com.torbedor.shell.ShellContext;
import com.torbedor.shell.adapters.CitiesAdapterAndroid;
import com.torbedor.shell.adapters.IInputAdapterSupport;
import com.torbedor.shell.adapters.SpeechAdapter;
import com.torbedor.shell.adapters.WeatherAdapterAndroid;
import com.torbedor.shell.adapters.search.SearchAdapterAndroid;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.shell.opengl.NativeCalls;
import com.torbedor.shell.view.FilterPickDialogBuilder;
import com.torbedor.shell.view.SPBEditText;
import com.torbedor.shell.view.ShellView;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.programlist.ProgramList;
import com.norvolin.shell3d.R;
import com.yandex.metrica.Counter;

import java.io.File;
import java.util.ArrayList;

public abstract class ShellActivity extends Activity implements IInputAdapterSupport {
    private static final Logger logger = Loggers.getLogger(ShellActivity.class.getName());

    /**
     * Lowercased simple class name, set once in the constructor and read through getNativeName.
     */
    private final String nativeName;
    /**
     * Stays null when onCreate shows a startup failure dialog instead of building the view, so
     * getView() can return null.
     */
    private ShellView mainView;

    /**
     * Ids from this value up are left to subclasses; the built-in dialog ids below all stay under
     * it.
     */
    public static final int DIALOG_USER_ID_START = 100;
    public static final int DIALOG_CHOOSE_HOME = 13;

    private static final int DIALOG_LOAD_FAILED = 12;
    private static final int DIALOG_SD_INSTALL = 14;
    private static final int DIALOG_SO_LOAD_FAILED = 15;
    private static final int DIALOG_CLEAR_DATA = 16;


    public ShellActivity() {
        final String className = getClass().getName();
        // Takes the text after the last dot and lowercases it, e.g. com.a.HomeActivity gives
        // "homeactivity"; with no dot, lastIndexOf returns -1 and the whole name is used.
        nativeName = className.substring(className.lastIndexOf('.') + 1).toLowerCase();
    }

    protected abstract ShellView initMainView();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        logger.d("onCreate." + this);

        boolean canCreateView = true;
        // Application init runs before super.onCreate; each failure branch below still calls
        // super.onCreate once before showDialog.
        final int initStatus = getShellApplication().init(this);
        if (initStatus == ShellApplication.INIT_PREV_LOAD_FAILED) {
            // Show the load-failed dialog only when another home app is available
            int nAppCount = 0;
            final PackageManager pm = getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // Counts every activity answering the HOME intent, this package's own included.
            nAppCount = pm.queryIntentActivities(intent, 0).size();
            // With one home app or none, canCreateView stays true and startup goes on to build the
            // view as usual.
            if (nAppCount > 1) {
                super.onCreate(savedInstanceState);
                canCreateView = false;
                showDialog(DIALOG_LOAD_FAILED);
            }
        } else if (initStatus == ShellApplication.INIT_WRONG_INSTALL) {
            super.onCreate(savedInstanceState);
            canCreateView = false;
            showDialog(DIALOG_SD_INSTALL);
        } else if (initStatus == ShellApplication.INIT_SO_FAILED) {
            super.onCreate(savedInstanceState);
            canCreateView = false;
            showDialog(DIALOG_SO_LOAD_FAILED);
        }

        if (canCreateView) {
            // Phones are locked to portrait; other screen types let the system choose the
            // orientation.
            if (ShellContext.getInstance().getScreenType() != ShellContext.SCREEN_TYPE_PHONE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The window format is set before super.onCreate and before the subclass creates its
            // view.
            getWindow().setFormat(PixelFormat.RGBA_8888);

            super.onCreate(savedInstanceState);
            // Subclass hook; its result becomes mainView.
            this.mainView = initMainView();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // While skipProcessing() is true, new intents are ignored entirely.
        if (!skipProcessing()) {
            processIntentInfo(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The metrics counter is notified on each resume; onPause sends the matching pause.
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    public String getNativeName() {
        return nativeName;
    }

    public View getView() {
        return mainView;
    }

    public ShellApplication getShellApplication() {
        // The cast requires the application object to be a ShellApplication; any other class
        // throws ClassCastException.
        return (ShellApplication) getApplication();
    }

    public boolean skipProcessing() {
        return getShellApplication().skipProcessing();
    }

    protected NativeCallbacks getNc() {
        return getShellApplication().getNativeCallbacks();
    }

    @Override
    public FrameLayout getInputAdapterEditParent() {
        // findViewById searches the current content view and returns null when the layout has no
        // such id.
        return (FrameLayout) findViewById(R.id.editparent);
    }

    @Override
    public SPBEditText getInputAdapterEditText() {
        return (SPBEditText) findViewById(R.id.edittext);
    }

    public boolean startPickContact(final boolean fav) {
        logger.d("startPickContact >>> fav=" + fav);
        // The picker intent is looked up by the name "contacts_pick"; null means nothing could be
        // resolved.
        final Intent pickContact = ProgramList.getInstance(getApplicationContext()).getIntent("contacts_pick");
        if (pickContact != null) {
            int requestCode;
            // The request code carries the favourite flag so onActivityResult can hand it back to
            // onPickContactResult.
            if (fav) {
                requestCode = ShellContext.RequestCode.REQUEST_PICK_FAVCONTACT;
            } else {
                requestCode = ShellContext.RequestCode.REQUEST_PICK_CONTACT;
            }
            try {
                startActivityForResult(pickContact, requestCode);
                return true;
            } catch (final Throwable t) {
                logger.e("startPickContact failed: " + t, t);
            }
        } else {
            logger.w("PICK Contact intent wasn't resolved");
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        boolean result = true;
        try {
            // Search is handled in native code; an UnsatisfiedLinkError from an unbound native
            // method makes this return false instead of propagating.
            NativeCalls.handleSearchRequest();
        } catch (UnsatisfiedLinkError e) {
            logger.e("onSearchRequested failed: ", e);
            result = false;
        }
        return result;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Passing this activity's component name makes the search UI use this activity's
        // searchable configuration.
        searchManager.startSearch(initialQuery, selectInitialQuery, getComponentName(), appSearchData, globalSearch);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (skipProcessing()) {
            // Returning false leaves the key unconsumed.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        if (!skipProcessing()) {
            // The search key acts only on a release whose press was tracked and not canceled.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled()) {
                onSearchRequested();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Volume keys notify native code of a possible sound profile change but leave
                // handled false, so the key is reported unconsumed.
                getNc().SoundProfileNotifyChange();
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // requestMenu's return value is ignored; the menu key is always reported handled.
                requestMenu();
                handled = true;
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
        }
        // Returns false for every key while skipProcessing() is true.
        return handled;
    }

    private void hideDialogs() {
        NativeCallbacks nc = getNc();
        // When no native callbacks object exists, no dialogs are closed.
        if (nc != null) {
            nc.closeAllDialogs();
        }
    }

    protected void processIntentInfo(Intent intent) {
        // If no intent is passed, reprocess the activity's own intent
        if (intent == null) {
            intent = getIntent();
        }

        final ShellIntentInfo info = ShellIntentInfo.newInstance(intent, getApplicationContext());
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // check for search
        if (info.getAppMode() == ShellIntentInfo.APP_MODE_HOME && info.getIntentCode() == ShellIntentInfo.INTENT_CODE_SEARCH) {
            // A home-mode search intent is caught here first, so it never reaches the HOME branch
            // below.
            hideDialogs();
            openSearch();
        }
        // HOME action
        else if (info.getAppMode() == ShellIntentInfo.APP_MODE_HOME && Intent.ACTION_MAIN.equals(action)) {
            hideDialogs();

            // This branch requires action MAIN, so the intent is non-null here even when it came
            // from getIntent().
            int flags = intent.getFlags();

            logger.d("Home.onNewIntent: flags=0x" + Integer.toHexString(flags));
            // Walks all 32 bits: flag starts at 1 and doubles until the shift past 0x80000000
            // wraps it to 0, logging each set bit, e.g. flags 0x14 logs 0x4 and 0x10.
            int flag = 0x00000001;
            while (flag != 0) {
                if ((flags & flag) != 0) {
                    logger.d("Home.onNewIntent: flag is set: 0x" + Integer.toHexString(flag));
                }
                flag <<= 1;
            }

            // openHome gets true only when the window has focus and bit 0x00400000 is clear; e.g.
            // focused with flags 0 gives true, while unfocused gives false whatever the flags.
            openHome(!hasWindowFocus() || (intent.getFlags() & 0x00400000) == 0x00400000 ? false : true);
        } else if (info.getAppMode() == ShellIntentInfo.APP_MODE_DIALER) {
            // Dialer mode passes the intent code, data id and phone number parsed by
            // ShellIntentInfo straight to native code.
            openDialer(info.getIntentCode(), info.getDataId(), info.getPhoneNumber());
        } else if (info.getAppMode() == ShellIntentInfo.APP_MODE_SETTINGS) {
            openSettings(info.getIntentCode());
        } else if (info.getAppMode() == ShellIntentInfo.APP_MODE_SEARCH) {
            openSearch();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        try {
            // Native code hears of the focus change first; super is called even when the native
            // call throws.
            focusChanged(hasFocus);
        } catch (final Throwable t) {
            // failures of the native call are ignored
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        logger.d("onActivityResult: requestCode=" + requestCode + " result=" + (resultCode == RESULT_OK ? "OK" : "NOT_OK(" + resultCode + ")"));

        // speech recognition
        if (requestCode == ShellContext.RequestCode.REQUEST_SPEECH_ADAPTER) {
            String recognizedFirstResult = "";
            // Only RESULT_OK counts as success; otherwise an empty string is reported with success
            // false.
            boolean success = resultCode == RESULT_OK;

            if (success) {
                // If no error process the result
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition hypothesis is passed on.
                recognizedFirstResult = results.get(0);
            }
            SpeechAdapter.onRecognitionComplete(success, recognizedFirstResult);
        }
        // Yandex speech recognition
        if (requestCode == ShellContext.RequestCode.REQUEST_VOICE_RECOGNIZED && resultCode == Activity.RESULT_FIRST_USER) {
            // This recognizer signals success with RESULT_FIRST_USER instead of RESULT_OK and
            // returns its text under the string key below; both speech checks are plain ifs, so
            // the code also goes through the result dispatch that follows.
            final String text = data.getStringExtra("ru.yandex.speechkit.result");
            SearchAdapterAndroid.onRecognitionDone(text);
        }

        // process selection results
        if (resultCode != Activity.RESULT_OK) {
            // image, ringtone and contact pick results are delivered even when not OK
            if (requestCode == ShellContext.RequestCode.REQUEST_SELECT_IMAGE) {
                // Request codes not listed in this branch get nothing when the result is not OK,
                // e.g. a cancelled settings import or shortcut pick.
                getNc().getImageAdapter().onImageSelectionResult(resultCode, data);
            } else if (requestCode == ShellContext.RequestCode.REQUEST_CROP_IMAGE) {
                getNc().getImageAdapter().onImageCropResult(resultCode, data);
            } else if (requestCode == ShellContext.RequestCode.REQUEST_PICK_RINGTONE) {
                getNc().getContactsUtils().onRingtoneSelectionResult(resultCode, data);
            } else if (requestCode == ShellContext.RequestCode.REQUEST_PICK_CONTACT || requestCode == ShellContext.RequestCode.REQUEST_PICK_FAVCONTACT) {
                // The favourite flag is derived from which of the two contact request codes came
                // back.
                getNc().getContactsUtils().onPickContactResult(requestCode == ShellContext.RequestCode.REQUEST_PICK_FAVCONTACT, resultCode, data);
            }
        } else {// -1 (OK):
            // Only RESULT_OK reaches this switch.
            switch (requestCode) {
                case ShellContext.RequestCode.REQUEST_IMPORT_SETTINGS:
                    // try to apply selected settings
                    processImportSettings(data);
                    break;
                case ShellContext.RequestCode.REQUEST_PICK_CONTACT:
                    getNc().getContactsUtils().onPickContactResult(false, resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_PICK_FAVCONTACT:
                    getNc().getContactsUtils().onPickContactResult(true, resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_SELECT_IMAGE:
                    getNc().getImageAdapter().onImageSelectionResult(resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_CROP_IMAGE:
                    getNc().getImageAdapter().onImageCropResult(resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_PICK_SHORTCUT:
                    // Installing a shortcut takes two steps: the intent returned by the pick is
                    // launched again under REQUEST_INSTALL_SHORTCUT, and that OK result goes to
                    // addShortcut below.
                    processShortcut(data);
                    break;
                case ShellContext.RequestCode.REQUEST_INSTALL_SHORTCUT:
                    getNc().getShortcutAdapter().addShortcut(data, true);
                    break;
                // The adapters are cast to their Android classes, which provide
                // onCitySelectResult.
                case ShellContext.RequestCode.REQUEST_SELECT_CITY_FOR_WEATHER:
                    ((WeatherAdapterAndroid) getNc().getWeatherAdapter()).onCitySelectResult(resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_SELECT_CITY_FOR_CITIES_ADAPTER:
                    ((CitiesAdapterAndroid) getNc().getCitiesAdapter()).onCitySelectResult(resultCode, data);
                    break;
                case ShellContext.RequestCode.REQUEST_PICK_RINGTONE:
                    getNc().getContactsUtils().onRingtoneSelectionResult(resultCode, data);
                    break;
            }
        }
    }

    private void processImportSettings(final Intent data) {
        logger.i(">>> processImportSettings");
        // The path comes from the "path" extra; the file's existence and permissions are only
        // logged before the path is handed to native code.
        final String path = data.getStringExtra("path");
        logger.d("path = " + path);
        final File file = new File(path);
        logger.d("file.exists() = " + file.exists());
        logger.d("file.canRead() = " + file.canRead());
        logger.d("file.canWrite() = " + file.canWrite());

        NativeCalls.importSettings(path);

        // The file is deleted once the native import returns.
        file.delete();

        logger.i("<<< processImportSettings");
    }

    private void processShortcut(final Intent intent) {
        startActivityForResult(intent, ShellContext.RequestCode.REQUEST_INSTALL_SHORTCUT);
    }

    private void showAddShortcutDialog() {
        // Lists activities that answer ACTION_CREATE_SHORTCUT; the chosen one is started under
        // REQUEST_INSTALL_SHORTCUT, joining the same flow as processShortcut.
        final FilterPickDialogBuilder builder = new FilterPickDialogBuilder(ShellActivity.this, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        builder.setTitle(R.string.dialog_select_shortcut);
        builder.setDialogResult(new FilterPickDialogBuilder.DialogResult() {
            @Override
            public void onResult(final Intent intent) {
                startActivityForResult(intent, ShellContext.RequestCode.REQUEST_INSTALL_SHORTCUT);
            }
        });
        final Dialog alert = builder.create();
        alert.show();
    }

    public void showAddDialog(final int itemType) {
        // Only item type 2 opens a dialog; other values do nothing. runOnUiThread lets callers on
        // other threads use this, since the dialog must be shown on the UI thread.
        if (itemType == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAddShortcutDialog();
                }
            });
        }
    }

    /**
     * Creates the dialogs shown via Activity.showDialog()
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Activity caches managed dialogs, so this normally runs once per id and side effects
        // below such as setLoadSuccess happen when a dialog is first created.
        Dialog res = null;
        logger.d("Home.onCreateDialog: " + id);
        switch (id) {
            case DIALOG_LOAD_FAILED: {
                // Notification about safe mode
                getShellApplication().setLoadSuccess();
                // Not cancelable: retry restarts the shell, and clear data chains to
                // DIALOG_CLEAR_DATA.
                AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.safe_mode_title)
                        .setMessage(getString(R.string.safe_mode_text2, getString(R.string.app_name_shell))).setCancelable(false)
                        .setPositiveButton(R.string.safe_mode_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                ShellContext.getInstance().restartShell();
                            }
                        }).setNegativeButton(R.string.safe_mode_clear_data, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showDialog(DIALOG_CLEAR_DATA);
                            }
                        });
                res = adb.create();
            }
            break;

            case DIALOG_CHOOSE_HOME: {
                // Alert dialog for choosing HOME
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                FilterPickDialogBuilder db = new FilterPickDialogBuilder(this, intent);
                db.setFilter(new FilterPickDialogBuilder.IFilter() {
                    @Override
                    public boolean filter(final ResolveInfo resolveInfo) {
                        // Drops every home activity from this package, so only other home apps are
                        // offered.
                        return !resolveInfo.activityInfo.packageName.equalsIgnoreCase(getPackageName());
                    }
                });
                db.setDialogResult(new FilterPickDialogBuilder.DialogResult() {
                    @Override
                    public void onResult(final Intent intent) {
                        // This activity finishes before the chosen home is started.
                        finish();
                        startActivity(intent);
                    }
                });
                db.setTitle(R.string.safe_mode_home);
                res = db.create();
                // Back and outside touches cannot dismiss it, and the key listener also consumes
                // the search key.
                res.setCancelable(false);
                res.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                });
            }
            break;
            case DIALOG_SD_INSTALL: {
                // Notification about installing application to internal system memory
                AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.sd_install_title)
                        .setMessage(getString(R.string.sd_install_text, getString(R.string.app_name_shell))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Opens the system application management screen, then closes this
                                // activity.
                                startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                                finish();
                            }
                        });
                res = adb.create();
            }
            break;
            case DIALOG_SO_LOAD_FAILED: {
                // Notification about invalid .so
                AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.so_load_failed_title)
                        .setMessage(getString(R.string.so_load_failed_text, getString(R.string.app_name_shell))).setCancelable(false)
                        .setPositiveButton(R.string.so_load_failed_reinstall, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(intent);
                                finish();
                            }
                        }).setNegativeButton(R.string.safe_mode_home, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The negative button falls back to the home chooser.
                                showDialog(DIALOG_CHOOSE_HOME);
                            }
                        });
                res = adb.create();
            }
            break;
            case DIALOG_CLEAR_DATA: {
                // Like the load-failed dialog, this marks the load as successful when the dialog
                // is created.
                getShellApplication().setLoadSuccess();
                AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.clear_data_title)
                        .setMessage(R.string.clear_data_text).setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Yes clears data through the application; no restarts the shell
                                // with data kept.
                                getShellApplication().clearData();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // restart shell
                                ShellContext.getInstance().restartShell();
                            }
                        });

                res = adb.create();
            }
            break;
            default: {
                // Ids not handled here go to Activity.onCreateDialog, which returns null.
                res = super.onCreateDialog(id);
            }
            break;
        }
        return res;
    }

    protected static boolean useOpaqueTheme() {
        // Build.DEVICE is lowercased first, so both "HW" and "hw" prefixes match.
        boolean isHuaweiDevice = Build.DEVICE.toLowerCase().startsWith("hw");
        return isHuaweiDevice;
    }

    protected static native void checkHome();
    /**
     * Native entry points called by the handlers above for focus, menu, home, dialer, settings and
     * search.
     */
    protected static native void focusChanged(boolean hasFocus);
    protected static native boolean requestMenu();
    protected static native void openHome(boolean fromOnResume);
    protected static native void openDialer(int requestCode, long id, String number);
    protected static native void openSettings(int requestCode);
    protected static native void openSearch();
}
