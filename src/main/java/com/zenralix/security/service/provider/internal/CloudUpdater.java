/*
 * Finds packages whose cloud permission suggestions are more than three days old, fetches fresh
 * suggestions from a remote service on a background thread and writes them back through the
 * content resolver. A check starts from checkNow, from a delayed MSG_CHECK message, from the
 * ACTION_UPDATE alarm broadcast or, after an offline attempt, from the next connectivity change.
 * Each real attempt also reschedules the alarm. mPendingPkgs is shared between the calling thread
 * and the AsyncTask worker, and it keeps a package from being requested twice while a query for it
 * is still running.
 */
package com.zenralix.security.service.provider.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zenralix.protocol.LBERecommendPkgPerm;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf;
import com.zenralix.security.LBEApplication;
import com.zenralix.security.bean.PermDescription;
import com.zenralix.security.service.provider.PermissionManagerProvider;
import com.zenralix.security.service.provider.Update;
import com.zenralix.security.utility.SystemInfo;
import com.zenralix.security.xspace.UserHandleCompat;
import com.miui.authmanager.wakepath.WakePathManager;
import com.miui.permission.PermissionContract;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Runs as a Handler bound to the Looper of the thread that constructs it, so MSG_CHECK messages
 * run checkNow on that thread.
 */
public class CloudUpdater extends Handler
{
	private static final String ACTION_UPDATE = "com.zenralix.security.miui.ACTION_UPDATE";

	private static final int MSG_CHECK = 1;

	/**
	 * Three days in milliseconds (1000*60*60*24*3 = 259,200,000) is used both as the staleness
	 * cutoff for the query and as the base alarm delay; the int product fits before it is widened
	 * to long.
	 */
	private static final long ACTIVE_TTL = 1000 * 60 * 60 * 24 * 3;
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	private PermissionManagerProvider mProvider;
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private AlarmManager mAlarmManager;
	/**
	 * Set when a check finds no connected network; the connectivity receiver then runs the
	 * deferred update once and clears it.
	 */
	private boolean mNeedCheck;
	/**
	 * Packages with a cloud query in flight; access is guarded by synchronizing on the set itself,
	 * because innerDoUpdate adds to it and the worker thread removes from it.
	 */
	private Set<String> mPendingPkgs = new HashSet<String>();

	/**
	 * Both receivers are registered against the provider's context here, so they start receiving
	 * as soon as the object exists.
	 */
	public CloudUpdater(PermissionManagerProvider provider)
	{
		mProvider = provider;
		mContext = provider.getContext();
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkReceiver, filter);

