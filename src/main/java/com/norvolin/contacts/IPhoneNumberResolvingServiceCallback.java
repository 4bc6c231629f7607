/*
 * Defines the binder contract for the callbacks that the phone-number resolving service sends back
 * to its clients. Stub decodes each transaction and calls the matching method in the client.
 * Proxy, used by the service, sends each call one-way, so the service never waits for a client and
 * gets no result or error back from it.
 */
package com.norvolin.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the callbacks PhoneNumberResolvingService calls, written by hand in the form
 * the aidl tool gives. onResolvedContactChanged gives the contact a number resolves to (0 for
 * none); onResolvedPhonesChanged tells that the set of resolved numbers belonging to a contact
 * changed. The calls are one-way.
 */
public interface IPhoneNumberResolvingServiceCallback extends IInterface {
    void onResolvedPhonesChanged(long contactId) throws RemoteException;
    void onResolvedContactChanged(String phoneNumber, long contactId) throws RemoteException;

    public static abstract class Stub extends Binder implements IPhoneNumberResolvingServiceCallback {
        private static final String DESCRIPTOR = "com.norvolin.contacts.IPhoneNumberResolvingServiceCallback";
        /**
         * The codes count up from FIRST_CALL_TRANSACTION, and Proxy and Stub must use the same
         * numbers.
         */
        static final int TRANSACTION_onResolvedPhonesChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onResolvedContactChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPhoneNumberResolvingServiceCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPhoneNumberResolvingServiceCallback)
                return (IPhoneNumberResolvingServiceCallback) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onResolvedPhonesChanged:
                data.enforceInterface(DESCRIPTOR);
                // Handled calls return true without writing a reply, because Proxy sends them
                // one-way with no reply parcel.
                onResolvedPhonesChanged(data.readLong());
                return true;
            case TRANSACTION_onResolvedContactChanged:
                data.enforceInterface(DESCRIPTOR);
                onResolvedContactChanged(data.readString(), data.readLong());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPhoneNumberResolvingServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // FLAG_ONEWAY with a null reply returns as soon as the call is queued. A
                    // RemoteException can still come from the transact itself, for example when
                    // the client has died.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onResolvedPhonesChanged(long contactId) throws RemoteException {
                Parcel data = start();
                // Arguments are written in the order onTransact reads them: the number first, then
                // the contact id.
                data.writeLong(contactId);
                send(TRANSACTION_onResolvedPhonesChanged, data);
            }

            @Override
            public void onResolvedContactChanged(String phoneNumber, long contactId) throws RemoteException {
                Parcel data = start();
                data.writeString(phoneNumber);
                data.writeLong(contactId);
                send(TRANSACTION_onResolvedContactChanged, data);
            }
        }
    }
}
