/*
 * Root-operation service of a started HIPS core, handed out by ISystemServer.getRootOperation.
 */
package com.zenralix.security.service.core.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * No calls are declared, so a proxy of this interface only carries the remote binder as a typed
 * handle.
 */
public interface IRootOperation extends IInterface {

	public abstract static class Stub extends Binder implements IRootOperation {
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.services.IRootOperation";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A local binder is returned as itself and a remote one is wrapped in a Proxy; null gives
		 * null.
		 */
		public static IRootOperation asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRootOperation)
				return (IRootOperation) iin;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only INTERFACE_TRANSACTION is answered here, with the descriptor. Every other code
			// goes to Binder's default handling.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRootOperation {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

		}

	}

}
