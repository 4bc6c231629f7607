/*
 * Runs the home screen on top of the shared shell activity. initMainView inflates the main layout,
 * keeps the widget controller found there and builds a widgets model on it; the lifecycle
 * callbacks that follow start, stop, pause and rebuild that controller, and null-check it first.
 * When processing is not skipped, onCreate registers a receiver that deletes widgets of packages
 * lost with external storage, and onDestroy unregisters it. onActivityResult sends widget pick,
 * bind and install results to the model, and turns an account login result into an asynchronous
 * auth-token request whose token goes to the native callbacks.
 */
package com.torbedor.shell;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torbedor.shell.activities.ShellActivity;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.shell.view.ShellView;
import com.torbedor.shell.view.WidgetController2;
import com.torbedor.shell.widget.WidgetsModel;
import com.torbedor.util.Conditions;
import com.torbedor.util.broadcastreceiver.DecoratedBroadcastReceiver;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

public class Home extends ShellActivity {

    private static final Logger logger = Loggers.getLogger(Home.class.getName());
    /**
     * Set only in initMainView and stays null until then, which is why onStart, onStop, onPause
     * and onConfigurationChanged test it before use.
     */
    private WidgetController2 widgetController;
    private WidgetsModel widgetsModel;
    /**
     * Created only when onCreate gets past the skipProcessing check, so a null value here tells
     * onDestroy there is nothing to unregister.
     */
    private DecoratedBroadcastReceiver externalAppReceiver;

    public Home() {
        super();
        logger.d("Home.construct - " + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.d("Home.onCreate - " + this);
        super.onCreate(savedInstanceState);

        // set wallpaper dimension
        if (getNc() != null && getNc().getWallpaperAdapter() != null) {
            getNc().getWallpaperAdapter().setWallpaperDimension();
        }

        // Returning here leaves externalAppReceiver null and skips openHome, but the wallpaper
        // size above has already been set.
        if (skipProcessing()) {
            return;
        }

        externalAppReceiver = new DecoratedBroadcastReceiver();
        // Removes the widgets of packages that became unavailable with the external storage.
        externalAppReceiver.addActionListener(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE,
                new DecoratedBroadcastReceiver.IActionListener() {
                    @Override
                    public void onAction(Context context, Intent intent) {
                        // The extra names each package whose apps went away; the widgets of each
                        // one are deleted through the model.
                        String rmList[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                        for (String pack : rmList) {
                            widgetsModel.widgetsDelete(pack);
                        }
                    }
                });
        registerReceiver(externalAppReceiver, externalAppReceiver.getIntentFilter());

        openHome(false);

        logger.d("Home.onCreate <<<");

    }

    @Override
    protected ShellView initMainView() {
        if (useOpaqueTheme())
            setTheme(R.style.Theme_Home_Opaque);
        setContentView(R.layout.main);

        widgetController = (WidgetController2) findViewById(R.id.widg);
        Conditions.checkNotNull(widgetController);

        // Built after the controller has been found and checked, because the model is constructed
        // around it.
        widgetsModel = new WidgetsModel(this, widgetController);

        return widgetController;
    }

    @Override
    protected void onDestroy() {
        logger.d("Home.onDestroy");
        super.onDestroy();
        if (widgetsModel != null)
            widgetsModel.onDestroy();
        if (null != externalAppReceiver) {
            unregisterReceiver(externalAppReceiver);
        }
        logger.d("Home.onDestroy <<<");
    }

    @Override
    protected void onRestart() {
        logger.d("Home.onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller starts after super.onStart and stops before super.onStop, so it runs only
        // while the activity is started.
        if (widgetController != null)
            widgetController.start();
    }

    @Override
    protected void onStop() {
        if (widgetController != null)
            widgetController.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, mirroring the stop order. Without the engine (processing
        // skipped) there is no transaction to cancel or deactivate.
        if (widgetController != null && !skipProcessing())
            widgetController.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // checkHome runs before super.onResume, and only when processing is not skipped.
        if (!skipProcessing())
            checkHome();

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.d(">>>Home.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        if (skipProcessing())
            return;

        // set wallpaper dimension

        if (getNc() != null && getNc().getWallpaperAdapter() != null) {
            getNc().getWallpaperAdapter().setWallpaperDimension();
        }

        if (widgetController != null) {
            // After a configuration change such as a rotation, the wallpaper size is reset first
            // and the widgets are then rebuilt for the new screen.
            widgetController.recreateWidgets();
        }

        logger.d("<<<Home.onConfigurationChanged");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d("onActivityResult: requestCode=" + requestCode + " result="
                + ((resultCode == RESULT_OK) ? "OK" : ("NOT_OK(" + resultCode + ")")));

        // Switches on the result first and on the request second. Handled widget cases return
        // without calling super; any other combination falls through to super.onActivityResult at
        // the end.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case ShellContext.RequestCode.REQUEST_PICK_APPWIDGET:
                    case ShellContext.RequestCode.REQUEST_BIND_APPWIDGET:
                        widgetsModel.onPickActivity(data);
                        return;
                    case ShellContext.RequestCode.REQUEST_INSTALL_APPWIDGET:
                        widgetsModel.onInstallWidget(data);
                        return;
                    case ShellContext.RequestCode.REQUEST_YANDEX_AUTH:
                        // The account is built from the name returned in the result and the fixed
                        // account type from NativeCallbacks.
                        String accName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        Account yandexAcc = new Account(accName, NativeCallbacks.YANDEX_TYPE_V2);
                        AccountManager am = AccountManager.get(this);
                        Bundle options = new Bundle();
                        options.putString("clientSecret", "YOUR_CLIENT_SECRET");
                        // The null handler makes the callback run on the main thread.
                        // future.getResult throws if the request failed, and that failure is only
                        // logged, so no token reaches the native layer.
                        am.getAuthToken(yandexAcc, "YOUR_CLIENT_ID", options, true,
                                new AccountManagerCallback<Bundle>() {
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        Bundle bnd;
                                        try {
                                            bnd = future.getResult();
                                            String token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                                            getNc().CallbackAuth(accName, token);
                                        } catch (Exception e) {
                                            logger.e("Failed to get auth token:", e);
                                        }
                                    }
                                }, null);
                        // This is a break and not a return, so the login result still reaches
                        // super.onActivityResult once the token request has started.
                        break;
                }
                break;
            default: {
                switch (requestCode) {
                    // A pick, bind or configure that did not return OK lets the model cancel the
                    // pending install, which frees its widget id.
                    case ShellContext.RequestCode.REQUEST_PICK_APPWIDGET:
                    case ShellContext.RequestCode.REQUEST_INSTALL_APPWIDGET:
                    case ShellContext.RequestCode.REQUEST_BIND_APPWIDGET:
                        widgetsModel.cancelInstall(data);
                        return;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showAddDialog(int itemType) {
        // Only item type 1 opens the widget picker here, through runOnUiThread so
        // startActivityForResult runs on the UI thread. super.showAddDialog is still called for
        // every type, including 1.
        switch (itemType) {
            case 1: // widget item
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(widgetsModel.getIntentForAddWidgetActivity(),
                                ShellContext.RequestCode.REQUEST_PICK_APPWIDGET);
                    }
                });
                break;
        }

        super.showAddDialog(itemType);
    }

    public WidgetController2 getWidgetController() {
        return widgetController;
    }

    public WidgetsModel getWidgetsModel() {
        return widgetsModel;
    }

}
