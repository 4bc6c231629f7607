/*
 * Delivers data, change and account notifications from the service to registered remote callbacks
 * through a RemoteCallbackList. Data payloads come in as IChunkData and go out as one call per
 * chunk. Each call carries the total length, the chunk's byte offset and whether more chunks
 * follow, so a receiver can put them back together. Every method is synchronized on the helper, so
 * broadcasts never overlap, which RemoteCallbackList requires between beginBroadcast and
 * finishBroadcast.
 */
package com.norvolin.contacts2;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

class ContactsCallbacksHelper2 implements JContactsCallbacksHelper2 {
    
    private static final Logger logger = Loggers.getLogger(ContactsCallbacksHelper2.class.getName());
    
    private final RemoteCallbackList<IContactsServiceCallback2> callbackList = new RemoteCallbackList<IContactsServiceCallback2>();
    /**
     * Counts only the registrations and unregistrations the list accepted; hasRegisteredCallbacks
     * does not use it.
     */
    private         int callbacksCount = 0;
    
    synchronized void register(IContactsServiceCallback2 callback) {
        // The count changes only when register reports that the callback was added.
        if (callbackList.register(callback)) {
            callbacksCount++;
        }
    }

    synchronized void unregister(IContactsServiceCallback2 callback) {
        if (callbackList.unregister(callback)) {
            callbacksCount--;
        }
    }

    @Override
    public synchronized void notifyDataLoaded(final int type, final long id, int version, final ChunkOutputStream.IChunkData data, int queryId) {
        // finishBroadcast in the finally block must pair with this call even when a callback
        // throws.
        final int count = callbackList.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                IContactsServiceCallback2 item = callbackList.getBroadcastItem(i);
                // An error from one callback is logged and the loop goes on to the next callback.
                try {
                    // A single chunk goes out as one call at offset 0 with truncated set to false.
                    if( data.count() == 1 ) {
                        item.onDataLoaded(type, id, version, data.length(), 0, false, data.get(0), queryId);
                    } else {
                        // With several chunks, offsets add up and truncated is true for all but
                        // the last. Chunks of 32768, 32768 and 4464 bytes go out at offsets 0,
                        // 32768 and 65536, each with total 70000. With zero chunks, no call is
                        // made.
                        int position = 0;
                        for (int j = 0; j < data.count(); j++) {
                            boolean truncated = j != data.count() - 1;
                            item.onDataLoaded(type, id, version, data.length(), position, truncated, data.get(j), queryId);
                            position += data.get(j).length;
                        }
                    }
                } catch (RemoteException e) {
                    logger.w("notifyDataLoaded: callback failed: "+e, e);
                } catch (Throwable e) {
                    logger.e("notifyDataLoaded: callback error: "+e, e);
                }
            }
        } finally {
            callbackList.finishBroadcast();
        }
    }

    @Override
    public synchronized void notifyDataChanged(final int type, final long id, int version, final ChunkOutputStream.IChunkData diff, int queryId) {
        final int count = callbackList.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                IContactsServiceCallback2 item = callbackList.getBroadcastItem(i);
                try {
                    // Same chunking as notifyDataLoaded, with the diff as the payload.
                    if(diff.count() == 1) {
                        item.onDataChanged(type, id, version, diff.length(), 0, false, diff.get(0), queryId);
                    } else {
                        int position = 0;
                        for (int j = 0; j < diff.count(); j++) {
                            boolean truncated = j != diff.count() - 1;
                            item.onDataChanged(type, id, version, diff.length(), position, truncated, diff.get(j), queryId);
                            position += diff.get(j).length;
                        }
                    }
                } catch (RemoteException e) {
                    logger.w("notifyDataChanged: callback failed: "+e, e);
                } catch (Throwable e) {
                    logger.e("notifyDataChanged: callback error: "+e, e);
                }
            }
        } finally {
            callbackList.finishBroadcast();
        }
    }

    @Override
    public synchronized void notifyAccountsLoaded(byte[] data) {
        final int count = callbackList.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                IContactsServiceCallback2 item = callbackList.getBroadcastItem(i);
                try {
                    // The account data goes out whole in one call, without chunking.
                    item.onAccountsLoaded(data);
                } catch (RemoteException e) {
                    logger.w("notifyContactsChanged: callback failed: "+e, e);
                } catch (Throwable e) {
                    logger.e("notifyContactsChanged: callback error: "+e, e);
                }
            }
        } finally {
            callbackList.finishBroadcast();
        }
    }

    @Override
    public synchronized boolean hasRegisteredCallbacks() {
        // Counts the callbacks still registered, so a client whose process died no longer counts.
        return callbackList.getRegisteredCallbackCount() > 0;
    }

}
