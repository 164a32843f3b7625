package com.zenralix.security.service.privacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.security.bean.EventLogEx;
import com.zenralix.security.bean.PackageEx;

import java.util.List;

public interface IHIPSServiceEx extends IInterface {
    public static abstract class Stub extends Binder implements IHIPSServiceEx {
        public Stub() {
            attachInterface(this, "com.zenralix.security.service.privacy.IHIPSServiceEx");
        }

        public static IHIPSServiceEx asInterface(IBinder obj) { return obj == null ? null : (IHIPSServiceEx) obj.queryLocalInterface("com.zenralix.security.service.privacy.IHIPSServiceEx"); }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    EventLogEx eventLogEx;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        eventLogEx = EventLogEx.CREATOR.createFromParcel(data);
                    } else {
                        eventLogEx = null;
                    }
                    addLogEx(eventLogEx);
                    reply.writeNoException();
                    return true;
                case 2:
                    EventFilterEx deleteFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        deleteFilter = EventFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        deleteFilter = null;
                    }
                    deleteLogEx(deleteFilter);
                    reply.writeNoException();
                    return true;
                case 3:
                    EventFilterEx queryFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        queryFilter = EventFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        queryFilter = null;
                    }
                    List<EventLogEx> _result = queryLogEx(queryFilter, data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                case 4:
                    EventFilterEx countFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        countFilter = EventFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        countFilter = null;
                    }
                    int _result2 = getLogCountEx(countFilter);
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case 5:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx _result3 = addInstalledApp(data.readString());
                    reply.writeNoException();
                    if (_result3 != null) {
                        reply.writeInt(1);
                        _result3.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 6:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx _result4 = addAPKFile(data.readString());
                    reply.writeNoException();
                    if (_result4 != null) {
                        reply.writeInt(1);
                        _result4.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 7:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx _result5 = getDefaultPermission(data.readString());
                    reply.writeNoException();
                    if (_result5 != null) {
                        reply.writeInt(1);
                        _result5.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 8:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    addAppPermission(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    removeInstalledApp(data.readString());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    String _arg0 = data.readString();
                    boolean _arg1 = data.readInt() != 0;
                    setAppTrust(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    setAppPermission(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    String[] _result6 = queryAppRecord(data.readInt() != 0, data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(_result6);
                    return true;
                case 13:
                    PackageFilterEx appFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        appFilter = PackageFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        appFilter = null;
                    }
                    List<PackageEx> _result7 = queryApp(appFilter);
                    reply.writeNoException();
                    reply.writeTypedList(_result7);
                    return true;
                case 14:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx _result8 = queryAppByName(data.readString());
                    reply.writeNoException();
                    if (_result8 != null) {
                        reply.writeInt(1);
                        _result8.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 15:
                    PackageFilterEx countAppFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        countAppFilter = PackageFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        countAppFilter = null;
                    }
                    int _result9 = getAppCount(countAppFilter);
                    reply.writeNoException();
                    reply.writeInt(_result9);
                    return true;
                case 16:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    long _result10 = getIncrementalSignatureRecordsVersion();
                    reply.writeNoException();
                    reply.writeLong(_result10);
                    return true;
                case 17:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    List _result11 = getIncrementalSignatureRecords();
                    reply.writeNoException();
                    reply.writeList(_result11);
                    return true;
                case 18:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    updateIncrementalSignatureRecords(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void addAppPermission(String packageName, int permission) throws RemoteException;

    PackageEx addAPKFile(String path) throws RemoteException;

    PackageEx addInstalledApp(String packageName) throws RemoteException;

    void addLogEx(EventLogEx eventLogEx) throws RemoteException;

    void deleteLogEx(EventFilterEx filter) throws RemoteException;

    int getAppCount(PackageFilterEx filter) throws RemoteException;

    PackageEx getDefaultPermission(String packageName) throws RemoteException;

    List getIncrementalSignatureRecords() throws RemoteException;

    long getIncrementalSignatureRecordsVersion() throws RemoteException;

    int getLogCountEx(EventFilterEx filter) throws RemoteException;

    List<PackageEx> queryApp(PackageFilterEx filter) throws RemoteException;

    PackageEx queryAppByName(String packageName) throws RemoteException;

    String[] queryAppRecord(boolean firstFlag, boolean secondFlag, int value) throws RemoteException;

    List<EventLogEx> queryLogEx(EventFilterEx filter, String order, boolean flag) throws RemoteException;

    void removeInstalledApp(String packageName) throws RemoteException;

    void setAppPermission(String packageName, int permission, int value) throws RemoteException;

    void setAppTrust(String packageName, boolean trusted) throws RemoteException;

    void updateIncrementalSignatureRecords(int version, List records) throws RemoteException;
}
