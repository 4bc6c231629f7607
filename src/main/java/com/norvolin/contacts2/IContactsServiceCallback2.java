/*
 * Defines the one-way Binder protocol that carries contact data, group data and account data back
 * to a client in chunks. A sender gets an IContactsServiceCallback2 from asInterface. In another
 * process that is a Proxy, which writes the arguments into a Parcel and sends it with FLAG_ONEWAY.
 * In the same process it is the Stub itself, so the calls are plain Java calls that run on the
 * caller's thread. On the receiving side, Stub.onTransact reads the arguments back in the order
 * the Proxy wrote them and hands them to the subclass's methods.
 */
package com.norvolin.contacts2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the callbacks ContactsService2 calls, written by hand in the form the aidl
 * tool gives. Type 1 is contacts (id = config number), type 2 is groups. Each call carries the
 * total length and its offset; toBeContinued is true on every chunk but the last. The calls are
 * one-way, so a remote client never blocks the service, and they arrive in order.
 */
public interface IContactsServiceCallback2 extends IInterface {
    void onDataLoaded(int type, long id, int generation, int totalLength, int offset, boolean toBeContinued, byte[] data, int queryNumber) throws RemoteException;
    /**
     * onDataChanged takes the same arguments as onDataLoaded, so both share one Parcel layout:
     * data() writes it and a single case in onTransact reads it.
     */
    void onDataChanged(int type, long id, int generation, int totalLength, int offset, boolean toBeContinued, byte[] data, int queryNumber) throws RemoteException;
    void onAccountsLoaded(byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements IContactsServiceCallback2 {
        /**
         * The Proxy writes this token first in every Parcel, and enforceInterface checks it on
         * arrival, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.norvolin.contacts2.IContactsServiceCallback2";
        /**
         * Both processes must agree on these codes; renumbering or reordering them makes one side
         * dispatch to the wrong method.
         */
        static final int TRANSACTION_onDataLoaded = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDataChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAccountsLoaded = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface find this object,
            // so asInterface in the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IContactsServiceCallback2 asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // When this finds a local object the calls are direct and synchronous, not one-way, so
            // they block the caller until the method returns.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IContactsServiceCallback2)
                return (IContactsServiceCallback2) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the platform's descriptor query with the same token the Proxy writes.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onDataLoaded:
            case TRANSACTION_onDataChanged: {
                // Throws SecurityException when the Parcel's token is not this DESCRIPTOR, before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
                // These reads must follow the exact write order in Proxy.data(): type, id,
                // generation, totalLength, offset, flag, bytes, queryNumber. Moving one read
                // shifts every later value.
                int type = data.readInt();
                long id = data.readLong();
                int generation = data.readInt();
                int totalLength = data.readInt();
                int offset = data.readInt();
                // The flag travels as an int, 1 or 0, because that is how data() writes it.
                boolean toBeContinued = data.readInt() != 0;
                // A null array written by the Proxy comes back as null here, so implementations
                // must accept a null chunk.
                byte[] bytes = data.createByteArray();
                int queryNumber = data.readInt();
                if (code == TRANSACTION_onDataLoaded)
                    onDataLoaded(type, id, generation, totalLength, offset, toBeContinued, bytes, queryNumber);
                else
                    onDataChanged(type, id, generation, totalLength, offset, toBeContinued, bytes, queryNumber);
                // No reply is written because the calls are one-way and the Proxy passes no reply
                // Parcel.
                return true;
            }
            case TRANSACTION_onAccountsLoaded:
                data.enforceInterface(DESCRIPTOR);
                onAccountsLoaded(data.createByteArray());
                return true;
            }
            // Codes this interface does not know go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IContactsServiceCallback2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The transact is one-way with no reply Parcel, so it returns without waiting for the
             * receiver. The finally block recycles the Parcel even when transact throws
             * RemoteException.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Builds the Parcel shared by onDataLoaded and onDataChanged. The caller must pass it
             * to send(), which recycles it.
             */
            private Parcel data(int type, long id, int generation, int totalLength, int offset, boolean toBeContinued, byte[] bytes, int queryNumber) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(type);
                data.writeLong(id);
                data.writeInt(generation);
                data.writeInt(totalLength);
                data.writeInt(offset);
                data.writeInt(toBeContinued ? 1 : 0);
                data.writeByteArray(bytes);
                data.writeInt(queryNumber);
                return data;
            }

            @Override
            public void onDataLoaded(int type, long id, int generation, int totalLength, int offset, boolean toBeContinued, byte[] bytes, int queryNumber) throws RemoteException {
                send(TRANSACTION_onDataLoaded, data(type, id, generation, totalLength, offset, toBeContinued, bytes, queryNumber));
            }

            @Override
            public void onDataChanged(int type, long id, int generation, int totalLength, int offset, boolean toBeContinued, byte[] bytes, int queryNumber) throws RemoteException {
                send(TRANSACTION_onDataChanged, data(type, id, generation, totalLength, offset, toBeContinued, bytes, queryNumber));
            }

            @Override
            public void onAccountsLoaded(byte[] bytes) throws RemoteException {
                // Carries only the token and the byte array, which matches what the
                // TRANSACTION_onAccountsLoaded case reads.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeByteArray(bytes);
                send(TRANSACTION_onAccountsLoaded, data);
            }
        }
    }
}
