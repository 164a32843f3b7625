/*
 * Defines a Binder contract of twenty remote operations and supplies both ends of each
 * cross-process call. A caller gets an IAppController from asInterface, which returns the service
 * object itself when it lives in the same process and otherwise wraps the IBinder in Proxy. Each
 * Proxy method writes the interface token and its arguments into pooled Parcels, sends them under
 * a fixed transaction code, then reads either the remote exception or the result. On the service
 * side, Stub.onTransact checks the token, reads the arguments back in the same order, calls the
 * abstract method that a concrete subclass implements, and writes the result. Proxy and onTransact
 * share the transaction codes and the order and encoding of every argument, so both must change
 * together.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Because this extends IInterface, every implementation, local or Proxy, must expose asBinder, so
 * any of them can be handed to another process.
 */
public interface IAppController extends IInterface {

    /**
     * Server-side base: a concrete subclass implements the twenty operations and is itself the
     * Binder that remote callers transact with.
     */
    abstract class Stub extends Binder implements IAppController {

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this same Binder return the
            // object. Without it, asInterface would wrap even an in-process object in Proxy and
            // marshal every call.
            attachInterface(this, "com.zenralix.security.service.core.sdk.controllers.IAppController");
        }

        public static IAppController asInterface(IBinder binder) {
            // A null binder yields a null controller, so callers must check the result before use.
            if (binder == null)
                return null;
            // queryLocalInterface returns non-null only when the binder is a local object
            // registered under this exact descriptor. For a binder from another process it returns
            // null, and the call falls through to Proxy.
            IInterface iinterface = binder.queryLocalInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
            // The instanceof check guards against a local object registered under the same
            // descriptor but not implementing this interface. Such an object is also wrapped in
            // Proxy.
            if (iinterface != null && (iinterface instanceof IAppController))
                return (IAppController) iinterface;
            else
                return new Proxy(binder);
        }

