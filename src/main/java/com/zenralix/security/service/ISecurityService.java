/*
 * Declares a Binder interface for a registry that maps names to binders, plus its Stub, which
 * turns incoming transactions into calls on the two abstract methods. Transaction 1 registers a
 * binder under a name and transaction 2 fetches it back; Stub subclasses supply the storage. The
 * descriptor string appears in the constructor, in asInterface and in onTransact, so all of them
 * must stay identical.
 */
package com.zenralix.security.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISecurityService extends IInterface {

	public void registerService(String name, IBinder service) throws RemoteException;
	public IBinder getService(String name) throws RemoteException;
	
	public abstract static class Stub extends Binder implements ISecurityService {
		public Stub() {
			attachInterface(this, "com.zenralix.security.service.ISecurityService");
		}

		public static ISecurityService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// the registry lives in the program's own process: the local object is the interface
			return (ISecurityService) obj.queryLocalInterface("com.zenralix.security.service.ISecurityService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.zenralix.security.service.ISecurityService");
				return true;
			case 1:
			{
				// enforceInterface rejects a parcel whose caller did not write this descriptor
				// first; after it, the name and then the binder are read in the order the caller
				// wrote them.
				data.enforceInterface("com.zenralix.security.service.ISecurityService");
				String name = data.readString();
				IBinder service = data.readStrongBinder();
				this.registerService(name, service);
				reply.writeNoException();
				return true;
			}
			case 2:
			{
				data.enforceInterface("com.zenralix.security.service.ISecurityService");
				String name = data.readString();
				IBinder result = this.getService(name);
				reply.writeNoException();
				// The no-exception header goes before the result because a client proxy reads the
				// reply in that order.
				reply.writeStrongBinder(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
