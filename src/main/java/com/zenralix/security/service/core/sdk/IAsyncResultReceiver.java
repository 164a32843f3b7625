/*
 * Callback of an asynchronous start or stop of the HIPS core: it receives the engine state after
 * the request and whether the request was cancelled.
 */
package com.zenralix.security.service.core.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both sides of the call must use the same descriptor and transaction code. onResult carries an
 * optional SDKMessage plus a cancel flag.
 */
public interface IAsyncResultReceiver extends IInterface {

	public abstract static class Stub extends Binder implements IAsyncResultReceiver {
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.sdk.IAsyncResultReceiver";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * When the binder lives in this process, queryLocalInterface finds the Stub attached by
		 * the constructor and returns it directly. Otherwise the binder is wrapped in a Proxy that
		 * marshals each call. A null binder yields null.
		 */
		public static IAsyncResultReceiver asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IAsyncResultReceiver)
				return (IAsyncResultReceiver) iin;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult: {
				data.enforceInterface(DESCRIPTOR);
				// The leading int says whether an SDKMessage follows: 0 gives null. The read order
				// (flag, message, cancel flag) must mirror Proxy.onResult, or every later field
				// shifts.
				SDKMessage _arg0 = data.readInt() != 0 ? SDKMessage.CREATOR.createFromParcel(data) : null;
				boolean _arg1 = data.readInt() != 0;
				onResult(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAsyncResultReceiver {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void onResult(SDKMessage message, boolean canceled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (message != null) {
						_data.writeInt(1);
						message.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(canceled ? 1 : 0);
					// Flags 0 makes this a blocking call that waits for the remote onResult to
					// return. readException rethrows any exception the remote side wrote into the
					// reply.
					mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;
	}

	public void onResult(SDKMessage message, boolean canceled) throws RemoteException;

}
