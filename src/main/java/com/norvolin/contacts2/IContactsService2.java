/*
 * Defines the binder contract between clients and the contacts service: listening to contacts and
 * groups, callbacks, loading a contact or the accounts, group ids and edit schemas. Stub checks
 * the code range and the interface token once, then decodes the arguments and calls the matching
 * method. Methods with a result write it after the exception header, and the others share one
 * empty header at the end. Proxy writes the token and arguments, waits for the reply, and hands
 * the reply parcel to the method that reads the result, which then recycles it.
 */
package com.norvolin.contacts2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ContactsService2, written by hand in the form the aidl tool gives.
 */
public interface IContactsService2 extends IInterface {
    void startListenContacts(long config) throws RemoteException;
    void stopListenContacts(long config) throws RemoteException;
    void startListenGroups() throws RemoteException;
    void stopListenGroups() throws RemoteException;
    void registerCallback(IContactsServiceCallback2 callback) throws RemoteException;
    void unregisterCallback(IContactsServiceCallback2 callback) throws RemoteException;
    byte[] loadContact(long contactId) throws RemoteException;
    void loadAccounts() throws RemoteException;
    long getGroupId(String title, String systemId) throws RemoteException;
    byte[] getEditSchema(String accountType, String dataSet) throws RemoteException;

    public static abstract class Stub extends Binder implements IContactsService2 {
        private static final String DESCRIPTOR = "com.norvolin.contacts2.IContactsService2";
        /**
         * The codes must stay consecutive, with getEditSchema last, because onTransact checks the
         * code against that range. A new method needs a higher code and an updated check there.
         */
        static final int TRANSACTION_startListenContacts = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopListenContacts = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startListenGroups = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopListenGroups = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_loadContact = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_loadAccounts = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getGroupId = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getEditSchema = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a proxy.
         */
        public static IContactsService2 asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IContactsService2)
                return (IContactsService2) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range, including system codes, go to Binder before any interface
            // token is read.
            if (code < TRANSACTION_startListenContacts || code > TRANSACTION_getEditSchema)
                return super.onTransact(code, data, reply, flags);
            // One check covers every code in the range, so each case reads only its own arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_startListenContacts:
                startListenContacts(data.readLong());
                break;
            case TRANSACTION_stopListenContacts:
                stopListenContacts(data.readLong());
                break;
            case TRANSACTION_startListenGroups:
                startListenGroups();
                break;
            case TRANSACTION_stopListenGroups:
                stopListenGroups();
                break;
            case TRANSACTION_registerCallback:
                // A null binder gives a null callback here.
                registerCallback(IContactsServiceCallback2.Stub.asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_unregisterCallback:
                unregisterCallback(IContactsServiceCallback2.Stub.asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_loadContact: {
                byte[] result = loadContact(data.readLong());
                // The exception header comes before the result because Proxy.call reads it first
                // with readException.
                reply.writeNoException();
                // writeByteArray(null) is allowed, and the proxy's createByteArray gives null
                // back.
                reply.writeByteArray(result);
                return true;
            }
            case TRANSACTION_loadAccounts:
                loadAccounts();
                break;
            case TRANSACTION_getGroupId: {
                // Java evaluates arguments left to right, so the first string read is the title
                // and the second is the system id, matching the order Proxy writes them.
                long result = getGroupId(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case TRANSACTION_getEditSchema: {
                byte[] result = getEditSchema(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeByteArray(result);
                return true;
            }
            }
            // The shared ending for the void methods, which send back only an empty exception
            // header.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IContactsService2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends one call and waits for its reply; the reply is read by the caller through
             * the returned parcel, which it must recycle.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Flags of 0 make the call synchronous, so the caller waits for onTransact to
                // finish.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void startListenContacts(long config) throws RemoteException {
                Parcel data = start();
                data.writeLong(config);
                // Even a void call gets a reply parcel back, and it must be recycled.
                call(TRANSACTION_startListenContacts, data).recycle();
            }

            @Override
            public void stopListenContacts(long config) throws RemoteException {
                Parcel data = start();
                data.writeLong(config);
                call(TRANSACTION_stopListenContacts, data).recycle();
            }

            @Override
            public void startListenGroups() throws RemoteException {
                call(TRANSACTION_startListenGroups, start()).recycle();
            }

            @Override
            public void stopListenGroups() throws RemoteException {
                call(TRANSACTION_stopListenGroups, start()).recycle();
            }

            @Override
            public void registerCallback(IContactsServiceCallback2 callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(IContactsServiceCallback2 callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public byte[] loadContact(long contactId) throws RemoteException {
                Parcel data = start();
                data.writeLong(contactId);
                Parcel reply = call(TRANSACTION_loadContact, data);
                try {
                    // The array comes back as the service wrote it and can be null.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void loadAccounts() throws RemoteException {
                call(TRANSACTION_loadAccounts, start()).recycle();
            }

            @Override
            public long getGroupId(String title, String systemId) throws RemoteException {
                Parcel data = start();
                // The order must match the two readString calls in onTransact: title, then system
                // id.
                data.writeString(title);
                data.writeString(systemId);
                Parcel reply = call(TRANSACTION_getGroupId, data);
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public byte[] getEditSchema(String accountType, String dataSet) throws RemoteException {
                Parcel data = start();
                // The same order rule applies here: account type, then data set.
                data.writeString(accountType);
                data.writeString(dataSet);
                Parcel reply = call(TRANSACTION_getEditSchema, data);
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
