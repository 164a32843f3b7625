/*
 * Runs a bound service that keeps a name-to-binder registry. onCreate seeds the registry with the
 * "hips" and "SDKHelper" services and then raises the process's importance, and onBind gives
 * clients the registry stub so they can add or look up binders by name. All map access is
 * synchronized on mServices because binder calls arrive on binder pool threads.
 */
package com.zenralix.security.service;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zenralix.security.service.sdkhelper.HIPSServiceEx;
import com.zenralix.security.service.sdkhelper.SDKHelperService;

import java.util.HashMap;

public class SecurityService extends Service
{
	private IBinder mToken;

	/** The program's services by name, which bound screens look up through mRegistry. */
	private final HashMap<String, IBinder> mServices = new HashMap<String, IBinder>();

	private final ISecurityService.Stub mRegistry = new ISecurityService.Stub() {
		@Override
		public void registerService(String name, IBinder service) {
			synchronized (mServices) {
				// Registering a name that is already present replaces its binder.
				mServices.put(name, service);
			}
		}

		@Override
		public IBinder getService(String name) {
			synchronized (mServices) {
				// A name that was never registered yields null.
				return mServices.get(name);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (mServices) {
			mServices.put("hips", new HIPSServiceEx(this));
			mServices.put("SDKHelper", new SDKHelperService(this));
		}
		doSelfProtect();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mRegistry;
	}
	
	// Marks this process as foreground so the system is less likely to kill it.
	private void doSelfProtect() {
		try {
			mToken = new Binder();
			IActivityManager activityManager = ActivityManagerNative.getDefault();
			activityManager.setProcessImportant(mToken, android.os.Process.myPid(), true, "Security");
			Log.d("Security", "setProcessForeground : success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
