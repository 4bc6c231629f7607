package com.torbedor.shell.activities;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Classifies the intent a shell screen was opened with: the screen the engine opens (the app
 * mode) and the request it opens it with (the intent code, a contact id, a phone number).
 */
public class ShellIntentInfo {

    public static final int APP_MODE_HOME = 0;
    public static final int APP_MODE_DIALER = 1;
    public static final int APP_MODE_SETTINGS = 2;
    public static final int APP_MODE_SEARCH = 3;

    public static final int INTENT_CODE_DEFAULT = 0;
    /** Home: a search request. */
    public static final int INTENT_CODE_SEARCH = 1;
    /** Dialer: a number to dial. */
    public static final int INTENT_CODE_DIAL = 1;
    /** Dialer: a contact to show, by its id. */
    public static final int INTENT_CODE_VIEW_CONTACT = 2;
    /** Dialer: pick a contact or number for the caller. */
    public static final int INTENT_CODE_PICK = 3;
    /** Dialer: the call log. */
    public static final int INTENT_CODE_CALL_LOG = 4;
    /** Dialer: the contacts list. */
    public static final int INTENT_CODE_CONTACTS = 5;

    private final int appMode;
    private final int intentCode;
    private final long dataId;
    private final String phoneNumber;

    private ShellIntentInfo(int appMode, int intentCode, long dataId, String phoneNumber) {
        this.appMode = appMode;
        this.intentCode = intentCode;
        this.dataId = dataId;
        this.phoneNumber = phoneNumber;
    }

    /** A null intent opens home. */
    public static ShellIntentInfo newInstance(Intent intent, Context appCtx) {
        if (intent == null) {
            return new ShellIntentInfo(APP_MODE_HOME, INTENT_CODE_DEFAULT, 0, null);
        }
        ComponentName component = intent.getComponent();
        String screen = component == null ? "" : component.getClassName();
        screen = screen.substring(screen.lastIndexOf('.') + 1);
        String action = intent.getAction();
        Uri data = intent.getData();

        if (screen.equals("Settings")) {
            return new ShellIntentInfo(APP_MODE_SETTINGS, INTENT_CODE_DEFAULT, 0, null);
        }
        if (screen.equals("Search")) {
            return new ShellIntentInfo(APP_MODE_SEARCH, INTENT_CODE_DEFAULT, 0, null);
        }
        if (screen.equals("Dialer") || screen.equals("Picker") || screen.equals("DialerCallLog") || screen.equals("Contacts")) {
            if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_PICK, 0, null);
            }
            if (data != null && "tel".equals(data.getScheme())) {
                return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_DIAL, 0, data.getSchemeSpecificPart());
            }
            if (Intent.ACTION_VIEW.equals(action) && data != null && "content".equals(data.getScheme())) {
                long id = 0;
                try {
                    id = ContentUris.parseId(data);
                } catch (RuntimeException e) {
                    // a contact URI without an id opens the list
                }
                return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_VIEW_CONTACT, id, null);
            }
            if (screen.equals("DialerCallLog")) {
                return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_CALL_LOG, 0, null);
            }
            if (screen.equals("Contacts")) {
                return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_CONTACTS, 0, null);
            }
            return new ShellIntentInfo(APP_MODE_DIALER, INTENT_CODE_DEFAULT, 0, null);
        }
        boolean search = Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)
                || Intent.ACTION_SEARCH_LONG_PRESS.equals(action) || Intent.ACTION_ASSIST.equals(action);
        return new ShellIntentInfo(APP_MODE_HOME, search ? INTENT_CODE_SEARCH : INTENT_CODE_DEFAULT, 0, null);
    }

    public int getAppMode() {
        return appMode;
    }

    public int getIntentCode() {
        return intentCode;
    }

    public long getDataId() {
        return dataId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
