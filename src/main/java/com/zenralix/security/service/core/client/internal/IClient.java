/*
 * Defines a Binder interface with five calls: one that asks the remote side for a binder chosen by
 * an int controller type, and four notifications that carry a controller binder, two change
 * signals and an on/off state. Stub.asInterface gives callers either the local implementation or a
 * Proxy that writes the interface token and arguments into a Parcel and transacts. Stub.onTransact
 * on the receiving side reads the same fields in the same order and calls the abstract methods.
 * getServiceClient blocks for a reply, while the four notify calls are sent one-way and return
 * without waiting.
 */
package com.zenralix.security.service.core.client.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.security.service.core.controller.IHIPSController;

public interface IClient extends IInterface {

	public abstract static class Stub extends Binder implements IClient {
		private static class Proxy implements IClient {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public IBinder getServiceClient(int controllerType)
					throws RemoteException {
				IBinder result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.client.internal.IClient");
					_data.writeInt(controllerType);
					// Flags 0 make the call wait until the remote side has written its reply.
					mRemote.transact(TRANSACTION_getServiceClient, _data, _reply, 0);
					// Rethrows any exception the remote side wrote into the reply; it must come
					// before readStrongBinder because the stub writes the exception header first.
					_reply.readException();
					result = _reply.readStrongBinder();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			public void notifyHIPSController(IHIPSController controller)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.client.internal.IClient");
					// A null controller is sent as a null binder, which the stub turns back into
					// null through asInterface.
					_data.writeStrongBinder(controller != null ? controller
							.asBinder() : null);
					// FLAG_ONEWAY: no reply parcel is passed, the call returns at once,
					// and exceptions thrown by the receiver are not delivered back here.
					mRemote.transact(TRANSACTION_notifyHIPSController, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void notifyGlobalConfigChanged() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.client.internal.IClient");
					mRemote.transact(TRANSACTION_notifyGlobalConfigChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void notifyPackageConfigChanged() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.client.internal.IClient");
					mRemote.transact(TRANSACTION_notifyPackageConfigChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void notifyGlobalStateChanged(boolean on)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zenralix.security.service.core.client.internal.IClient");
					// The boolean travels as an int, 1 for true and 0 for false; the stub treats
					// any non-zero value as true.
					_data.writeInt(on ? 1 : 0);
					mRemote.transact(TRANSACTION_notifyGlobalStateChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this,
					"com.zenralix.security.service.core.client.internal.IClient");
		}

		/**
		 * Returns null for a null binder, the object itself when the binder lives in this process
		 * so calls skip parceling, and otherwise a new Proxy around it.
		 */
		public static IClient asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj
					.queryLocalInterface("com.zenralix.security.service.core.client.internal.IClient");
			if (iin != null && iin instanceof IClient)
				return ((IClient) iin);
			else
				return (new Proxy(obj));
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		        throws RemoteException {
			boolean result = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.zenralix.security.service.core.client.internal.IClient");
				break;
			case TRANSACTION_getServiceClient:
				// Throws SecurityException if the token in the data does not match this interface
				// name, before any argument is read.
				data.enforceInterface("com.zenralix.security.service.core.client.internal.IClient");
				int controllerType = data.readInt();
				IBinder client = getServiceClient(controllerType);
				reply.writeNoException();
				reply.writeStrongBinder(client);
				break;
			case TRANSACTION_notifyHIPSController:
				data.enforceInterface("com.zenralix.security.service.core.client.internal.IClient");
				IHIPSController hipsController;
				hipsController = IHIPSController.Stub.asInterface(data.readStrongBinder());
				// No reply is written for the notify codes, since the proxy sends them one-way
				// with no reply parcel.
				notifyHIPSController(hipsController);
				break;
			case TRANSACTION_notifyGlobalConfigChanged:
				data.enforceInterface("com.zenralix.security.service.core.client.internal.IClient");
				notifyGlobalConfigChanged();
				break;
			case TRANSACTION_notifyPackageConfigChanged:
				data.enforceInterface("com.zenralix.security.service.core.client.internal.IClient");
				notifyPackageConfigChanged();
				break;
			case TRANSACTION_notifyGlobalStateChanged:
				data.enforceInterface("com.zenralix.security.service.core.client.internal.IClient");
				boolean on;
				on = data.readInt() != 0;
				notifyGlobalStateChanged(on);
				break;
			default:
				// Codes not handled here go to Binder.onTransact, which answers the system codes
				// and returns false for unknown ones.
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		/**
		 * The codes the proxy sends and onTransact dispatches on; changing one sends calls to the
		 * wrong method.
		 */
		static final int TRANSACTION_getServiceClient = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_notifyHIPSController = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_notifyGlobalConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_notifyPackageConfigChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_notifyGlobalStateChanged = IBinder.FIRST_CALL_TRANSACTION + 4;
	}

	public abstract IBinder getServiceClient(int controllerType)
			throws RemoteException;

	public abstract void notifyHIPSController(IHIPSController controller)
			throws RemoteException;

	public abstract void notifyGlobalConfigChanged() throws RemoteException;

	public abstract void notifyPackageConfigChanged() throws RemoteException;

	public abstract void notifyGlobalStateChanged(boolean on)
			throws RemoteException;

}
