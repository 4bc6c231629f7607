/*
 * Holds one process-wide IShellContext, the set of current-activity functions that the native
 * layer calls, behind a static getInstance and setInstance, together with the shared screen-type
 * and request-code constants. Nothing here creates the instance: getInstance returns null until
 * some implementer calls setInstance, and each later call replaces the earlier one. The request
 * codes label startActivityForResult calls so that results can be told apart, as Home does when it
 * routes widget pick, bind and install results to its model and a login result to the token
 * request.
 */
package com.torbedor.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.torbedor.shell.adapters.IInputAdapterSupport;
import com.torbedor.shell.widget.WidgetTransaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Shell context and its dependent classes holder
 */
public class ShellContext {

    /**
     * The three screen classes are numbered 0 to 2; compare screen values against these names, not
     * against raw numbers.
     */
    public static final int SCREEN_TYPE_PHONE = 0;
    public static final int SCREEN_TYPE_TABLET7 = 1;
    public static final int SCREEN_TYPE_TABLET10 = 2;

    /**
     * The codes run from 1 to 16 with no repeats, so one switch in onActivityResult can tell every
     * request apart. A new code must not reuse an existing value.
     */
    public static class RequestCode {
        private RequestCode() {
        }                   // prevents instantiation

        public static final int REQUEST_PICK_APPWIDGET = 1;
        public static final int REQUEST_INSTALL_APPWIDGET = 2;
        public static final int REQUEST_SELECT_CITY_FOR_WEATHER = 3;
        public static final int REQUEST_PICK_CONTACT = 4;
        public static final int REQUEST_INSTALL_SHORTCUT = 5;
        public static final int REQUEST_PICK_SHORTCUT = 6;
        public static final int REQUEST_SELECT_CITY_FOR_CITIES_ADAPTER = 7;
        public static final int REQUEST_PICK_FAVCONTACT = 8;
        public static final int REQUEST_SELECT_IMAGE = 9;
        public static final int REQUEST_CROP_IMAGE = 10;
        public static final int REQUEST_PICK_RINGTONE = 11;
        public static final int REQUEST_BIND_APPWIDGET = 12;
        public static final int REQUEST_IMPORT_SETTINGS = 13;
        public static final int REQUEST_YANDEX_AUTH = 14;
        public static final int REQUEST_VOICE_RECOGNIZED = 15;
        public static final int REQUEST_SPEECH_ADAPTER = 16;
    }

    public static final String EXTRA_PARAM_WEATHER_PROVIDER_TOKEN = "weather-provider-token";

    /**
     * Register with setOnPauseResumeListener and remove with removeOnPauseResumeListener, so that
     * the listener does not outlive its user.
     */
    public interface PauseResumeListener {
        void onPause();

        void onResume();
    }

    /**
     * Structure-interface which exposes functions of current activity to the shell native layer.
     */
    public interface IShellContext {
        Activity getActivity();

        boolean getScrollMode();

        IInputAdapterSupport getInputSupport();

        void setOnPauseResumeListener(PauseResumeListener listener);

        void removeOnPauseResumeListener(PauseResumeListener listener);

        void showAddDialog(int itemType);

        boolean isFirstLaunch();

        void addWidget(String packageName, String className, boolean bRestore);

        void widgetDelete(int id);

        void startActivityForResult(Intent intent, int requestCode);

        void invalidate();

        void postInvalidate();

        void runOnUiThread(Runnable r);

        boolean postDelayed(Runnable r, long delayMillis);

        boolean post(Runnable r);

        IBinder getWindowToken();

        void sendEventToLiveWallpaper(int x, int y);

        void performHapticFeedback(int feedbackConstant, int flags);

        String getYandexKitVersion();

        void exitShell();

        void closeLoadingDialog();

        void restartShell();

        void restartValidShell();

        void finishCurrentActivity(boolean result, String uri, String extra, String extraVal);

        boolean startPickContact(boolean isFavorite);

        void startSearch(String initialQuery, boolean selectInitialQuery,
                         Bundle appSearchData, boolean globalSearch);

        boolean isWaitCursorVisible();

        /**
         * Unlike the other members, these three spell out public; in an interface the modifier
         * changes nothing.
         */
        public int launcherWidgetInit(String packageName, String className);

        public void setWidgetToken(int widgetToken, int profileId);

        public void loadAppWidgetList(int token);

        Uri getIconUri(int id);

        void startActivity(Intent intent);

        String getWidgetName(int id);

        void unhandledKey(int keyCode, boolean down);

        void postFrameRequest();

        int getSystemDpi();

        int getScreenType();

        boolean backup(DataOutputStream dos);

        boolean restore(DataInputStream dis, int version);

        void restoreWidgets();

        void restoreWidgetsInController();

        void restoreWidgetsInNative();

        void postApplyTransaction(WidgetTransaction transaction);
    }

    /**
     * Null until the first setInstance, and setInstance(null) makes it null again; anyone calling
     * getInstance must handle null.
     */
    private static IShellContext instance = null;

    public static IShellContext getInstance() {
        return instance;
    }

    public static void setInstance(IShellContext inst) {
        instance = inst;
    }

    private ShellContext() {
        // prevents to instantiating
    }
}
