/*
 * The OS service "secrootfree", which starts the HIPS core without su: it tells whether the loader
 * runs, registers a controller by its key (-1 and -2 are refusals) and starts the loader of a
 * package from a source directory.
 */
package com.zenralix.security.service.core.loader2.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRootFreeService extends IInterface {

	public abstract static class Stub extends Binder implements IRootFreeService {
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.loader2.internal.IRootFreeService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The descriptor check picks the local Stub when caller and service share a process and a
		 * Proxy otherwise. Null in gives null out.
		 */
		public static IRootFreeService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRootFreeService)
				return (IRootFreeService) iin;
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
			// The boolean status is encoded as 1 or 0 after writeNoException. The Proxy reads it
			// back with readInt() != 0.
			case TRANSACTION_getLoaderStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = getLoaderStatus();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_registerController: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				// The int result goes back unchanged. The Proxy returns it as is, so refusal
				// values reach the caller as plain numbers, not exceptions.
				int _result = registerController(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_startLoader: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				// Both arguments are strings, so only their order separates them: the package name
				// is read first and the source directory second. Swapping the writes in the Proxy
				// would swap them with no error.
				boolean _result = startLoader(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRootFreeService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public boolean getLoaderStatus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getLoaderStatus, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int counts as true, which matches the 1 or 0 the Stub writes.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int registerController(String key, int type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeInt(type);
					mRemote.transact(TRANSACTION_registerController, _data, _reply, 0);
					_reply.readException();
					// The reply is read only after readException, so an exception thrown by the
					// service surfaces here before any number is returned.
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean startLoader(String packageName, String sourceDir) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(sourceDir);
					mRemote.transact(TRANSACTION_startLoader, _data, _reply, 0);
					_reply.readException();
					// A false result is an ordinary reply value. Failures on the service side come
					// through readException as exceptions instead.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position (0 to 2). Adding a method
		 * at the end keeps the existing codes stable, but inserting one earlier does not.
		 */
		static final int TRANSACTION_getLoaderStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_registerController = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_startLoader = IBinder.FIRST_CALL_TRANSACTION + 2;
	}

	public boolean getLoaderStatus() throws RemoteException;

	public int registerController(String key, int type) throws RemoteException;

	public boolean startLoader(String packageName, String sourceDir) throws RemoteException;

}
