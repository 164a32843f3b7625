/*
 * Binder IPC contract for a notification service. A caller gets an INotificationService from
 * asInterface, which returns the local object when the binder lives in the same process and
 * otherwise wraps it in Proxy. Proxy packs each call into a Parcel headed by the interface
 * descriptor and sends it with a transaction code. On the receiving side, Stub.onTransact checks
 * the descriptor, unpacks the arguments in the same order and calls the concrete implementation.
 * Results and exceptions come back in the reply Parcel, so both ends must agree on field order.
 */
package com.zenralix.security.service.core.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface INotificationService extends IInterface {
    public abstract static class Stub extends Binder implements INotificationService {
        /**
         * Client side used when the service is in another process; with flags 0 every call blocks
         * in transact until the remote side replies.
         */
        private static class Proxy implements INotificationService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void cancelNotification(String pkgName, int id, String tag, boolean onlyQueued) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Argument order (package, id, tag, flag) must match the reads in onTransact
                    // for transaction 2.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    // The boolean travels as an int, 1 or 0; the receiver treats any nonzero value
                    // as true.
                    _data.writeInt(onlyQueued ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_cancelNotification, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; on success it
                    // only consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<NotificationRecord> getRecentNotifications() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getRecentNotifications, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the list entry by entry with NotificationRecord.CREATOR, matching
                    // writeTypedList in onTransact.
                    List<NotificationRecord> _result = _reply.createTypedArrayList(NotificationRecord.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Written first in every request and checked by enforceInterface, so both ends must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.zenralix.security.service.core.services.INotificationService";
        private static final int TRANSACTION_cancelNotification = 2;
        private static final int TRANSACTION_getRecentNotifications = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INotificationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the implementation itself and skips parceling;
            // anything else gets a Proxy.
            if (iin == null || !(iin instanceof INotificationService)) {
                return new Proxy(obj);
            }
            return (INotificationService) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getRecentNotifications /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    List<NotificationRecord> _result = getRecentNotifications();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                case TRANSACTION_cancelNotification /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelNotification(data.readString(), data.readInt(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // This code is answered with the descriptor alone and, unlike the other cases,
                // reads no interface token.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void cancelNotification(String pkgName, int id, String tag, boolean queued) throws RemoteException;

    List<NotificationRecord> getRecentNotifications() throws RemoteException;
}
