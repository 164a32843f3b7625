/*
 * Defines a Binder interface with one blocking call, OnPackageInstall, that sends a pid, a uid and
 * a package Uri and gets back a boolean. The Proxy writes the two ints, a presence marker and the
 * Uri, then reads an int reply. Stub.onTransact reads the fields in that same order, calls the
 * implementation and returns its answer as 1 or 0.
 */
package com.zenralix.security.service.core.controller;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageManagerCallback extends IInterface {

	public abstract static class Stub extends Binder implements
	        IPackageManagerCallback {
		private static class Proxy implements IPackageManagerCallback {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public boolean OnPackageInstall(int callerPid, int callerUid,
			        Uri packageURI) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean result;
				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.controller.IPackageManagerCallback");
					_data.writeInt(callerPid);
					_data.writeInt(callerUid);
					// Writes 1 and then the Uri, or only 0 for a null Uri; the stub reads this
					// marker to decide whether to call Uri.CREATOR.
					if (packageURI != null) {
						_data.writeInt(1);
						packageURI.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags 0 make the caller wait until the implementation has answered.
					mRemote.transact(TRANSACTION_OnPackageInstall, _data, _reply, 0);
					_reply.readException();
					// Non-zero means true; the stub writes 1 when the implementation returns true
					// and 0 otherwise.
					result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}
		}

		public Stub() {
			attachInterface(this,
					"com.zenralix.security.service.core.controller.IPackageManagerCallback");
		}

		public static IPackageManagerCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj
					.queryLocalInterface("com.zenralix.security.service.core.controller.IPackageManagerCallback");
			if (iin != null && iin instanceof IPackageManagerCallback)
				return ((IPackageManagerCallback) iin);
			else
				return (new Proxy(obj));
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		        throws RemoteException {
			boolean result = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.zenralix.security.service.core.controller.IPackageManagerCallback");
				break;
			case TRANSACTION_OnPackageInstall:
				data.enforceInterface("com.zenralix.security.service.core.controller.IPackageManagerCallback");
				// The pid and uid are the values the proxy wrote into the data, not
				// Binder.getCallingPid or getCallingUid of this transaction.
				int callerPid = data.readInt();
				int callerUid = data.readInt();
				Uri uri;
				if (data.readInt() != 0)
					uri = Uri.CREATOR.createFromParcel(data);
				else
					uri = null;
				boolean allow = OnPackageInstall(callerPid, callerUid, uri);
				reply.writeNoException();
				// Follows writeNoException so the proxy's readException finds the header before it
				// reads this int.
				reply.writeInt(allow ? 1 : 0);
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		static final int TRANSACTION_OnPackageInstall = IBinder.FIRST_CALL_TRANSACTION;
	}

	public abstract boolean OnPackageInstall(int callerPid, int callerUid,
	        Uri packageURI) throws RemoteException;
}
