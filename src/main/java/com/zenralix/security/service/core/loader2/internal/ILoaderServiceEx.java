/*
 * The loader of a started HIPS core ("secloader2"), which the engine holds in its SDKMessage: it
 * passes configuration changes on to the hooked apps, gives the core's system server and takes the
 * controller that decides the guarded calls (null while the engine is stopped).
 */
package com.zenralix.security.service.core.loader2.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.security.service.core.controller.IHIPSController;

public interface ILoaderServiceEx extends IInterface {

	public abstract static class Stub extends Binder implements ILoaderServiceEx {
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.loader2.internal.ILoaderServiceEx";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * As in the other stubs, a local Stub is returned directly and a remote binder gets a
		 * Proxy. A null binder yields null.
		 */
		public static ILoaderServiceEx asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILoaderServiceEx)
				return (ILoaderServiceEx) iin;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The argument order in each case mirrors the writes in the Proxy method of the same
			// name. The reply carries writeNoException before any result.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_broadcastGlobalConfigChanged: {
				data.enforceInterface(DESCRIPTOR);
				broadcastGlobalConfigChanged();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_broadcastConfigChanged: {
				data.enforceInterface(DESCRIPTOR);
				// createStringArray reads a length and then that many strings, which matches
				// writeStringArray in the Proxy. A null array sent by the caller arrives as null,
				// so the implementation must accept null.
				String[] _arg0 = data.createStringArray();
				broadcastConfigChanged(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getSystemServer: {
				data.enforceInterface(DESCRIPTOR);
				ISystemServer _result = getSystemServer();
				reply.writeNoException();
				// A null system server is sent as a null binder rather than calling asBinder on
				// null.
				reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
				return true;
			}
			case TRANSACTION_setHIPSController: {
				data.enforceInterface(DESCRIPTOR);
				// The controller crosses as a binder object, not as copied data. The service
				// therefore gets a handle whose calls go back to the object in the caller's
				// process.
				setHIPSController(IHIPSController.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ILoaderServiceEx {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void broadcastGlobalConfigChanged() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes the call synchronous: transact blocks until the service's
					// onTransact has returned and filled the reply.
					mRemote.transact(TRANSACTION_broadcastGlobalConfigChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void broadcastConfigChanged(String[] packages) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeStringArray writes the length first, and for a null array it writes a
					// marker that createStringArray turns back into null.
					_data.writeStringArray(packages);
					mRemote.transact(TRANSACTION_broadcastConfigChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public ISystemServer getSystemServer() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getSystemServer, _data, _reply, 0);
					_reply.readException();
					// The reply holds a binder rather than a value. It is converted through
					// ISystemServer.Stub.asInterface before being returned, and the parcels are
					// recycled only after this read.
					return ISystemServer.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setHIPSController(IHIPSController controller) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Passing null is accepted: the Proxy writes a null binder instead of
					// dereferencing the controller.
					_data.writeStrongBinder(controller != null ? controller.asBinder() : null);
					mRemote.transact(TRANSACTION_setHIPSController, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * These codes run from FIRST_CALL_TRANSACTION + 0 to + 3 in declaration order. Both sides
		 * must agree on them, so reordering the methods breaks calls between processes that
		 * disagree.
		 */
		static final int TRANSACTION_broadcastGlobalConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_broadcastConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getSystemServer = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setHIPSController = IBinder.FIRST_CALL_TRANSACTION + 3;
	}

	public void broadcastGlobalConfigChanged() throws RemoteException;

	public void broadcastConfigChanged(String[] packages) throws RemoteException;

	public ISystemServer getSystemServer() throws RemoteException;

	public void setHIPSController(IHIPSController controller) throws RemoteException;

}
