/*
 * A hand-written binder contract with a single call. On the client, Proxy packs the arguments into
 * a Parcel and transacts; on the service, Stub unpacks them in the same order and calls
 * reportEvent. Changing the order, the types or the transaction code on only one side breaks every
 * call across processes.
 */
package com.yandex.metrica;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of MetricaService: Counter reports each event with its configuration
 * Bundle.
 */
public interface IMetricaService extends IInterface {

    void reportEvent(String name, int type, String value, Bundle config) throws RemoteException;

    abstract class Stub extends Binder implements IMetricaService {
        private static final String DESCRIPTOR = "com.yandex.metrica.IMetricaService";
        /**
         * The only custom code; any other code falls through to Binder's default handling.
         */
        static final int TRANSACTION_reportEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it for
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the service itself when it runs in this process, else a proxy.
         */
        public static IMetricaService asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            }
            // Same-process callers get direct calls without marshalling.
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMetricaService) {
                return (IMetricaService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the interface query with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_reportEvent:
                    // Rejects a Parcel whose interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    final String name = data.readString();
                    final int type = data.readInt();
                    final String value = data.readString();
                    // The class loader lets the Bundle unparcel this library's own types once its
                    // values are read.
                    final Bundle config = data.readBundle(getClass().getClassLoader());
                    reportEvent(name, type, value, config);
                    // The caller's readException then sees success.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMetricaService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void reportEvent(String name, int type, String value, Bundle config) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeInt(type);
                    data.writeString(value);
                    data.writeBundle(config);
                    // Flags 0 make the call wait for the service to return.
                    remote.transact(TRANSACTION_reportEvent, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Runs in finally, so both Parcels go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
