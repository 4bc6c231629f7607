/*
 * Carries startup results through an Android ResultReceiver. sendStartupData packs uuid and device
 * id into a Bundle under the ResultKey names and sends it with result code 1. On the receiving
 * side, onReceiveResult forwards the result to the listener set by setListener, on the thread of
 * the given Handler.
 */
package com.yandex.metrica;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class StartupResultReceiver extends ResultReceiver {

    interface ResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    enum ResultKey {
        UuId,
        DeviceId
    }

    private ResultListener listener;

    public StartupResultReceiver(Handler handler) {
        super(handler);
    }

    void setListener(final ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setListener is called are dropped.
        if (null != listener) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }

    public static void sendStartupData(final ResultReceiver receiver, final StartupConfig config) {
        // Nothing is sent unless both uuid and device id are non-empty, so a receiver never gets
        // only one of them.
        if (null != receiver && !StringUtils.isAnyEmpty(config.getUuid(), config.getDeviceId())) {
            final Bundle bundle = new Bundle();
            bundle.putString(ResultKey.UuId.name(), config.getUuid());
            bundle.putString(ResultKey.DeviceId.name(), config.getDeviceId());
            receiver.send(1, bundle);
        }
    }
}
