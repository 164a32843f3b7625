/*
 * Server-side Binder skeleton for the SDK helper. onTransact decodes codes 1 through 10, checks
 * the descriptor and calls the matching abstract method, then writes the result after the
 * no-exception marker. Booleans travel as ints, lists use writeList, and listener arguments arrive
 * as strong binders turned into IDefaultActionListener objects. No client proxy is defined
 * alongside it.
 */
package com.zenralix.security.service.sdkhelper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISDKHelperService extends IInterface{
	public abstract class Stub extends Binder implements ISDKHelperService {
		public Stub() {
			attachInterface(this, "com.zenralix.security.service.sdkhelper.ISDKHelperService");
		}

		/**
		 * For a binder from another process, queryLocalInterface gives null, so asInterface
		 * returns null instead of a proxy.
		 */
		public static ISDKHelperService asInterface(IBinder obj) { return obj == null ? null : (ISDKHelperService) obj.queryLocalInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService"); }

		public IBinder asBinder() {
			return this;
		}

		@SuppressWarnings("rawtypes")
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// These codes and the order of reads and writes form the wire contract;
				// renumbering or reordering breaks callers built against it.
				case 1:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					int iSDKVersion = getSDKVersion();
					reply.writeNoException();
					reply.writeInt(iSDKVersion);
					return true;
				case 2:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					List permissionConfig = getPermissionConfig();
					reply.writeNoException();
					reply.writeList(permissionConfig);
					return true;
				case 3:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					List actionConfig = getActionConfig();
					reply.writeNoException();
                    reply.writeList(actionConfig);
					return true;
				case 4:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					boolean hipsEnabled = getHIPSEnabled();
					reply.writeNoException();
					// Booleans go out as 1 or 0; codes 5 and 7 read them back with != 0, so any
					// non-zero int means true.
					reply.writeInt(hipsEnabled ? 1 : 0);
					return true;
				case 5:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					setHIPSEnabled(data.readInt() != 0);
					reply.writeNoException();
					return true;
				case 6:
					data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					boolean rootEnabled = getROOTEnabled();
					reply.writeNoException();
					reply.writeInt(rootEnabled ? 1 : 0);
					return true;
                case 7:
                    data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
                    setROOTEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
                    // A remote listener comes back wrapped in a Proxy whose asBinder is the
                    // received binder, and that binder is what unregister later matches on.
                    IDefaultActionListener listener = IDefaultActionListener.Stub.asInterface(data.readStrongBinder());
                    registerDefaultActionListener(listener);
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
                    IDefaultActionListener removelistener = IDefaultActionListener.Stub.asInterface(data.readStrongBinder());
                    unregisterDefaultActionListener(removelistener);
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.zenralix.security.service.sdkhelper.ISDKHelperService");
                    // permField is read before action, so the sender must write them in that
                    // order.
                    int permField = data.readInt();
                    int action = data.readInt();
                    setDefaultAction(permField, action);
                    reply.writeNoException();
                    return true;
				// Answers the framework's descriptor query with the same string used by
				// attachInterface and enforceInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.zenralix.security.service.sdkhelper.ISDKHelperService");
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}
	}

	int getSDKVersion() throws RemoteException;

	@SuppressWarnings("rawtypes")
    List getPermissionConfig() throws RemoteException;

	@SuppressWarnings("rawtypes")
    List getActionConfig() throws RemoteException;

	boolean getHIPSEnabled() throws RemoteException;

	void setHIPSEnabled(boolean enabled) throws RemoteException;

	boolean getROOTEnabled() throws RemoteException;

    void setROOTEnabled(boolean enabled) throws RemoteException;

    void registerDefaultActionListener(IDefaultActionListener listener) throws RemoteException;
    
    void unregisterDefaultActionListener(IDefaultActionListener listener) throws RemoteException;

    void setDefaultAction(int permField, int action) throws RemoteException;
}
