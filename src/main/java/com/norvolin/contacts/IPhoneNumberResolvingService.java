/*
 * Defines the binder contract between a client and the phone-number resolving service: calls to
 * register or unregister a callback and to add a number, each with a transaction code. Stub
 * decodes incoming parcels on the service side and calls the matching method. Proxy, on the client
 * side, writes the same fields in the same order and waits for the reply. asInterface gives
 * callers in the same process the object itself, so they skip parceling altogether.
 */
package com.norvolin.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of PhoneNumberResolvingService, written by hand in the form the aidl tool
 * gives. addPhoneNumber resolves a number to the contact it belongs to and reports it to the
 * callbacks; a watched number is reported again whenever that contact changes.
 */
public interface IPhoneNumberResolvingService extends IInterface {
    void registerCallback(IPhoneNumberResolvingServiceCallback callback) throws RemoteException;
    void unregisterCallback(IPhoneNumberResolvingServiceCallback callback) throws RemoteException;
    void addPhoneNumber(String phoneNumber, boolean watch) throws RemoteException;

    public static abstract class Stub extends Binder implements IPhoneNumberResolvingService {
        private static final String DESCRIPTOR = "com.norvolin.contacts.IPhoneNumberResolvingService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION. Both ends must agree on them, so reordering
         * these breaks clients that use the old numbers.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a proxy.
         */
        public static IPhoneNumberResolvingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPhoneNumberResolvingService)
                return (IPhoneNumberResolvingService) local;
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
                // The interface query returns only the descriptor, with no exception header.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_registerCallback:
                // enforceInterface checks the token that Proxy.start wrote. It must be read before
                // the arguments because it comes first in the parcel.
                data.enforceInterface(DESCRIPTOR);
                // A null binder becomes a null callback here, because asInterface returns null for
                // it.
                registerCallback(IPhoneNumberResolvingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback(IPhoneNumberResolvingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_addPhoneNumber:
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int: 1 for true and 0 for false, and any nonzero value
                // is read as true.
                addPhoneNumber(data.readString(), data.readInt() != 0);
                break;
            default:
                return super.onTransact(code, data, reply, flags);
            }
            // Every handled call ends with an empty exception header, which Proxy.call reads with
            // readException.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPhoneNumberResolvingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Owns both parcels: whatever happens, the reply and the data parcel from start are
             * recycled here, so callers must not touch data after the call. Flags of 0 make the
             * call synchronous, so the caller blocks until the service has returned.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(IPhoneNumberResolvingServiceCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback is sent as a null binder, which Stub turns back into null.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(IPhoneNumberResolvingServiceCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public void addPhoneNumber(String phoneNumber, boolean watch) throws RemoteException {
                Parcel data = start();
                data.writeString(phoneNumber);
                data.writeInt(watch ? 1 : 0);
                call(TRANSACTION_addPhoneNumber, data);
            }
        }
    }
}
