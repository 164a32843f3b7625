/*
 * One prompt of the engine across Binder: the prompting side reads what is asked and answers with
 * notifyResult, giving the action chosen (3 accept, 1 reject).
 */
package com.zenralix.security.service.core.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionRequest extends IInterface {

	/**
	 * The side that owns a request extends Stub and implements the five methods. onTransact
	 * dispatches each incoming code to one of them after checking the interface token.
	 */
	public abstract static class Stub extends Binder implements IPermissionRequest {
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.sdk.IPermissionRequest";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder from this process is returned as the local object. Any other binder is wrapped
		 * in a Proxy, and null stays null.
		 */
		public static IPermissionRequest asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPermissionRequest)
				return (IPermissionRequest) iin;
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
			// Each getter case writes the no-exception header before its value. Proxy reads them
			// back in that order, readException first and then the value.
			case TRANSACTION_getPackage: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getPackage();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPermission: {
				data.enforceInterface(DESCRIPTOR);
				int _result = getPermission();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getTitle: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getTitle();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getContent: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getContent();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_notifyResult: {
				data.enforceInterface(DESCRIPTOR);
				// The action arrives as a raw int and goes to notifyResult unchecked, so values
				// other than 3 or 1 reach the implementation unchanged.
				int _arg0 = data.readInt();
				notifyResult(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Every method writes the descriptor token so the remote enforceInterface accepts the
		 * call. It then makes a blocking transact and recycles both parcels in finally.
		 */
		private static class Proxy implements IPermissionRequest {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getPackage() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPackage, _data, _reply, 0);
					_reply.readException();
					// A null string written by the remote getPackage comes back here as null. The
					// same holds for getTitle and getContent.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getPermission() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPermission, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getTitle() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getTitle, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getContent() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getContent, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void notifyResult(int action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the action travels with notifyResult; its reply holds nothing but the
					// exception header.
					_data.writeInt(action);
					mRemote.transact(TRANSACTION_notifyResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * The codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. Both
		 * processes must be built with the same numbering, or a call lands on the wrong method.
		 */
		static final int TRANSACTION_getPackage = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getPermission = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getTitle = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getContent = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_notifyResult = IBinder.FIRST_CALL_TRANSACTION + 4;
	}

	public String getPackage() throws RemoteException;

	public int getPermission() throws RemoteException;

	public String getTitle() throws RemoteException;

	public String getContent() throws RemoteException;

	public void notifyResult(int action) throws RemoteException;

}
