/*
 * Relays every broadcast it receives to NativeCallbacks.OnAuthChange, ignoring the intent's
 * contents, so native code can react to account changes.
 */
package com.yandex.auth.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.shell.opengl.NativeCallbacks;

public class LoginAccountsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        NativeCallbacks.OnAuthChange();
    }
}