		IntentFilter updateFilter = new IntentFilter(ACTION_UPDATE);
		mContext.registerReceiver(mUpdateReceiver, updateFilter);
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MSG_CHECK:
			checkNow();
			break;
		}
	}

	public void checkNow()
	{
		// Drops any queued delayed check, so an immediate check is not followed by a redundant
		// one.
		removeMessages(MSG_CHECK);
		if (isConnectedNetwork())
		{
			innerDoUpdate();
		}
		else
		{
			// The check is deferred rather than queued: nothing is retried until a connectivity
			// broadcast reports a connected network.
			mNeedCheck = true;
		}
	}

	public void checkAfter(long timeMillis)
	{
		// Replaces any earlier pending check, so only the latest delay applies; calling
		// checkAfter(5000) twice, one second apart, runs a single check about five seconds after
		// the second call.
		removeMessages(MSG_CHECK);
		sendMessageDelayed(obtainMessage(MSG_CHECK), timeMillis);
	}

	private void innerDoUpdate()
	{
		// Nothing happens in the Xspace user, not even alarm rescheduling; the network-permission
		// check below only skips the query, and the alarm is still set.
		if (!UserHandleCompat.isXspace(mContext)){
		    if(LBEApplication.isAllowConnectNetwork()){
	            // Staleness cutoff: with now = T, a row whose lastUpdated is T minus four days
	            // matches, while a row updated at T minus one day does not.
	            long nextActiveUpdate = System.currentTimeMillis() - ACTIVE_TTL;
	            // Queries the provider object directly rather than through a resolver, and reads
	            // only the package name column.
	            Cursor cursor = mProvider.query(
	                    PermissionContract.Active.URI,
	                    new String[]{"pkgName"},
	                    "lastUpdated <= ?",
	                    new String[]{Long.toString(nextActiveUpdate)},
	                    null);
	            if (cursor != null)
	            {
	                try
	                {
	                    Set<String> pkgs = new HashSet<String>();
	                    // Filters and marks packages under the lock in one pass, so two
	                    // overlapping checks cannot both claim the same package; pkgs holds only
	                    // the newly claimed packages and becomes the task's own set.
	                    synchronized (mPendingPkgs)
	                    {
	                        while (cursor.moveToNext())
	                        {
	                            String pkg = cursor.getString(0);
	                            if (!mPendingPkgs.contains(pkg))
	                            {
	                                mPendingPkgs.add(pkg);
	                                pkgs.add(pkg);
	                            }
	                        }
	                    }
	                    // No task starts when no package is stale or every stale package is
	                    // already in flight.
	                    if (pkgs.size()>0){
	                        requestPermissionData(pkgs);
	                    }
	                }
	                finally
	                {
	                    cursor.close();
	                }
	            }
		    }
			// schedule the next update in three days plus up to eight hours of jitter
			Intent intent = new Intent(ACTION_UPDATE);
			// The fixed request code 10 with FLAG_CANCEL_CURRENT replaces the previously scheduled
			// update, so only one alarm is outstanding.
			PendingIntent operation = PendingIntent.getBroadcast(mContext, 10, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Jitter ranges from 0 to 28,799,999 ms, giving a trigger between 72 and 80 hours from
			// now on the elapsed-realtime clock; ELAPSED_REALTIME alarms do not wake a sleeping
			// device.
			long triggerTime = SystemClock.elapsedRealtime() + ACTIVE_TTL + new Random().nextInt(1000*60*60*8);
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, operation);
		}
	}

	private void requestPermissionData(Set<String> pkgs)
	{
		// Uses the shared thread pool, so this query can run alongside other AsyncTasks instead of
		// waiting in the serial executor.
		new CloudQueryAction(pkgs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts only if an earlier check was deferred for lack of network; other connectivity
			// changes do nothing.
			if (mNeedCheck && isConnectedNetwork())
			{
				innerDoUpdate();
				mNeedCheck = false;
			}
		}
	};

	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The alarm goes through checkNow, so on an offline device the update is deferred to
			// the next connection.
			checkNow();
		}
	};

	private boolean isConnectedNetwork()
	{
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which is treated as
		// disconnected.
		return ni != null && ni.isConnected();
	}

	/**
	 * Owns pkgs, which it empties as responses arrive, and keeps requestedPkgs as an untouched
	 * copy so the in-flight marks can be cleared afterwards.
	 */
	private class CloudQueryAction extends AsyncTask<Void, Void, Void>
	{
		private Set<String> pkgs;
		private Set<String> requestedPkgs;

		public CloudQueryAction(Set<String> pkgs)
		{
			this.pkgs = pkgs;
			this.requestedPkgs = new HashSet<String>(pkgs);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try{
			LBERecommendPkgPermProtoBuf.PkgPermRequest.Builder rb = LBERecommendPkgPermProtoBuf.PkgPermRequest.newBuilder();
			// The random request key is the hex form of a random double's bits; the same key goes
			// into the request body and is passed to getRecommendPerms.
			String requestKey = Long.toHexString(Double.doubleToLongBits(Math.random()));
			rb.setKey(requestKey);
			for (String pkg : pkgs)
			{
				LBERecommendPkgPermProtoBuf.PkgPermRequest.PkgInfo.Builder pb = LBERecommendPkgPermProtoBuf.PkgPermRequest.PkgInfo.newBuilder();
				pb.setPackageName(pkg);
				rb.addInfos(pb);
			}
			if (rb.getInfosList().size() > 0)
			{
				// When SystemInfo.isWapNetwork reports true, a fixed HTTP proxy is set on
				// LBERecommendPkgPerm before the call.
				if (SystemInfo.isWapNetwork(mContext))
				{
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
					LBERecommendPkgPerm.setProxy(proxy);
				}
				byte[] data = LBERecommendPkgPerm.getRecommendPerms(rb.build().toByteArray(), requestKey);
				LBERecommendPkgPermProtoBuf.PkgPermResponse response = LBERecommendPkgPermProtoBuf.PkgPermResponse.parseFrom(data);
				for (LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission pkgPermission : response.getPermissionsList())
				{
					String pkg = pkgPermission.getPackageName();
					// Only requested packages are written, and because each is removed once
					// handled, a package listed twice in the response is stored from its first
					// entry only.
					if (pkgs.contains(pkg))
					{
						pkgs.remove(pkg);
						ContentValues cv = new ContentValues();
						cv.put("pkgname", pkg);
						// Each missing suggestion field is stored as 0, so every written row has
						// all of its columns set.
						if (pkgPermission.hasPermissionsAccept()){
							cv.put("suggestAccept", pkgPermission.getPermissionsAccept());
						}
						else{
							cv.put("suggestAccept", 0);
						}
						if (pkgPermission.hasPermissionsPrompt())
							cv.put("suggestPrompt", pkgPermission.getPermissionsPrompt());
						else
							cv.put("suggestPrompt", 0);
						if (pkgPermission.hasPermissionsReject())
							cv.put("suggestReject", pkgPermission.getPermissionsReject());
						else
							cv.put("suggestReject", 0);
						// Per-permission details are packed into a serialized
						// PermDescription.Storage, with one Item per info carrying an optional
						// desc and percent; with no infos the column is null.
						if (pkgPermission.getInfosCount() != 0){
							PermDescription.Storage.Builder builder = PermDescription.Storage.newBuilder();
							for (int i=0; i<pkgPermission.getInfosCount(); i++){
								LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.PermissionInfo info = pkgPermission.getInfos(i);
								PermDescription.Item.Builder ibuilder = PermDescription.Item.newBuilder();
								ibuilder.setPerm(info.getPermission());
								if (info.hasDesc())
									ibuilder.setDesc(info.getDesc());
								if (info.hasRatio())
									ibuilder.setPercent(info.getRatio());
								builder.addArray(ibuilder.build());
							}
							cv.put("permDesc", builder.build().toByteArray());
						}else{
						    cv.putNull("permDesc");
						}

						if(pkgPermission.hasForcedBits()){
						    cv.put("forcedBits", pkgPermission.getForcedBits());
						}else{
						    cv.put("forcedBits", (long)0);
						}

						if (pkgPermission.hasPermissionsBlocks()){
						    cv.put("suggestBlock",pkgPermission.getPermissionsBlocks());
						}else{
						    cv.put("suggestBlock", (long)0);
						}
						mContext.getContentResolver().insert(Update.Active.CONTENT_URI, cv);
					}
				}
				// packages the server returned nothing for get empty suggestions
				for (String pkg : pkgs)
				{
					// Packages the response omitted get the same values as a response entry with
					// no optional fields set.
					ContentValues cv = new ContentValues();
					cv.put("pkgname", pkg);
					cv.put("suggestAccept", 0);
					cv.put("suggestPrompt", 0);
					cv.put("suggestReject", 0);
					cv.putNull("permDesc");
					cv.put("forcedBits", (long)0);
		            cv.put("suggestBlock", (long)0);
					mContext.getContentResolver().insert(Update.Active.CONTENT_URI, cv);
				}
			}
			}catch(Exception e){
			    // A failure anywhere stops the remaining inserts, so packages after the failing
			    // point get no row this round; they stay stale and are picked up by a later check.
			    e.printStackTrace();
			}
			// Runs after both success and failure, freeing every requested package for later
			// checks; it uses requestedPkgs because pkgs has already been emptied.
			synchronized (mPendingPkgs)
			{
				mPendingPkgs.removeAll(requestedPkgs);
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after each query, failed ones included, and syncs the
            // wake-path whitelist with auto-start apps for this context's user.
            WakePathManager.getInstance(mContext).syncWhiteListWithAutoStartApps(mContext.getUserId());
        }
	}
}
