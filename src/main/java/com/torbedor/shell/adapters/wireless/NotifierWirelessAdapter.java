/*
 * Hands out one Notifier per tracker type, each bound to this adapter's native peer, and forwards
 * state changes through WirelessAdapter.stateChanged. Each notifier drops repeats: it forwards its
 * first value and any value that differs from the last one it forwarded. onStop sets the peer of
 * every notifier handed out to 0, so later notifyChange calls from trackers are dropped, and then
 * forgets them.
 */
package com.torbedor.shell.adapters.wireless;

import com.torbedor.shell.adapters.WirelessAdapter;

import java.util.ArrayList;
import java.util.List;

abstract class NotifierWirelessAdapter extends WirelessAdapter {

    private List<NotifierImpl> notifiers = new ArrayList<NotifierImpl>();

    public NotifierWirelessAdapter(int peer) {
        super(peer);
    }

    @Override
    public void onStop() {
        super.onStop();
        for (NotifierImpl notifier : notifiers) {
            notifier.setNativePeer(0);
        }
        notifiers.clear();
    }

    Notifier getNotifierForType(int type) {
        NotifierImpl notifier = new NotifierImpl(getPeer(), type);
        notifiers.add(notifier);
        return notifier;
    }

    private static class NotifierImpl implements Notifier {

        int nativePeer;
        int oldState;
        private boolean first = true;
        private final int type;

        private NotifierImpl(int nativePeer, int type) {
            this.nativePeer = nativePeer;
            this.type = type;
        }

        void setNativePeer(int nativePeer) {
            this.nativePeer = nativePeer;
        }

        /**
         * Synchronized so first and oldState change together when trackers notify from different
         * threads. Example: the calls 1, 2, 2, 1 forward 1, 2, 1.
         */
        public synchronized void notifyChange(int newState) {

            int peer = nativePeer;
            if (peer != 0){
                if (oldState != newState || first) {
                    oldState = newState;
                    first = false;
                    WirelessAdapter.stateChanged(peer, type, newState);
                }
            }
        }
    }
}
