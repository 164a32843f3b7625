/*
 * Defines a Binder interface for a privacy service that records event logs, manages per-package
 * permission and trust entries, queries packages and keeps a versioned list of incremental
 * signature records. The nested Stub takes a transaction code and a Parcel, checks the interface
 * token, reads the arguments in a fixed order, calls the matching abstract method and writes the
 * result to the reply. Nothing in the parcel names the fields. Callers and the Stub must therefore
 * agree on each operation's numeric code and on the order and encoding of every argument.
 */
package com.zenralix.security.service.privacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenralix.security.bean.EventLogEx;
import com.zenralix.security.bean.PackageEx;

import java.util.List;

public interface IHIPSServiceEx extends IInterface {
    /**
     * Abstract server-side base: a subclass implements the interface methods, and the Binder
     * framework delivers incoming calls to onTransact on a binder thread.
     */
    public static abstract class Stub extends Binder implements IHIPSServiceEx {
        public Stub() {
            // Registering this object under the descriptor string lets queryLocalInterface return
            // it for callers in the same process. The same string is the token each transaction
            // checks with enforceInterface.
            attachInterface(this, "com.zenralix.security.service.privacy.IHIPSServiceEx");
        }

        /**
         * A null binder gives null; otherwise the result is the binder's local interface for the
         * descriptor, cast to this type.
         */
        public static IHIPSServiceEx asInterface(IBinder obj) { return obj == null ? null : (IHIPSServiceEx) obj.queryLocalInterface("com.zenralix.security.service.privacy.IHIPSServiceEx"); }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case number selects one operation, and each case's reads must mirror the order in
         * which the caller wrote them. writeNoException is written before any result so the caller
         * can read the exception header first. Codes not listed go to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    EventLogEx eventLogEx;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    // Nullable parcelables come with a leading int marker: 0 means null and
                    // nothing follows. Any other value means the object's fields follow, read by
                    // its CREATOR. Every filter argument below uses this pattern.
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
                    // Java evaluates arguments left to right, so after the filter the parcel
                    // yields the sort string and then the int flag. Reordering these reads would
                    // misparse the call. Any nonzero int counts as true.
                    List<EventLogEx> logs = queryLogEx(queryFilter, data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    // writeTypedList writes the list size and then each element; a null list is
                    // written as size -1.
                    reply.writeTypedList(logs);
                    return true;
                case 4:
                    EventFilterEx countFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        countFilter = EventFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        countFilter = null;
                    }
                    int logCount = getLogCountEx(countFilter);
                    reply.writeNoException();
                    reply.writeInt(logCount);
                    return true;
                case 5:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx addedApp = addInstalledApp(data.readString());
                    reply.writeNoException();
                    // Results use the same marker as arguments: 1 followed by the object's fields,
                    // or a lone 0 for null. PARCELABLE_WRITE_RETURN_VALUE tells the object it is
                    // being written as a return value.
                    if (addedApp != null) {
                        reply.writeInt(1);
                        addedApp.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 6:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx addedFile = addAPKFile(data.readString());
                    reply.writeNoException();
                    if (addedFile != null) {
                        reply.writeInt(1);
                        addedFile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 7:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx defaultPermission = getDefaultPermission(data.readString());
                    reply.writeNoException();
                    if (defaultPermission != null) {
                        reply.writeInt(1);
                        defaultPermission.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
                    String packageName = data.readString();
                    // An int of 0 becomes false and any other value becomes true, read after the
                    // package name.
                    boolean trusted = data.readInt() != 0;
                    setAppTrust(packageName, trusted);
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    // Two plain ints follow the string with no marker. For example, a caller
                    // writing 3 then 1 reaches setAppPermission with permission 3 and value 1.
                    setAppPermission(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    // Three ints are read in order and map to present, configured and
                    // availability. The first two become booleans by the nonzero test; the third
                    // passes through unchanged.
                    String[] appRecords = queryAppRecord(data.readInt() != 0, data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(appRecords);
                    return true;
                case 13:
                    PackageFilterEx appFilter;
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    if (data.readInt() != 0) {
                        appFilter = PackageFilterEx.CREATOR.createFromParcel(data);
                    } else {
                        appFilter = null;
                    }
                    List<PackageEx> apps = queryApp(appFilter);
                    reply.writeNoException();
                    reply.writeTypedList(apps);
                    return true;
                case 14:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    PackageEx app = queryAppByName(data.readString());
                    reply.writeNoException();
                    if (app != null) {
                        reply.writeInt(1);
                        app.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
                    int appCount = getAppCount(countAppFilter);
                    reply.writeNoException();
                    reply.writeInt(appCount);
                    return true;
                case 16:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    long version = getIncrementalSignatureRecordsVersion();
                    reply.writeNoException();
                    reply.writeLong(version);
                    return true;
                case 17:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    // The list is untyped, so writeList tags each element with its own type. The
                    // reader then needs a class loader that can resolve any parcelable element
                    // classes.
                    List records = getIncrementalSignatureRecords();
                    reply.writeNoException();
                    reply.writeList(records);
                    return true;
                case 18:
                    data.enforceInterface("com.zenralix.security.service.privacy.IHIPSServiceEx");
                    // The version int is read before the list, matching the parameter order. The
                    // list is rebuilt with the Stub's class loader, so any custom element classes
                    // must be loadable from it.
                    updateIncrementalSignatureRecords(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with the same token enforceInterface
                // checks, without reading the data parcel.
                case IBinder.INTERFACE_TRANSACTION:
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

    /**
     * Returns a raw List that transaction 17 sends with writeList, so each element must be a type
     * Parcel can write.
     */
    List getIncrementalSignatureRecords() throws RemoteException;

    /**
     * Transaction 16 sends this as a single long, so the version can be fetched without
     * transferring the records themselves.
     */
    long getIncrementalSignatureRecordsVersion() throws RemoteException;

    int getLogCountEx(EventFilterEx filter) throws RemoteException;

    List<PackageEx> queryApp(PackageFilterEx filter) throws RemoteException;

    PackageEx queryAppByName(String packageName) throws RemoteException;

    String[] queryAppRecord(boolean present, boolean configured, int availability) throws RemoteException;

    /**
     * orderBy is the raw string taken from the parcel, and ascending comes from a nonzero int
     * test. The result goes back through writeTypedList.
     */
    List<EventLogEx> queryLogEx(EventFilterEx filter, String orderBy, boolean ascending) throws RemoteException;

    void removeInstalledApp(String packageName) throws RemoteException;

    void setAppPermission(String packageName, int permission, int value) throws RemoteException;

    void setAppTrust(String packageName, boolean trusted) throws RemoteException;

    /**
     * Receives a list rebuilt with readArrayList, so its elements are whatever types the caller
     * wrote.
     */
    void updateIncrementalSignatureRecords(int version, List records) throws RemoteException;
}
