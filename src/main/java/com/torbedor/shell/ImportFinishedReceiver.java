/*
 * Forwards every broadcast it receives, whatever its action, to the native notifyImportFinished
 * method.
 */
package com.torbedor.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImportFinishedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyImportFinished();
    }

    public native void notifyImportFinished();
}
