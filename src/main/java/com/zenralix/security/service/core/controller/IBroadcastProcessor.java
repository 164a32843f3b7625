/*
 * Defines a Binder interface whose one blocking call passes an Intent and two int arrays to a
 * remote processBroadcast and gets a boolean array back. The Proxy marks whether the Intent is
 * present, writes both arrays and reads the returned array. Stub.onTransact rebuilds the Intent
 * and arrays in that same order before calling the implementation.
 */
package com.zenralix.security.service.core.controller;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBroadcastProcessor extends IInterface {

	public abstract static class Stub extends Binder implements
	        IBroadcastProcessor {
		private static class Proxy implements IBroadcastProcessor {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public boolean[] processBroadcast(Intent intent, int[] uid,
			        int[] result) throws RemoteException {
				boolean[] result1;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.zenralix.security.service.core.controller.IBroadcastProcessor");
					// A leading int of 1 or 0 tells the stub whether Intent data follows; without
					// it a null Intent could not be told apart from a present one.
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The arrays are only written, never read back from the reply, so changes the
					// remote side makes to uid or result are not seen by the caller.
					data.writeIntArray(uid);
					data.writeIntArray(result);
					mRemote.transact(TRANSACTION_processBroadcast, data, reply, 0);
					reply.readException();
					// Gives null when the remote side returned a null array, since
					// writeBooleanArray writes a length of -1 for null.
					result1 = reply.createBooleanArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result1;
			}
		}

		public Stub() {
			attachInterface(this,
					"com.zenralix.security.service.core.controller.IBroadcastProcessor");
		}

		public static IBroadcastProcessor asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iin = binder
					.queryLocalInterface("com.zenralix.security.service.core.controller.IBroadcastProcessor");
			if (iin != null && iin instanceof IBroadcastProcessor)
				return ((IBroadcastProcessor) iin);
			else
				return (new Proxy(binder));
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		        throws RemoteException {
			boolean result = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.zenralix.security.service.core.controller.IBroadcastProcessor");
				break;
			case TRANSACTION_processBroadcast:
				data.enforceInterface("com.zenralix.security.service.core.controller.IBroadcastProcessor");
				Intent intent;
				// Reads the presence marker the proxy wrote; 0 leaves intent null and skips
				// Intent.CREATOR.
				if (data.readInt() != 0) {
					intent = Intent.CREATOR.createFromParcel(data);
				} else {
					intent = null;
				}
				int[] uid = data.createIntArray();
				// Fresh arrays are built from the parcel, and a null array sent by the proxy
				// arrives here as null.
				int[] result1 = data.createIntArray();
				boolean[] ret = processBroadcast(intent, uid, result1);
				reply.writeNoException();
				reply.writeBooleanArray(ret);
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		static final int TRANSACTION_processBroadcast = IBinder.FIRST_CALL_TRANSACTION;
	}

	public abstract boolean[] processBroadcast(Intent intent, int[] uid,
	        int[] result) throws RemoteException;
}
