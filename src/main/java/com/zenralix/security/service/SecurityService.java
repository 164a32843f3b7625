package com.zenralix.security.service;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class SecurityService extends Service
{
	private IBinder mToken;

	@Override
	public void onCreate()
	{
		super.onCreate();
		doSelfProtect();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Marks this process as foreground so the system is less likely to kill it.
	private void doSelfProtect() {
		try {
			mToken = new Binder();
			IActivityManager activityManager = ActivityManagerNative.getDefault();
			activityManager.setProcessForeground(mToken, android.os.Process.myPid(), true);
			Log.d("Security", "setProcessForeground : success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
