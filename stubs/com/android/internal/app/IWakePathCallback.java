/*
 * Stand-in for the phone maker's com.android.internal.app.IWakePathCallback (host framework binder
 * interface, not on these machines): the OS tells the program of each wake-path call it allowed or rejected.
 */
package com.android.internal.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWakePathCallback extends IInterface {
    void onRejectCall(String caller, String callee, int wakePathType, int userId) throws RemoteException;

    void onAllowCall(String caller, String callee, int wakePathType, int userId) throws RemoteException;

    abstract class Stub extends Binder implements IWakePathCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