        public IBinder asBinder() {
            // Stub is a Binder, so it is its own transport object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each handled case leaves through break reply, which skips the inner return and
            // reaches the final return true. Only the default branch reaches the inner return,
            // carrying whatever Binder.onTransact reported for the code.
            reply: {
                // The default of true is returned only if no case breaks out and no default branch
                // overwrites it. In practice it is always overwritten or bypassed.
                boolean result = true;
                switch (code) {
                    case 1: {
                        // enforceInterface reads the token the Proxy wrote first and throws
                        // SecurityException if it names a different descriptor. That stops a
                        // caller of another interface from reaching this method with the same
                        // code.
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String _arg0 = data.readString();
                        boolean _result = addApp(_arg0);
                        // The no-exception marker must be written before the result, because the
                        // Proxy calls readException before it reads the int.
                        reply.writeNoException();
                        // The boolean travels as an int: true becomes 1 and false becomes 0, and
                        // the Proxy maps any non-zero value back to true.
                        reply.writeInt(_result ? 1 : 0);
                        break reply;
                    }
                    case 2: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String _ar0 = data.readString();
                        boolean _result = addAppFile(_ar0);
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        break reply;
                    }
                    case 3: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        boolean _result = removeApp(arg0);
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        break reply;
                    }
                    case 4: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        boolean _result = purgeApp(arg0);
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        break reply;
                    }
                    case 5: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        // The two ints are read in the order the Proxy writes them: present
                        // first, then configured. Swapping them would silently exchange the two
                        // filters.
                        int arg0 = data.readInt();
                        int arg1 = data.readInt();
                        List list = queryAppDatabase(arg0, arg1);
                        reply.writeNoException();
                        // writeList stores each element with writeValue, so the returned list may
                        // hold only values Parcel can encode, otherwise writing the reply fails.
                        // The Proxy reads it back with readArrayList.
                        reply.writeList(list);
                        break reply;
                    }
                    case 6: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        // A void operation sends back only the no-exception marker, and the Proxy
                        // reads nothing more.
                        writeAppConfigured(arg0);
                        reply.writeNoException();
                        break reply;
                    }
                    case 7: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        byte[] result2 = getDefaultPermission(arg0);
                        reply.writeNoException();
                        // A null array is written with length -1, and createByteArray on the Proxy
                        // turns that back into null, so null and an empty array stay distinct.
                        reply.writeByteArray(result2);
                        break reply;
                    }
                    case 8: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        byte[] result2 = getPermission(arg0);
                        reply.writeNoException();
                        reply.writeByteArray(result2);
                        break reply;
                    }
                    case 9: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        // The next five reads follow the write order in Proxy.setPermission: byte
                        // array, boolean as int, addedPermission, removedPermission, then
                        // changedPermission. For example, trustChanged=false arrives as 0, and 0 != 0 gives
                        // false.
                        byte[] arg1 = data.createByteArray();
                        boolean arg2 = (data.readInt() != 0);
                        int arg3 = data.readInt();
                        int arg4 = data.readInt();
                        int arg5 = data.readInt();
                        setPermission(arg0, arg1, arg2, arg3, arg4, arg5);
                        reply.writeNoException();
                        break reply;
                    }
                    case 10: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        // Reads mirror Proxy.queryPermissionDatabase: the pkgList string array, the
                        // rawTrust int, then the permIdList int array. A null array on the sending side
                        // arrives as null.
                        String[] arg0 = data.createStringArray();
                        int arg1 = data.readInt();
                        int[] arg2 = data.createIntArray();
                        Map<?, ?> result2 = queryPermissionDatabase(arg0, arg1, arg2);
                        reply.writeNoException();
                        // writeMap writes the entries with writeValue, and the Proxy rebuilds them
                        // with readHashMap, so keys and values must be Parcel-encodable.
                        reply.writeMap(result2);
                        break reply;
                    }
                    case 11: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        byte[] result2 = getNotification(arg0);
                        reply.writeNoException();
                        reply.writeByteArray(result2);
                        break reply;
                    }
                    case 12: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        // Reads mirror Proxy.setNotification: setting bytes, changedAction as int, then
                        // the three long arrays in the order addedCategories, removedCategories,
                        // changedCategories.
                        byte[] arg1 = data.createByteArray();
                        boolean arg2 = (data.readInt() != 0);
                        long[] arg3 = data.createLongArray();
                        long[] arg4 = data.createLongArray();
                        long[] arg5 = data.createLongArray();
                        setNotification(arg0, arg1, arg2, arg3, arg4, arg5);
                        reply.writeNoException();
                        break reply;
                    }
                    case 13: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String[] arg0 = data.createStringArray();
                        Map<?, ?> result2 = queryNotificationDatabase(arg0);
                        reply.writeNoException();
                        reply.writeMap(result2);
                        break reply;
                    }
                    case 14: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        byte[] result2 = getAdware(arg0);
                        reply.writeNoException();
                        reply.writeByteArray(result2);
                        break reply;
                    }
                    case 15: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String arg0 = data.readString();
                        // Reads mirror Proxy.setAdware: setting bytes, changedAction as int, two int
                        // arrays, then the two string arrays addedPkgs and removedPkgs.
                        byte[] arg1 = data.createByteArray();
                        boolean arg2 = (data.readInt() != 0);
                        int[] arg3 = data.createIntArray();
                        int[] arg4 = data.createIntArray();
                        String[] arg5 = data.createStringArray();
                        String[] arg6 = data.createStringArray();
                        setAdware(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
                        reply.writeNoException();
                        break reply;
                    }
                    case 16: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String[] arg0 = data.createStringArray();
                        Map<?, ?> result2 = queryAdwareDatabase(arg0);
                        reply.writeNoException();
                        reply.writeMap(result2);
                        break reply;
                    }
                    case 17: {
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        // createTypedArray uses the CREATOR to rebuild each element that
                        // writeTypedArray sent. A null array arrives as null, and a null element
                        // arrives as a null slot.
                        AdwareBatchInfo arg0[] = data.createTypedArray(AdwareBatchInfo.CREATOR);
                        setAdwareBatch(arg0);
                        reply.writeNoException();
                        break reply;
                    }

                    // Cases 18 to 20 have no braces, so their locals (_ar0, res, result2, version,
                    // records) stay in scope for every later label of the switch. A case added
                    // after them must not redeclare these names.
                    case 18:
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        String _ar0 = data.readString();
                        byte[] res = getSignatureRecordForApp(_ar0);
                        reply.writeNoException();
                        reply.writeByteArray(res);
                        break reply;

                    case 19:
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        // This transaction carries no arguments, so only the token is read.
                        byte[] result2 = getSignatureDatabase();
                        reply.writeNoException();
                        reply.writeByteArray(result2);
                        break reply;

                    case 20:
                        data.enforceInterface("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        // The long version comes first and the list second, matching the Proxy's
                        // write order.
                        long version = data.readLong();
                        // The class loader of the concrete Stub subclass resolves any Parcelable
                        // elements in the list. Elements of classes that loader cannot see fail to
                        // unmarshal.
                        List records = data.readArrayList(getClass().getClassLoader());
                        updateIncrementalSignatureRecords(version, records);
                        reply.writeNoException();
                        break reply;

                    // A descriptor query arrives without an interface token, so no
                    // enforceInterface is done. The reply holds only the descriptor string, with
                    // no exception marker.
                    case INTERFACE_TRANSACTION:
                        reply.writeString("com.zenralix.security.service.core.sdk.controllers.IAppController");
                        break reply;
                    default:
                        // Codes this switch does not handle go to Binder.onTransact, which answers
                        // the framework's own transactions and returns false for unknown ones.
                        result = super.onTransact(code, data, reply, flags);
                }
                return result;
            }
            return true;
        }

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * packs its arguments, issues one transaction, and unpacks the reply in step with the
         * matching onTransact case.
         */
        private static class Proxy implements IAppController {

            Proxy(IBinder remote) {
                // The binder is stored as given, without checks. asInterface never constructs a
                // Proxy with null.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder, not this object, lets the proxy be passed on or
                // compared by its underlying Binder.
                return mRemote;
            }

            @Override
            public boolean addApp(String pkgName) throws RemoteException {
                // The result stays false only if an exception escapes before the reply is read. In
                // that case the exception propagates and this value is never returned.
                boolean result = false;
                // Parcels come from a shared pool. Both are returned to it in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first, because onTransact reads it with
                    // enforceInterface before any argument.
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(pkgName);
                    // Flags 0 make this a two-way call, so transact blocks until the service has
                    // written the reply. A dead remote process surfaces here as a RemoteException.
                    mRemote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception that the service side wrote in place of
                    // writeNoException. The result int is read only when the call succeeded.
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    // The reply is recycled only after the result has been copied out. Recycling
                    // it earlier would hand the data back to the pool before it was read.
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean addAppFile(String filePath) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(filePath);
                    // Uses code 2; the string sent is a file path, not a package name, and
                    // onTransact passes it to addAppFile unchanged.
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean removeApp(String pkgname) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(pkgname);
                    // Code 3 must match the removeApp case in onTransact. A mismatch would run a
                    // different operation with the same argument layout.
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean purgeApp(String pkgname) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(pkgname);
                    // Code 4, with the same one-string-in, one-int-out layout as codes 1 to 3.
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public List queryAppDatabase(int present, int configured) throws RemoteException {
                List result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    // Written in the order that case 5 reads them: present, then
                    // configured.
                    _data.writeInt(present);
                    _data.writeInt(configured);
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // readArrayList resolves Parcelable elements with the Proxy class's loader.
                    // The list is a new ArrayList built from the reply.
                    result = _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void writeAppConfigured(String pkgname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(pkgname);
                    // No result follows the exception marker, so the reply is only checked for a
                    // remote exception.
                    mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getDefaultPermission(String pkgName) throws RemoteException {
                byte[] result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(pkgName);
                    mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray returns null when the service sent a null array, so callers
                    // must allow a null result.
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public byte[] getPermission(String packageName) throws RemoteException {
                byte[] result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    // Same layout as getDefaultPermission under code 8; the initial null is never
                    // returned on success.
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void setPermission(String packageName, byte[] permissionInfo, boolean trustChanged, int addedPermission, int removedPermission,
                    int changedPermission) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    // Writes must keep this order: bytes, boolean as int, addedPermission,
                    // removedPermission, changedPermission. Case 9 reads them positionally, with no field
                    // names on the wire.
                    _data.writeByteArray(permissionInfo);
                    // The boolean is sent as 1 or 0 because it is written with writeInt. The
                    // service maps any non-zero value back to true.
                    _data.writeInt(trustChanged ? 1 : 0);
                    _data.writeInt(addedPermission);
                    _data.writeInt(removedPermission);
                    _data.writeInt(changedPermission);
                    mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map queryPermissionDatabase(String[] pkgList, int rawTrust, int[] permIdList) throws RemoteException {
                Map<?, ?> result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeStringArray(pkgList);
                    _data.writeInt(rawTrust);
                    // A null permIdList array is sent as length -1 and rebuilt as null by
                    // createIntArray on the service side.
                    _data.writeIntArray(permIdList);
                    mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    // readHashMap always builds a HashMap from the entries sent by writeMap,
                    // whatever Map type the service returned.
                    result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public byte[] getNotification(String packageName) throws RemoteException {
                byte[] result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    mRemote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    // Code 11 follows the same shape as the other byte-array getters: one package
                    // name out, one byte array or null back.
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void setNotification(String packageName, byte[] setting, boolean changedAction, long[] addedCategories, long[] removedCategories,
                    long[] changedCategories) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    _data.writeByteArray(setting);
                    _data.writeInt(changedAction ? 1 : 0);
                    // The three long arrays go out in the order addedCategories, removedCategories,
                    // changedCategories. Passing them in another order would store values under
                    // the wrong parameters on the service side.
                    _data.writeLongArray(addedCategories);
                    _data.writeLongArray(removedCategories);
                    _data.writeLongArray(changedCategories);
                    mRemote.transact(12, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map queryNotificationDatabase(String[] packageNames) throws RemoteException {
                Map<?, ?> result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    // Only the package-name array is sent; a null array arrives as null at
                    // queryNotificationDatabase.
                    _data.writeStringArray(packageNames);
                    mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public byte[] getAdware(String packageName) throws RemoteException {
                byte[] result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    mRemote.transact(14, _data, _reply, 0);
                    _reply.readException();
                    // The byte array from code 14 is returned as sent, including null.
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void setAdware(String packageName, byte[] setting, boolean changedAction, int[] addedIds, int[] removedIds, String[] addedPkgs, String[] removedPkgs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    _data.writeByteArray(setting);
                    _data.writeInt(changedAction ? 1 : 0);
                    // Int arrays are written before the string arrays, matching the reads in case
                    // 15.
                    _data.writeIntArray(addedIds);
                    _data.writeIntArray(removedIds);
                    _data.writeStringArray(addedPkgs);
                    _data.writeStringArray(removedPkgs);
                    mRemote.transact(15, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map queryAdwareDatabase(String[] packageNames) throws RemoteException {
                Map<?, ?> result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeStringArray(packageNames);
                    mRemote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    // Same map decoding as the other queries; this.getClass() here is the Proxy
                    // class.
                    result = _reply.readHashMap(this.getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void setAdwareBatch(AdwareBatchInfo[] adwareInfos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    // writeTypedArray with flags 0 writes each element's fields and a presence
                    // marker. A null array is sent as -1, and case 17 rebuilds it as null.
                    _data.writeTypedArray(adwareInfos, 0);
                    mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getSignatureRecordForApp(String packageName) throws RemoteException {
                byte[] result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    _data.writeString(packageName);
                    // Code 18 sends one package name and returns the byte array or null.
                    mRemote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public byte[] getSignatureDatabase() throws RemoteException {
                byte[] result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    // Only the interface token is sent, because this operation takes no arguments.
                    mRemote.transact(19, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void updateIncrementalSignatureRecords(long version, List signatureRecords) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenralix.security.service.core.sdk.controllers.IAppController");
                    // The version goes before the list, matching case 20, which reads a long and
                    // then an ArrayList.
                    _data.writeLong(version);
                    // writeList encodes each record with writeValue, so records must be types
                    // Parcel can encode, otherwise the call fails before transact.
                    _data.writeList(signatureRecords);
                    mRemote.transact(20, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Set once in the constructor and never reassigned, so every call on this proxy goes
             * to the same remote object.
             */
            private IBinder mRemote;
        }

    }

    /**
     * Reached remotely through code 1. The boolean crosses the process boundary as an int, 1 or 0.
     */
    public abstract boolean addApp(String pkgname) throws RemoteException;

    /**
     * Reached through code 2 with the path string exactly as sent, which may be null.
     */
    public abstract boolean addAppFile(String filePath) throws RemoteException;

    /**
     * Reached through code 3, with the result encoded the same way as addApp.
     */
    public abstract boolean removeApp(String pkgname) throws RemoteException;

    /**
     * Reached through code 4, using the same one-string, one-boolean layout.
     */
    public abstract boolean purgeApp(String pkgname) throws RemoteException;

    /**
     * Reached through code 6. Only success or a remote exception is reported back.
     */
    public abstract void writeAppConfigured(String pkgname) throws RemoteException;

    /**
     * Reached through code 7. A null return arrives at the caller as null.
     */
    public abstract byte[] getDefaultPermission(String pkgName) throws RemoteException;

    /**
     * Reached through code 5. The returned list is copied element by element into the reply with
     * writeList.
     */
    public abstract List queryAppDatabase(int present, int configured) throws RemoteException;

    public abstract byte[] getPermission(String packageName) throws RemoteException;

    /**
     * Reached through code 9. The parameter order here is the order written to and read from the
     * Parcel.
     */
    public abstract void setPermission(String packageName, byte[] permissionInfo, boolean trustChanged, int addedPermission, int removedPermission, int changedPermission) throws RemoteException;

    /**
     * Reached through code 10. The returned map is sent with writeMap and arrives at the caller as
     * a HashMap.
     */
    public abstract Map queryPermissionDatabase(String[] pkgList, int rawTrust, int[] permIdList) throws RemoteException;

    public abstract byte[] getNotification(String packageName) throws RemoteException;

    /**
     * Reached through code 12. The three long arrays keep their positions across the call.
     */
    public abstract void setNotification(String packageName, byte[] setting, boolean changedAction, long[] addedCategories, long[] removedCategories, long[] changedCategories) throws RemoteException;

    /**
     * Reached through code 13 with the package-name array as sent, which may be null.
     */
    public abstract Map queryNotificationDatabase(String[] packageNames) throws RemoteException;

    public abstract byte[] getAdware(String packageName) throws RemoteException;

    /**
     * Reached through code 15. The two int arrays travel before the two string arrays.
     */
    public abstract void setAdware(String packageName, byte[] setting, boolean changedAction, int[] addedIds, int[] removedIds, String[] addedPkgs, String[] removedPkgs) throws RemoteException;

    public abstract Map queryAdwareDatabase(String[] packageNames) throws RemoteException;

    /**
     * Reached through code 17. Elements are rebuilt on the service side with
     * AdwareBatchInfo.CREATOR.
     */
    public abstract void setAdwareBatch(AdwareBatchInfo[] adwareInfos) throws RemoteException;

    public abstract byte[] getSignatureRecordForApp(String packageName) throws RemoteException;

    /**
     * Reached through code 19, which sends no arguments.
     */
    public abstract byte[] getSignatureDatabase() throws RemoteException;

    /**
     * Reached through code 20. The list's elements are resolved with the concrete Stub subclass's
     * class loader.
     */
    public abstract void updateIncrementalSignatureRecords(long version, List signatureRecords) throws RemoteException;

}
