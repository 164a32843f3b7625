/*
 * Implements the SDK helper service: it reports a version, the permission and action catalogs
 * converted to SDK beans, two configuration switches, and changes to default actions.
 * setDefaultAction stores the new native default through Permission and broadcasts it locally
 * along with the caller's pid. The receiver registered in the constructor maps that action back to
 * SDK form and calls each registered listener whose recorded pid differs. Listeners live in a map
 * keyed by binder and guarded by synchronizing on that map, and each holder is linked to its
 * binder's death so that a dead client drops out.
 */
package com.zenralix.security.service.sdkhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenralix.security.Configuration;
import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.manager.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SDKHelperService extends ISDKHelperService.Stub {
    /**
     * Keeps the pid of the registering process, taken from Binder.getCallingPid while register
     * runs, so notifications can skip the process that made a change.
     */
    private class DefaultActionListenerHolder implements DeathRecipient{
        private IDefaultActionListener listener;
        private int pid;
        public DefaultActionListenerHolder(IDefaultActionListener listener) {
            this.listener = listener;
            this.pid = Binder.getCallingPid();
            try {
                this.listener.asBinder().linkToDeath(this, 0);
            } catch (Exception e) {
            }
        }

        public void OnDefaultActionChanged(int permField, int action){
            try {
                // Delivery errors, such as a client dying between the copy and this call, are
                // dropped so one client cannot stop delivery to the rest.
                listener.OnDefaultActionChanged(permField, action);
            } catch (Exception e) {
            }
        }

        @Override
        public void binderDied() {
            // Locks the same map as register and unregister, because death notices arrive on a
            // Binder thread.
            synchronized (listeners) {
                listeners.remove(listener.asBinder());
            }
            try {
                listener.asBinder().unlinkToDeath(this, 0);
            } catch (Exception e) {
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenralix.security.intent.default_action".equals(intent.getAction())) {
                // A default of -1 marks a missing extra, and nativeToSDKAction also returns -1 for
                // unknown codes, so the check below catches both; native 2 becomes SDK 1 and
                // passes.
                int pid = intent.getIntExtra("pid", -1);
                int permField = intent.getIntExtra("permId", -1);
                int action = HIPSServiceEx.nativeToSDKAction(intent.getIntExtra("action", -1));
                if(pid < 0 || permField < 0 || action < 0){
                    return;
                }
                Collection<DefaultActionListenerHolder> clients;
                synchronized (listeners) {
                    clients = new ArrayList<DefaultActionListenerHolder>(listeners.values());
                }
                // notify every listener except the process that made the change, outside the lock
                for(DefaultActionListenerHolder listener : clients){
                    if(pid != listener.pid){
                        listener.OnDefaultActionChanged(permField, action);
                    }
                }
            }
        }
        
    };
    /**
     * Keyed by IBinder rather than by listener object, so a new Proxy for the same remote binder
     * finds the same entry.
     */
    private HashMap<IBinder, DefaultActionListenerHolder> listeners = new HashMap<IBinder, DefaultActionListenerHolder>();
    
	public SDKHelperService(Context ctx) {
	    LocalBroadcastManager.getInstance().registerReceiver(receiver, "com.zenralix.security.intent.default_action");
	}

    public int getSDKVersion() throws RemoteException {
        // Fixed SDK protocol version reported to clients.
        return 3;
    }

    public List<SDKPermission> getPermissionConfig() throws RemoteException {
        List<SDKPermission> result = new ArrayList<SDKPermission>();
        for(Permission p : Permission.getAllPermissions().getPermissions()){
            result.add(convertSDKPerm(p));
        }
        return result;
    }

    public List<SDKAction> getActionConfig() throws RemoteException {
        List<SDKAction> result = new ArrayList<SDKAction>();
        for(Action a : Action.actionAPR.getActions()){
            result.add(convertSDKAction(a));
        }
        return result;
    }

    private SDKPermission convertSDKPerm(Permission p){
        SDKPermission result = new SDKPermission();
        result.permId = p.getId();
        // Reported as an SDK code, so a native default of 3 appears as 2.
        result.defaultAction = HIPSServiceEx.nativeToSDKAction(p.getDefaultAction());
        result.name = p.getName();
        result.description = p.getDescription();
        result.hint = p.getHeader();
        // 0: accept/prompt/reject actions, 1: the other action set
        if(p.getActionList() == Action.actionAPR){
            result.actions = 0;
        }else{
            result.actions = 1;
        }
        // default accept means low risk
        if(p.getDefaultAction() == 3){
            result.risk = 0;
        }else{
            result.risk = 1;
        }
        // group 0 and 1 come from the two built-in permission groups, 2 is everything else
        if(Permission.getPermissionGroup(7867395).getPermissionByType(p.getId()) != null){
            result.group = 0;
        }else if(Permission.getPermissionGroup(17191036).getPermissionByType(p.getId()) != null){
            result.group = 1;
        }else{
            result.group = 2;
        }
        return result;
    }

    private SDKAction convertSDKAction(Action a){
        SDKAction result = new SDKAction();
        // Action ids are native codes; ids outside 1..3 are reported as -1.
        result.action = HIPSServiceEx.nativeToSDKAction(a.getId());
        result.name = a.getName();
        result.coloredName = a.getColoredName();
        return result;
    }

    public boolean getHIPSEnabled() throws RemoteException {
        // Both switches go through the shared Configuration store by key, so every other reader of
        // these keys sees the change.
        return Configuration.getBoolean("enable_hips_service");
    }

    public void setHIPSEnabled(boolean enabled) throws RemoteException {
        Configuration.setBoolean("enable_hips_service", enabled);
    }

    public boolean getROOTEnabled() throws RemoteException {
        return Configuration.getBoolean("enable_su_service");
    }

    public void setROOTEnabled(boolean enabled) throws RemoteException {
        Configuration.setBoolean("enable_su_service", enabled);
    }

    @Override
    public void registerDefaultActionListener(IDefaultActionListener listener) throws RemoteException {
        synchronized (listeners) {
            // Registering the same binder twice keeps the first holder and its pid.
            IBinder binder = listener.asBinder();
            if(!listeners.containsKey(binder)){
                listeners.put(binder, new DefaultActionListenerHolder(listener));
            }
        }
    }

    @Override
    public void unregisterDefaultActionListener(IDefaultActionListener listener) throws RemoteException {
        synchronized (listeners) {
            DefaultActionListenerHolder holder = listeners.remove(listener.asBinder());
            if(holder != null){
                try {
                    // Unlinking stops binderDied from running later for a client that has already
                    // left.
                    listener.asBinder().unlinkToDeath(holder, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void setDefaultAction(int permField, int action) throws RemoteException {
        // Both the store and the broadcast use the native code, e.g. SDK 0 becomes native 1, and
        // the receiver converts it back before notifying.
        Permission.setDefaultAction(permField, HIPSServiceEx.sdkActionToNative(action));
        LocalBroadcastManager.getInstance().sendBroadcast(new Intent("com.zenralix.security.intent.default_action")
                .putExtra("pid", Binder.getCallingPid()).putExtra("permId", permField)
                .putExtra("action", HIPSServiceEx.sdkActionToNative(action)));
    }

}
