/*
 * Binder interface for one callback, OnDefaultActionChanged, which tells a client that a
 * permission field's default action changed. Stub.asInterface returns the object itself when the
 * binder is local and wraps remote binders in Proxy. Proxy marshals the two ints under transaction
 * code 1, and onTransact reads them back in the same order before dispatching to the
 * implementation.
 */
package com.zenralix.security.service.sdkhelper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDefaultActionListener extends IInterface{
	public abstract class Stub extends Binder implements IDefaultActionListener {
		private static class Proxy implements IDefaultActionListener {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				this.mRemote = iBinder;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public void OnDefaultActionChanged(int permField, int action) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// This token must match the descriptor enforced in onTransact, or the receiver
					// rejects the call.
					data.writeInterfaceToken("com.zenralix.security.service.sdkhelper.IDefaultActionListener");
					data.writeInt(permField);
                    data.writeInt(action);
					// Flags 0 make the call synchronous, so readException rethrows any exception
					// the callee wrote back.
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.zenralix.security.service.sdkhelper.IDefaultActionListener");
		}

		public static IDefaultActionListener asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.zenralix.security.service.sdkhelper.IDefaultActionListener");
			// A local object of another interface type is also wrapped in a Proxy rather than
			// cast.
			if (queryLocalInterface == null || !(queryLocalInterface instanceof IDefaultActionListener)) {
				return new Proxy(iBinder);
			}
			return (IDefaultActionListener) queryLocalInterface;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case 1:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.IDefaultActionListener");
					OnDefaultActionChanged(data.readInt(), data.readInt());
					reply.writeNoException();
					return true;
				case INTERFACE_TRANSACTION:
					reply.writeString("com.zenralix.security.service.sdkhelper.IDefaultActionListener");
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}
	}

	void OnDefaultActionChanged(int permField, int action) throws RemoteException;
}
