/*
 * Defines a Binder IPC contract for a server that reports a version, registers a controller by
 * key, hands out notification, root-operation and task-manager service binders, and registers
 * package-manager callbacks. On the calling side, Stub.asInterface returns either the local object
 * or a Proxy that packs each call into a Parcel, transacts it and unpacks the reply. On the
 * serving side, Stub.onTransact decodes the same Parcel layout and calls the implementing
 * subclass. Both sides must agree on the descriptor string, the transaction codes and the order of
 * fields in each Parcel, so a change to one method has to be mirrored in Proxy, onTransact and
 * every peer built against this interface.
 */
package com.zenralix.security.service.core.loader2.internal;

import android.os.Parcel;

public interface ISystemServer extends android.os.IInterface {
    /**
     * Service implementations extend Stub and supply the abstract methods; the constructor
     * registers this object under DESCRIPTOR so that queryLocalInterface finds it within the same
     * process.
     */
    public static abstract class Stub extends android.os.Binder implements com.zenralix.security.service.core.loader2.internal.ISystemServer {
        private static class Proxy implements com.zenralix.security.service.core.loader2.internal.ISystemServer {
            /**
             * All calls go through this binder; asBinder hands it back so the proxy can itself be
             * passed on as a binder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public int getVersion() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // The token lets enforceInterface in onTransact reject parcels addressed to a
                    // different interface.
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    // Flags 0 makes this a blocking two-way call: the thread waits until the
                    // server has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    // Rethrows any exception the server recorded in the reply before the result is
                    // read; after writeNoException on the server it returns normally.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws,
                    // and must not be touched afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int registerController(java.lang.String apiKey, int version) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    // Write order must match the reads in onTransact: the string first, then the
                    // int.
                    _data.writeString(apiKey);
                    _data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_registerController, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public com.zenralix.security.service.core.services.INotificationService getNotificationService() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                com.zenralix.security.service.core.services.INotificationService _result;
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    mRemote.transact(Stub.TRANSACTION_getNotificationService, _data, _reply, 0);
                    _reply.readException();
                    // The reply carries a binder, not data; asInterface wraps it as a local object
                    // or proxy, and a null binder from the server yields null here.
                    _result = com.zenralix.security.service.core.services.INotificationService.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public com.zenralix.security.service.core.services.IRootOperation getRootOperation() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                com.zenralix.security.service.core.services.IRootOperation _result;
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    mRemote.transact(Stub.TRANSACTION_getRootOperation, _data, _reply, 0);
                    _reply.readException();
                    _result = com.zenralix.security.service.core.services.IRootOperation.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public com.zenralix.security.service.core.services.ITaskManager getTaskManager() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                com.zenralix.security.service.core.services.ITaskManager _result;
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    mRemote.transact(Stub.TRANSACTION_getTaskManager, _data, _reply, 0);
                    _reply.readException();
                    _result = com.zenralix.security.service.core.services.ITaskManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerPackageManagerCallback(com.zenralix.security.service.core.controller.IPackageManagerCallback callback) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    // A null callback is sent as a null binder, which the server's asInterface
                    // turns back into null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerPackageManagerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The callback travels as its binder, the same way as in
             * registerPackageManagerCallback.
             */
            public void unregisterPackageManagerCallback(com.zenralix.security.service.core.controller.IPackageManagerCallback callback) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.loader2.internal.ISystemServer");
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterPackageManagerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Must equal the token string every Proxy method writes, since enforceInterface compares
         * against it.
         */
        private static final java.lang.String DESCRIPTOR = "com.zenralix.security.service.core.loader2.internal.ISystemServer";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Proxy and onTransact
         * both use these constants, so renumbering breaks any peer still using the old numbers.
         */
        static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerController = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getNotificationService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getRootOperation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getTaskManager = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerPackageManagerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterPackageManagerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISystemServer interface,
         * generating a proxy if needed.
         */
        public static com.zenralix.security.service.core.loader2.internal.ISystemServer asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process queryLocalInterface returns the Stub itself, so calls skip
            // parceling entirely.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.zenralix.security.service.core.loader2.internal.ISystemServer))) {
                return ((com.zenralix.security.service.core.loader2.internal.ISystemServer) iin);
            }
            // Otherwise the binder is remote, and each call goes through a new Proxy.
            return new com.zenralix.security.service.core.loader2.internal.ISystemServer.Stub.Proxy(obj);
        }

        /**
         * Runs on a Binder thread in the serving process; returns true for handled codes and
         * passes unknown ones to the default Binder handling.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers descriptor queries without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    // Throws SecurityException if the caller's token differs from DESCRIPTOR,
                    // before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersion();
                    // The success marker must come before the result so the proxy's readException
                    // consumes it first.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerController: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.registerController(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNotificationService: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zenralix.security.service.core.services.INotificationService _result = this.getNotificationService();
                    reply.writeNoException();
                    // A null service is written as a null binder, so the client's asInterface
                    // returns null.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_getRootOperation: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zenralix.security.service.core.services.IRootOperation _result = this.getRootOperation();
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_getTaskManager: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zenralix.security.service.core.services.ITaskManager _result = this.getTaskManager();
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_registerPackageManagerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zenralix.security.service.core.controller.IPackageManagerCallback _arg0;
                    // The incoming callback binder is wrapped so calls on it reach back into the
                    // client's process; null stays null.
                    _arg0 = com.zenralix.security.service.core.controller.IPackageManagerCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerPackageManagerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterPackageManagerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zenralix.security.service.core.controller.IPackageManagerCallback _arg0;
                    _arg0 = com.zenralix.security.service.core.controller.IPackageManagerCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterPackageManagerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above fall through to android.os.Binder.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public int getVersion() throws android.os.RemoteException;

    public int registerController(java.lang.String apiKey, int version) throws android.os.RemoteException;

    public com.zenralix.security.service.core.services.INotificationService getNotificationService() throws android.os.RemoteException;

    public com.zenralix.security.service.core.services.IRootOperation getRootOperation() throws android.os.RemoteException;

    public com.zenralix.security.service.core.services.ITaskManager getTaskManager() throws android.os.RemoteException;

    public void registerPackageManagerCallback(com.zenralix.security.service.core.controller.IPackageManagerCallback callback) throws android.os.RemoteException;

    public void unregisterPackageManagerCallback(com.zenralix.security.service.core.controller.IPackageManagerCallback callback) throws android.os.RemoteException;
}
