/*
 * Defines a Binder interface for posting and cancelling notifications across processes, using the
 * usual stub-and-proxy pattern. Proxy writes each call into a Parcel and sends it with transact,
 * while Stub.onTransact reads the same fields back in the same order and calls the local notify or
 * cancel. asInterface gives same-process callers the local object and everyone else a Proxy. A
 * default implementation can be registered once per process, and Proxy calls it when the remote
 * side reports that it did not handle a transaction. Default does nothing for either call.
 */
package com.alibaba.intl.android.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotifyServer extends IInterface {

    void notify(String str, int i, Notification notification) throws RemoteException;

    void cancel(int i) throws RemoteException;


    public static abstract class Stub extends Binder implements NotifyServer {
        private static final String DESCRIPTOR = "com.alibaba.intl.android.notification.NotifyServer";
        /**
         * These codes must stay identical on the Proxy and onTransact sides, since they are the
         * only thing that selects the method at the receiving end.
         */
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_notify = 1;

        public static class Proxy implements NotifyServer {
            public static NotifyServer sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void notify(String str, int i, Notification notification) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeInt(i);
                    // A 1/0 marker goes before the notification so the receiver can rebuild a null
                    // argument; onTransact reads it after the string and the id, in exactly this
                    // order.
                    if (notification != null) {
                        obtain.writeInt(1);
                        notification.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // transact returning false means the remote side did not handle the code. Only
                    // then, and only if a default implementation exists, is the call passed to it;
                    // otherwise any exception the remote side wrote into the reply is read and
                    // rethrown here.
                    if (this.mRemote.transact(TRANSACTION_notify, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().notify(str, i, notification);
                    }
                } finally {
                    // Both parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void cancel(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(i);
                    // Same fallback rule as notify, written with the condition inverted: the
                    // default implementation is used only on an unhandled transaction when one has
                    // been registered.
                    if (!this.mRemote.transact(TRANSACTION_cancel, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().cancel(i);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process returns its own object
         * directly, so calls skip parceling altogether.
         */
        public static NotifyServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof NotifyServer) {
                return (NotifyServer) localInterface;
            }
            return new Proxy(binder);
        }

        public static NotifyServer getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Accepts a single non-null implementation; a second call after a successful one throws.
         * Passing null returns false and leaves the slot empty, so a later call can still set it.
         */
        public static boolean setDefaultImpl(NotifyServer notifyServer) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (notifyServer != null) {
                Proxy.sDefaultImpl = notifyServer;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_notify:
                    // enforceInterface checks that the caller wrote this DESCRIPTOR as its token,
                    // and the reads then follow the Proxy's write order: string, id, marker,
                    // notification.
                    data.enforceInterface(DESCRIPTOR);
                    notify(data.readString(), data.readInt(),
                            data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query so the remote side can learn which
                // interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * A no-op implementation whose asBinder returns null; both calls silently do nothing.
     */
    public static class Default implements NotifyServer {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void cancel(int id) throws RemoteException {
        }

        @Override
        public void notify(String pkg, int id, Notification notify) throws RemoteException {
        }
    }
}
