/*
 * Decides whether a caller may get root access and answers through file descriptors rather than
 * rows. openFile reads the URI path: "validate" returns a freshly written validate file, and a
 * path starting with a numeric pid and uid goes to getResult. getResult returns a read-only
 * descriptor to the "accept" or "reject" file, so the caller learns the verdict by reading the
 * file's content. The verdict comes from a SpecialUID record, the package's row in the permission
 * Active table, or the uid range. When a package's row lacks the root bit, the bit is added and
 * written back, and a floating notification is shown that a main-looper handler cancels five
 * seconds later.
 */
package com.zenralix.security.service.su;

import android.app.MiuiNotification;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.bean.AppPermissionConfigHelper;
import com.zenralix.security.sdk.SpecialUID;
import com.zenralix.security.service.R;
import com.zenralix.security.service.provider.Permissions;
import com.miui.permission.PermissionContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SuContentProvider extends ContentProvider {
	
	private final static String TAG = "SuContentProvider";
	
	/**
	 * openFile returns null for any URI whose authority differs from this one.
	 */
	private static final String AUTHORITY = "com.zenralix.security.miui.su";
	private static final String VALIDATEFILE = "validate";
	/**
	 * For the accept, reject and prompt files, the file content is the same word as the file name.
	 */
	private static final String ACCEPTFILE = "accept";
	private static final String REJECTFILE = "reject";
	private static final String PROMPTFILE = "prompt";
	private static final int CLEAR_NOTIFICATION = 2;
	/**
	 * Milliseconds, used both as the notification's float time and as the delay before it is
	 * cancelled.
	 */
	private static final int NOTIFICATION_TIME = 5000;
	/**
	 * notify and cancel share this ID, so each new notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 0x01f4;
	
    /**
     * Bound to the main looper, so the delayed cancel runs there whichever binder thread posted
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLEAR_NOTIFICATION:
            {
                NotificationManager manager = (NotificationManager) getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
                manager.cancel(NOTIFICATION_ID);
                break;
            }
            }
        }
    };
	
	/**
	 * Table access is a no-op; callers get results only through openFile and call.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Example: ".../validate" has one segment and goes to getSignature, while ".../1234/10057/x"
	 * parses pid 1234 and uid 10057 and goes to getResult. A path with zero segments returns null,
	 * and the mode argument is not consulted.
	 */
	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode)throws FileNotFoundException, SecurityException
	{
		ParcelFileDescriptor pfd = null;
		String authority = uri.getAuthority();
		if(!AUTHORITY.equals(authority))
		{
			pfd = null;
		}
		else
		{
			List<String> segs = uri.getPathSegments();
			if(null == segs)
			{
				pfd = null;
			}
			else if(1 == segs.size())
			{
				try
				{
					// Any single segment other than "validate" falls through to the null return
					// below.
					if(VALIDATEFILE.equals(segs.get(0)))
					{
						return getSignature();
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "validate error ", e);
				}
				{
					return null;
				}
			}
			else if(2 <= segs.size())
			{
				int pid, uid;
				String commands = null;
				
				// Both segments must parse as non-negative ints; a segment such as "abc" throws
				// NumberFormatException and yields null.
				try
				{
					pid = Integer.parseInt(segs.get(0));
					
					uid = Integer.parseInt(segs.get(1));
					
					if(pid < 0 || uid < 0)//invalid pid or uid
						return null;
				}
				catch(Exception e)
				{
					return null;
				}
				
				try
				{
					commands = uri.getPath();
				
					pfd = getResult(pid, uid, commands);
				}
				catch (IOException e) 
				{
					// On an I/O failure pfd stays null, which is what the caller receives.
					Log.e(TAG, "result error ", e);
				}
			}
		}
		return pfd;
	}
	
	/**
	 * Synchronized so concurrent validate requests can't delete the file while another is
	 * rewriting or opening it.
	 */
	private synchronized ParcelFileDescriptor getSignature() throws IOException
	{
		File signature = getContext().getFileStreamPath(VALIDATEFILE);

		if(signature.exists())
			signature.delete();
		// The fixed string below becomes the file's whole content.
		createFile(signature, "45AEC70597C703F37EDB9871C2C91036D8CA74DB1FFD94C10BF0AFCDD483FD28EC7A23B3BF3A5C23DC6081CDDF93C2A38A4B52FC7603D0E20AB2008D9F48EC07122D131E21E10A34FA7AE7D211704602146C785B30703ED7A76019F8387DB9747369272BE46C120ACAF421410277B9EF83E3FF81BAADBB251F964F163C0617C7");
		
		return ParcelFileDescriptor.open(signature, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	/**
	 * Order of checks: a SpecialUID record accepts; with no Active row, uids below
	 * FIRST_APPLICATION_UID accept and the rest reject; otherwise the effective root config
	 * decides. Example: uid 1000 with no row gets accept, uid 10057 with no row gets reject.
	 */
	private ParcelFileDescriptor getResult(int pid, int uid, String commands) throws IOException
	{
		File acceptFile = getContext().getFileStreamPath(ACCEPTFILE);
		File rejectFile = getContext().getFileStreamPath(REJECTFILE);
		File promptFile = getContext().getFileStreamPath(PROMPTFILE);
		
		// The three files are written once and reused; only a missing file is recreated.
		if(!acceptFile.exists())
			createFile(acceptFile, ACCEPTFILE);
		if(!rejectFile.exists())
			createFile(rejectFile, REJECTFILE);
		if(!promptFile.exists())
			createFile(promptFile, PROMPTFILE);
		
		// Any record for the uid accepts without any package lookup.
		SpecialUID uidRecord = SpecialUID.getUidRecord(uid);
		if(null != uidRecord)
		{
			return ParcelFileDescriptor.open(acceptFile, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		else
		{
			PackageManager pm;
			{
				pm = getContext().getPackageManager();
				
				// For a shared uid, only the first package name is looked up.
				String[] pkgs = pm.getPackagesForUid(uid);
				String pkg = null;
				if(null != pkgs && pkgs.length > 0)
					pkg = pkgs[0];

				ContentResolver resolver = getContext().getContentResolver();
		        String selection = "pkgName=?";
		        // The cursor is closed as soon as the first record has been read from it.
		        Cursor result = resolver.query(PermissionContract.Active.URI, null, selection, new String[] {pkg}, null);
		        AppPermissionConfig configRecord = AppPermissionConfigHelper.createFirstFromActiveTable(result);
		        if (null != result)
		        	result.close();
				{
					// The label is only used as the notification title below.
					CharSequence label = getPackageLabel(pkg);
					
			        if(null == configRecord)
			        {
						// Process.FIRST_APPLICATION_UID is 10000, so system uids are accepted.
						if(uid < Process.FIRST_APPLICATION_UID)
						{
							return ParcelFileDescriptor.open(acceptFile, ParcelFileDescriptor.MODE_READ_ONLY);
						}
						else
						{
							return ParcelFileDescriptor.open(rejectFile, ParcelFileDescriptor.MODE_READ_ONLY);
						}
			        }

			        //check app permission configuration
			        if(0 == (configRecord.getRequestedPermissions() & Permissions.PERM_ID_ROOT))
			        {
			        	configRecord.addRequestedPermission(Permissions.PERM_ID_ROOT);
			        	
			        	Context ctx = getContext();
			        	ContentResolver resolve = ctx.getContentResolver();
			        	
			        	resolve.update(PermissionContract.Active.URI, configRecord.toContentValues(), "pkgName=?",
								new String[] { configRecord.getPackageName() });
						try {
							 // The notification uses this app's own icon. A non-bitmap drawable
							 // throws ClassCastException, which the catch below turns into a
							 // skipped notification.
							 BitmapDrawable iconDrawable = (BitmapDrawable) ctx
			                    .getPackageManager().getApplicationIcon(ctx.getPackageName());
							 Intent intent = new Intent(
					                    "miui.intent.action.LICENSE_MANAGER");
					            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					            PendingIntent contentIntent = PendingIntent.getActivity(
					                    ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					            Notification notification = (new Notification.Builder(ctx))
					                    .setDefaults(32)
					                    .setWhen(System.currentTimeMillis())
					                    .setAutoCancel(true)
					                    .setLargeIcon(iconDrawable.getBitmap())
					                    .setContentIntent(contentIntent)
					                    .setSmallIcon(R.drawable.app_icon_securitycenter)
					                    .setContentTitle(label)
					                    .setContentText(
					                            ctx.getString(R.string.Su_Package_Forbidden2)).build();
					            MiuiNotification extraNotification = MiuiNotification.of(notification);
					            extraNotification.setEnableFloat(true);
					            extraNotification.setCustomizedIcon(true);
					            extraNotification.setFloatTime(NOTIFICATION_TIME);

					            NotificationManager manager = (NotificationManager) ctx
					                    .getSystemService(Context.NOTIFICATION_SERVICE);
					    		// Removing the pending clear message restarts the five-second
					    		// window from the latest notification.
					    		manager.cancel(NOTIFICATION_ID);
					            manager.notify(NOTIFICATION_ID, notification);
					            mHandler.removeMessages(CLEAR_NOTIFICATION);
					            mHandler.sendEmptyMessageDelayed(CLEAR_NOTIFICATION, NOTIFICATION_TIME);
						} catch (Exception e) {
							Log.e(TAG,"notification error ", e);
						}
						
			        }
					// Config values 1 and 2 reject and any other value accepts; this also holds
					// right after the bit was just added.
					switch(configRecord.getEffectivePermissionConfig(Permissions.PERM_ID_ROOT))
					{
					case 1:
					case 2:
						return ParcelFileDescriptor.open(rejectFile, ParcelFileDescriptor.MODE_READ_ONLY);
					default:
						return ParcelFileDescriptor.open(acceptFile, ParcelFileDescriptor.MODE_READ_ONLY);
					}
				}
			}
		}
	}
	/**
	 * Returns null when the package can't be found.
	 */
	private CharSequence getPackageLabel(String packageName)
	{
		PackageManager pm = getContext().getPackageManager();
		
		CharSequence label = null;
		try
		{
			ApplicationInfo aInfo = pm.getApplicationInfo(packageName, 64);
			label = aInfo.loadLabel(pm);
		} catch (NameNotFoundException e)
		{
		}

		return label;
	}
	/**
	 * Truncates the file rather than appending, and closes the writer even if the write throws;
	 * exceptions propagate to the caller.
	 */
	private void createFile(File path, String content) throws IOException
	{
		FileWriter writer = null;
		try {
			writer = new FileWriter(path, false);
			writer.write(content);
		} finally {
			if (null != writer) {
				writer.close();
			}
		}
	}
	
    /**
     * The calling identity is cleared so grantPermission runs with this process's own identity,
     * and it is restored in finally. Every method, this one included, then returns the base
     * ContentProvider result.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("GrantGuardProvider".equals(method)) {
            long origId = Binder.clearCallingIdentity();
            try {
                PermissionGrantHelper.grantPermission(getContext());
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }
        return super.call(method, arg, extras);
    }
}
