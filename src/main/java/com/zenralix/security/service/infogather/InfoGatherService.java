/*
 * Collects security events (package add and remove, permission choices, virus, malicious-package,
 * SMS and adware reports) into a per-day protobuf UserDataInfo file, and later uploads and deletes
 * the finished day files. Broadcast receivers only turn intents into Handler messages; one looper
 * thread owns every event list and index cache, so none of them is locked. Events are buffered in
 * lists, then save() reloads the day file, rebuilds its name-to-position indexes, merges each list
 * in a fixed order, clears everything and rewrites the file. Messages 1 and 2 debounce saves.
 * Message 3 uploads once a day or on any connectivity change.
 */
package com.zenralix.security.service.infogather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenralix.security.Configuration;
import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.AdwareReport;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.AdwareReport.ReportType;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.AdwareReport.pkg;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.Builder;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.MaliciousReport;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.SmsInfo;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.SmsInfo.SMS;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.UserPackageInfo;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo.VirusInfectedInfo;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.service.upgrade.UploadManager;
import com.zenralix.security.utility.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InfoGatherService {

	// Time out for disk flush.
	// Unit: Milliseconds
	private static int SAVE_DELAY = 600000;

	// Offset added to the clock when scheduling the daily upload
	// Unit: Milliseconds
	private static long offset = 0;

	/*
	 * Application & Package flags
	 */
	private static int PackageInstalledInSystem = 0x00000001;
	/**
	 * Bits of DangerousPkgStructure.applicationInfoFlag read by saveVirus and saveMalicious; the
	 * virus-cleaned bit is ORed into a stored virus entry's status.
	 */
	private static int PackageUninstalled = 0x00000002;
	private static int PackageInstalledInSDCard = 0x00000004;
	private static int PackageVirusCleaned = 0x00000008;


	/**
	 * Lets the constructor wait until the manager thread has created managerThreadHandler; it is
	 * set to null once that wait ends.
	 */
	private CountDownLatch initLatch;
	private static InfoGatherService _instance = null;

	/**
	 * Only the service process gets an instance; every other process gets null, so callers must
	 * check the result.
	 */
	public static synchronized InfoGatherService getInstance() {
		if (LBEApplication.isServiceProcess()) {
			if (_instance == null)
				_instance = new InfoGatherService(LBEApplication.getApplication());
			return _instance;
		}
		return null;
	}

	/**
	 * The handler is not assigned until managerThread runs, so the constructor blocks on the latch
	 * after starting it. The receivers below post to managerThreadHandler without checking it for
	 * null, and the wait means it is set by the time the constructor returns.
	 */
	private InfoGatherService(Context context) {
		this.context = context;

		offset = Configuration.getLong("firstruntime");
		initLatch = new CountDownLatch(1);
		managerThread.start();
		LocalBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.zenralix.security.intent.package_add");
		LocalBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.zenralix.security.intent.package_remove");
		LocalBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.zenralix.security.intent.package_permission");
		LocalBroadcastManager.getInstance().registerReceiver(broadcastReceiver, "com.zenralix.security.intent.test");
		context.registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		try {
			initLatch.await();
		} catch (Exception e) {; // Ignore this error
		}
		initLatch = null;
	}

	private Context context;

	/**
	 * Any connectivity change asks for an upload that skips today's file (message 3 with false).
	 * The null and isAlive checks stop it from posting to a thread that has not started or has
	 * quit.
	 */
	private BroadcastReceiver networkMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (managerThreadHandler != null && managerThread != null) {
				if (managerThread.isAlive()) {
					managerThreadHandler.obtainMessage(3, Boolean.valueOf(false)).sendToTarget();
				}
			}
		}
	};

	/**
	 * Runs on the thread that delivers the broadcast and only posts messages, so all list and
	 * cache changes stay on the manager thread.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenralix.security.intent.package_add".equals(action)) {
				String packageName = intent.getStringExtra("pkg_name");
				// Status bits 256 and 512 are ORed into the package's stored status because mode
				// is true. Example: a stored 0x20 becomes 0x120 after an add.
				managerThreadHandler.obtainMessage(11, new StatusStructure(packageName, 256, true)).sendToTarget();
			} else if ("com.zenralix.security.intent.package_remove".equals(action)) {
				String packageName = intent.getStringExtra("pkg_name");
				managerThreadHandler.obtainMessage(11, new StatusStructure(packageName, 512, true)).sendToTarget();
			} else if (ACTION_PACKAGE_PERMISSION.equals(action)) {
				String packageName = intent.getStringExtra("pkg_name");
				// The permission state is read now, on the receiving thread, and only the
				// resulting bitmaps are queued.
				AppPermission pers = HIPSService.getSDKHelper().getPermission(packageName);
				if (pers != null) {
					long mask = pers.getPermissionBitmap();// mask
					long accept = 0x0;// accept
					long reject = 0x0;// reject
					long prompt = 0x0;// prompt
					// Permission ids are ORed together, so they act as bit flags. Action 3 goes to
					// accept, 2 to prompt and 1 to reject; any other value is left out of all
					// three. Example: ids 0x1 with action 3 and 0x4 with action 1 give accept 0x1
					// and reject 0x4.
					for (Permission per : Permission.getAllPermissions().getPermissions()) {
						int result = pers.getAction(per);
						if (result == 3)
							accept |= per.getId();
						else if (result == 2)
							prompt |= per.getId();
						else if (result == 1)
							reject |= per.getId();

					}
					managerThreadHandler.obtainMessage(10, new PermissionStructure(packageName, accept, reject, prompt, mask)).sendToTarget();
				}
			} else if ("com.zenralix.security.intent.test".equals(intent.getAction())) {
				// Saves and then uploads after one second. The autoboxed true also uploads today's
				// file.
				managerThreadHandler.sendMessageDelayed(managerThreadHandler.obtainMessage(2), 1000);
				managerThreadHandler.sendMessageDelayed(managerThreadHandler.obtainMessage(3, true), 1000);
			}
		}
	};

	private class DangerousPkgStructure {
		public String pkgname;
		/**
		 * Holds the virus name for virus reports (message 12) and the package MD5 for malicious
		 * reports (message 19); each save method compares it against its own stored field to skip
		 * duplicates.
		 */
		public String virusOrPkgmd5;
		public String virusMd5;
		/**
		 * Tested against PackageUninstalled and PackageInstalledInSystem to set a new package's
		 * status, and stored unchanged as the report's status.
		 */
		public int applicationInfoFlag;
	}

	private class AdwareEvent {
		public String pkgName;
		public int eventId;
		public String label;
		public String versionName;
		public int versionCode;
	}

	private class PermissionStructure {
		public String pkgname;
		public long accept;
		public long reject;
		public long mask;
		public long prompt;

		public PermissionStructure(String pkgName, long accept, long reject, long prompt, long mask) {
			this.pkgname = pkgName;
			this.accept = accept;
			this.reject = reject;
			this.mask = mask;
			this.prompt = prompt;
		}
	}

	private class StatusStructure {
		public String pkgname;
		public int status;
		public boolean mode;

		public StatusStructure(String pkgName, int status, boolean mode) {
			this.pkgname = pkgName;
			this.status = status;
			this.mode = mode;
		}
	}

	private class SmsStructure {
		public String sender;
		public String content;
	}

	// Delicate save procedure
	private Handler managerThreadHandler = null;
	/**
	 * Every field of this thread is read and written only from its handler, which runs on this
	 * thread. That single-thread access is why the lists and maps need no locking.
	 */
	private Thread managerThread = new Thread() {
		// Package name to position in the day file's appList. A position stays valid because
		// entries are replaced by removing and re-adding at the same index.
		private HashMap<String, Integer> packageCache = new HashMap<String, Integer>();
		private HashMap<String, Integer> virusCache = new HashMap<String, Integer>();
		private HashMap<String, Integer> maliciousCache = new HashMap<String, Integer>();
		// Keyed by String.hashCode of the keyword, so two keywords with equal hashes count as one.
		private HashMap<Integer, Integer> keywordsCache = new HashMap<Integer, Integer>();

		private List<PermissionStructure> arrayOfPermissions = new ArrayList<PermissionStructure>();
		private List<StatusStructure> arrayOfStatus = new ArrayList<StatusStructure>();
		private List<String> arrayOfVirusCleaned = new ArrayList<String>();
		private List<DangerousPkgStructure> arrayOfVirus = new ArrayList<DangerousPkgStructure>();
		private List<DangerousPkgStructure> arrayOfMalicious = new ArrayList<DangerousPkgStructure>();
		private List<String> arrayOfKeywords = new ArrayList<String>();
		private List<SmsStructure> arrayOfSpams = new ArrayList<SmsStructure>();
		private List<SmsStructure> arrayOfFalse = new ArrayList<SmsStructure>();
		private List<AdwareEvent> arrayOfAdwareEvent = new ArrayList<AdwareEvent>();

		// Called after every save, so the indexes are always rebuilt by the next load. Queued
		// events are dropped here even if the write that follows fails.
		private void clearCache() {
			packageCache.clear();
			virusCache.clear();
			maliciousCache.clear();
			keywordsCache.clear();
			arrayOfPermissions.clear();
			arrayOfStatus.clear();
			arrayOfVirusCleaned.clear();
			arrayOfVirus.clear();
			arrayOfMalicious.clear();
			arrayOfKeywords.clear();
			arrayOfSpams.clear();
			arrayOfFalse.clear();
			arrayOfAdwareEvent.clear();
		}

		private Builder load() {
			Builder todayInfo = null;
			try {
				// Whole days since the Unix epoch. Example: 1,700,000,000,000 ms / 86,400,000 =
				// 19675, giving file name 00019675.inf.
				long today = System.currentTimeMillis() / 86400000;
				String dayfilename = String.format("%s/%08d%s", SystemInfo.infoPath(context), today, ".inf");
				File dayfile = new File(dayfilename);
				if (dayfile.exists()) {
					InputStream dayin = new FileInputStream(dayfile);
					try {
						todayInfo = UserDataInfo.newBuilder().mergeFrom(dayin);
					} finally {
						dayin.close();
					}
				}
			} catch (Exception e) {
				;
			}

			if (todayInfo == null) {
				todayInfo = UserDataInfo.newBuilder();
			}

			// Load all index.
			int i;

			for (i = 0; i < todayInfo.getAppListCount(); ++i) {
				UserPackageInfo in = todayInfo.getAppList(i);
				packageCache.put(in.getPackageName(), i);
			}
			for (i = 0; i < todayInfo.getVirusInfoCount(); ++i) {
				VirusInfectedInfo in = todayInfo.getVirusInfo(i);
				// Virus and malicious entries store a position in appList, so the cache is keyed
				// by the package name found at that position.
				virusCache.put(todayInfo.getAppList(in.getIndex()).getPackageName(), i);
			}
			for (i = 0; i < todayInfo.getMaliciousCount(); ++i) {
				MaliciousReport in = todayInfo.getMalicious(i);
				maliciousCache.put(todayInfo.getAppList(in.getIndex()).getPackageName(), i);
			}
			if (todayInfo.hasSmsInfo()) {
				SmsInfo in = todayInfo.getSmsInfo();
				for (i = 0; i < in.getKeywordsCount(); ++i) {
					keywordsCache.put(in.getKeywords(i).hashCode(), i);
				}
			}
			return todayInfo;
		}

		private boolean save() {
			boolean ret = true;
			// load() must run before the merge steps because it fills the index caches they use.
			Builder todayInfo = load();

			// PackageInfo
			{
				Iterator<PermissionStructure> iterator = arrayOfPermissions.iterator();
				while (iterator.hasNext()) {
					PermissionStructure s = iterator.next();
					savePermission(todayInfo, s);
				}
			}
			{
				Iterator<StatusStructure> iterator = arrayOfStatus.iterator();
				while (iterator.hasNext()) {
					StatusStructure s = iterator.next();
					saveStatus(todayInfo, s);
				}
			}
			{
				Iterator<String> iterator = arrayOfVirusCleaned.iterator();
				while (iterator.hasNext()) {
					String pkgname = iterator.next();
					saveVirusCleaned(todayInfo, pkgname);
				}
			}
			{
				Iterator<DangerousPkgStructure> iterator = arrayOfVirus.iterator();
				while (iterator.hasNext()) {
					DangerousPkgStructure v = iterator.next();
					saveVirus(todayInfo, v);
				}
			}
			{
				Iterator<DangerousPkgStructure> iterator = arrayOfMalicious.iterator();
				while (iterator.hasNext()) {
					DangerousPkgStructure v = iterator.next();
					saveMalicious(todayInfo, v);
				}
			}

			// SMSInfo
			{
				Iterator<String> iterator = arrayOfKeywords.iterator();
				while (iterator.hasNext()) {
					String v = iterator.next();
					saveKeywords(todayInfo, v);
				}
			}
			{
				Iterator<SmsStructure> iterator = arrayOfSpams.iterator();
				while (iterator.hasNext()) {
					SmsStructure v = iterator.next();
					saveSpam(todayInfo, v);
				}
			}
			{
				Iterator<SmsStructure> iterator = arrayOfFalse.iterator();
				while (iterator.hasNext()) {
					SmsStructure v = iterator.next();
					saveFalse(todayInfo, v);
				}
			}
			{
				Iterator<AdwareEvent> iterator = arrayOfAdwareEvent.iterator();
				while (iterator.hasNext()) {
					AdwareEvent v = iterator.next();
					saveAdwareReport(todayInfo, v);
				}
			}
			// Clear all cache
			clearCache();
			// flush it to disk.
			try {
				long today = System.currentTimeMillis() / 86400000;
				// A date kept in the file is not overwritten, so the file name comes from the
				// stored date.
				if (!todayInfo.hasDate())
					todayInfo.setDate(today);
				String dayfilename = String.format("%s/%08d%s", SystemInfo.infoPath(context), todayInfo.getDate(), ".inf");
				File dayfile = new File(dayfilename);
				if (!todayInfo.hasImei())
					todayInfo.setImei(SystemInfo.getGlobalDeviceId(context));
				OutputStream dayout = new FileOutputStream(dayfile);
				try {
					todayInfo.build().writeTo(dayout);
				} finally {
					dayout.close();
				}
				// The result tells case 2 whether to upload at once (true) or wait for the next
				// daily boundary (false). It stays true when writing throws or the stored date is
				// not the current day.
				if (todayInfo.getDate() == today)
					ret = false;
			} catch (Exception e) {
				;// Ignore this error
			}
			return ret;
		}

		private void savePermission(Builder todayInfo, PermissionStructure s) {
			try {
				UserPackageInfo.Builder b = null;
				int index = todayInfo.getAppListCount();

				// A cached position is reused only if it is still inside appList; otherwise the
				// package is appended as new at index getAppListCount().
				if (packageCache.get(s.pkgname) != null) {
					index = packageCache.get(s.pkgname);
					if (index >= 0 && index < todayInfo.getAppListCount()) {
						b = todayInfo.getAppList(index).toBuilder();
						// Remove and re-add at the same index keeps every other cached position
						// valid.
						todayInfo.removeAppList(index);
					}
				}

				if (b == null) {
					// New one
					b = UserPackageInfo.newBuilder();
					b.setPackageName(s.pkgname);
					try {
						// Packages the package manager cannot find throw and get no status set.
						// System apps get 0x28 and all others get 0x20.
						int flag = context.getPackageManager().getApplicationInfo(s.pkgname, PackageManager.GET_UNINSTALLED_PACKAGES).flags;
						if ((flag & ApplicationInfo.FLAG_SYSTEM) != 0)
							b.setStatus(0x28);
						else
							b.setStatus(0x20);
					} catch (Exception e) {
						// No such app?
					}
					index = todayInfo.getAppListCount();
					packageCache.remove(s.pkgname);
					packageCache.put(s.pkgname, index);
				}
				b.setPermissionsAccept(s.accept);
				b.setPermissionsReject(s.reject);
				b.setPermissionsPrompt(s.prompt);
				b.setPermissionsMask(s.mask);

				todayInfo.addAppList(index, b);

			} catch (Exception e) {
				;// Ignore this error
			}
		}

		// Same find-or-create steps as savePermission. The difference is that a new non-system
		// package gets 0x20 only when flag bit 0x40000 is set.
		private void saveStatus(Builder todayInfo, StatusStructure s) {
			try {
				UserPackageInfo.Builder b = null;
				int index = todayInfo.getAppListCount();
				if (packageCache.get(s.pkgname) != null) {
					index = packageCache.get(s.pkgname);
					if (index >= 0 && index < todayInfo.getAppListCount()) {
						b = todayInfo.getAppList(index).toBuilder();
						todayInfo.removeAppList(index);
					}
				}

				if (b == null) {
					// New one
					b = UserPackageInfo.newBuilder();
					b.setPackageName(s.pkgname);
					try {
						int flag = context.getPackageManager().getApplicationInfo(s.pkgname, PackageManager.GET_UNINSTALLED_PACKAGES).flags;
						if ((flag & ApplicationInfo.FLAG_SYSTEM) != 0)
							b.setStatus(0x28);
						else if ((flag & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
							b.setStatus(0x20);
					} catch (Exception e) {
						;// No such app?
					}
					index = todayInfo.getAppListCount();
					packageCache.remove(s.pkgname);
					packageCache.put(s.pkgname, index);
				}

				// Mode true sets the event's bits and false clears them. Example: status 0x128
				// with bits 0x100 and mode false becomes 0x28.
				if (s.mode)
					b.setStatus(b.getStatus() | s.status);
				else
					b.setStatus(b.getStatus() & ~s.status);

				todayInfo.addAppList(index, b);
			} catch (Exception e) {
				; // Ignore this error
			}
		}

		// Only marks entries that are already in the virus list and cache; a package with no virus
		// entry is ignored.
		private void saveVirusCleaned(Builder todayInfo, String pkgname) {
			int index;
			if (virusCache.get(pkgname) != null) {
				index = virusCache.get(pkgname);
				if (index >= 0 && index < todayInfo.getVirusInfoCount()) {
					VirusInfectedInfo.Builder vi = todayInfo.getVirusInfo(index).toBuilder();
					// ORs in 0x8 and keeps the other bits. A later saveVirus for the same package
					// overwrites the status with applicationInfoFlag.
					vi.setStatus(vi.getStatus() | PackageVirusCleaned);
					todayInfo.removeVirusInfo(index);
					todayInfo.addVirusInfo(index, vi);
				}
			}
		}

		private void saveVirus(Builder todayInfo, DangerousPkgStructure v) {
			VirusInfectedInfo.Builder vi = null;
			int index = todayInfo.getVirusInfoCount();

			if (virusCache.get(v.pkgname) != null) {
				index = virusCache.get(v.pkgname);
				if (index >= 0 && index < todayInfo.getVirusInfoCount()) {
					vi = todayInfo.getVirusInfo(index).toBuilder();
					// Do not insert duplication.
					if (vi.hasVirusName() && vi.getVirusName().equals(v.virusOrPkgmd5))
						return;
					todayInfo.removeVirusInfo(index);
				}
			}

			if (vi == null) {
				// New one
				if (packageCache.get(v.pkgname) == null) {
					// New one
					UserPackageInfo.Builder b = UserPackageInfo.newBuilder();
					b.setPackageName(v.pkgname);
					if ((v.applicationInfoFlag & PackageUninstalled) == 0) {
						b.setStatus(0x20);// known
						if ((v.applicationInfoFlag & PackageInstalledInSystem) != 0)
							b.setStatus(0x28);// system
					}
					todayInfo.addAppList(b);
					packageCache.put(v.pkgname, todayInfo.getAppListCount() - 1);
				}
				vi = VirusInfectedInfo.newBuilder();
				index = todayInfo.getVirusInfoCount();
				virusCache.remove(v.pkgname);
				virusCache.put(v.pkgname, index);
			}
			vi.setVirusName(v.virusOrPkgmd5);
			vi.setStatus(v.applicationInfoFlag);
			// Reading packageCache is safe here because every path above has put the package into
			// it.
			vi.setIndex(packageCache.get(v.pkgname));
			if (v.virusMd5 != null)
				vi.setPackageMD5(v.virusMd5);
			todayInfo.addVirusInfo(index, vi);
		}

		private void saveMalicious(Builder todayInfo, DangerousPkgStructure v) {
			MaliciousReport.Builder vi = null;
			int index = todayInfo.getMaliciousCount();

			if (maliciousCache.get(v.pkgname) != null) {
				index = maliciousCache.get(v.pkgname);
				if (index >= 0 && index < todayInfo.getMaliciousCount()) {
					// A report whose stored package MD5 equals the new one is a duplicate and is
					// skipped, like the virus-name check in saveVirus.
					vi = todayInfo.getMalicious(maliciousCache.get(v.pkgname)).toBuilder();
					// Do not insert duplication.
					if (vi.hasPackageMD5() && vi.getPackageMD5().equals(v.virusOrPkgmd5))
						return;
					todayInfo.removeMalicious(index);
				}
			}

			if (vi == null) {
				// New one
				if (packageCache.get(v.pkgname) == null) {
					UserPackageInfo.Builder b = UserPackageInfo.newBuilder();
					b.setPackageName(v.pkgname);
					if ((v.applicationInfoFlag & PackageUninstalled) == 0) {
						b.setStatus(0x20);// known
						if ((v.applicationInfoFlag & PackageInstalledInSystem) != 0)
							b.setStatus(0x28);// system
					}
					todayInfo.addAppList(b);
					packageCache.put(v.pkgname, todayInfo.getAppListCount() - 1);
				}
				vi = MaliciousReport.newBuilder();
				index = todayInfo.getMaliciousCount();
				maliciousCache.remove(v.pkgname);
				maliciousCache.put(v.pkgname, index);
			}
			vi.setPackageMD5(v.virusOrPkgmd5);

			vi.setStatus(v.applicationInfoFlag);
			vi.setIndex(packageCache.get(v.pkgname));
			todayInfo.addMalicious(index, vi);
		}

		private void saveKeywords(Builder todayInfo, String v) {
			int hashcode = v.hashCode();
			// Keywords are only ever added, never removed, and the cache stops the same keyword
			// from being added twice within a day.
			if (keywordsCache.get(hashcode) == null) {
				SmsInfo.Builder sms;
				if (todayInfo.hasSmsInfo()) {
					sms = todayInfo.getSmsInfo().toBuilder();
				} else
					sms = SmsInfo.newBuilder();
				sms.addKeywords(v);
				todayInfo.setSmsInfo(sms.buildPartial());
				// buildPartial stores the message without checking required fields, so partly
				// filled SmsInfo can be written.
				keywordsCache.put(hashcode, sms.getKeywordsCount() - 1);
			}
		}

		private void saveFalse(Builder todayInfo, SmsStructure v) {
			SmsInfo.Builder sms;
			if (todayInfo.hasSmsInfo()) {
				sms = todayInfo.getSmsInfo().toBuilder();
			} else
				sms = SmsInfo.newBuilder();
			SMS.Builder s = SMS.newBuilder();
			s.setSender(v.sender);
			// Replaces each ASCII letter and digit with a space and keeps other characters and the
			// length. Example: "Code 1234 ok" becomes twelve spaces.
			s.setContent(v.content.replaceAll("[a-zA-Z0-9]", " "));
			sms.addFalsePositive(s.buildPartial());
			todayInfo.setSmsInfo(sms.buildPartial());
		}

		private void saveAdwareReport(Builder todayInfo, AdwareEvent ae) {
			AdwareReport.Builder ab;
			if (todayInfo.hasAdwareReport())
				ab = todayInfo.getAdwareReport().toBuilder();
			else
				ab = AdwareReport.newBuilder();

			pkg.Builder pkgBuilder = pkg.newBuilder();
			pkgBuilder.setPkgName(ae.pkgName);
			// Event ids 0 to 3 select a ReportType; any other id leaves the type unset, but the
			// package is still added.
			switch (ae.eventId) {
			case 0:
				pkgBuilder.setType(ReportType.ADWARE);
				break;
			case 1:
				pkgBuilder.setType(ReportType.NONADWARE);
				break;
			case 2:
				pkgBuilder.setType(ReportType.BLOCKFAIL);
				break;
			case 3:
				pkgBuilder.setType(ReportType.EXCEPTION);
				break;
			}
			pkgBuilder.setLabel(ae.label);
			pkgBuilder.setVersionCode(ae.versionCode);
			pkgBuilder.setVersionName(ae.versionName);
			ab.addPkgs(pkgBuilder.buildPartial());
			todayInfo.setAdwareReport(ab.buildPartial());
		}

		private void saveSpam(Builder todayInfo, SmsStructure v) {
			SmsInfo.Builder sms;
			if (todayInfo.hasSmsInfo()) {
				sms = todayInfo.getSmsInfo().toBuilder();
			} else
				sms = SmsInfo.newBuilder();
			SMS.Builder s = SMS.newBuilder();
			s.setSender(v.sender);
			// Uses the same masking as saveFalse, but the result goes to the reported-SMS list
			// instead of the false positives.
			s.setContent(v.content.replaceAll("[a-zA-Z0-9]", " "));
			sms.addReportedSms(s.buildPartial());
			todayInfo.setSmsInfo(sms.buildPartial());
		}

		private void upload(boolean now) {
			try {
				long today = System.currentTimeMillis() / 86400000;
				// Day files are named with the eight-digit day number, so a prefix match finds
				// today's file, which is still being written to.
				String todayfile = String.format("%08d", today);
				// Enumerate all .inf file.
				File path = new File(SystemInfo.infoPath(context));
				if (path.exists() && path.isDirectory()) {
					File[] infos = path.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase().endsWith(".inf");
						}
					});
					// Each file is parsed, handed to UploadManager and then deleted. A file that
					// cannot be parsed is deleted unsent. A failed upload stops the loop, so the
					// file that failed and any after it stay on disk for the next run.
					for (File f : infos) {
						if (!f.getName().startsWith(todayfile) || now) {
							InputStream in = new FileInputStream(f);
							UserDataInfo.Builder b = null;
							try {
								b = UserDataInfo.newBuilder().mergeFrom(in);
							} catch (IOException e) {
								; // Never readable: dropped, so the files after it still go.
							} finally {
								in.close();
							}
							if (b != null)
								UploadManager.getInstance().uploadDailyUserInfo(b.buildPartial());
							f.delete();
						}
					}
				}
			} catch (Exception e) {
				; // Ignore this error.
			}
		}

		@Override
		public void run() {
			// The looper must exist before the Handler is created so the Handler binds to this
			// thread; only then is the latch released.
			Looper.prepare();
			managerThreadHandler = new Handler() {
				int nextSaveDelay = SAVE_DELAY;

				// Called for every queued event. When a save is already pending, the delay first
				// drops by 20 s down to 60 s, then by 1 s down to 10 s. Example: from 600000 it
				// takes 27 events to reach 60000 and 50 more to reach 10000.
				private void changeDelay() {
					if (hasMessages(2)) {
						if (nextSaveDelay > 60000) {
							nextSaveDelay -= 20000;
						} else if (nextSaveDelay > 10000) {
							nextSaveDelay -= 1000;
						}
					}
					// Queued rather than run directly, so rescheduling happens after the current
					// message finishes.
					sendEmptyMessage(1);
				}

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						// Ends Looper.loop(), which ends this thread; networkMonitor sees it is no
						// longer alive and stops posting.
						Looper.myLooper().quit();
						break;

					case 10:
						arrayOfPermissions.add((PermissionStructure) msg.obj);
						changeDelay();
						break;
					case 11:
						arrayOfStatus.add((StatusStructure) msg.obj);
						changeDelay();
						break;
					case 12:
						arrayOfVirus.add((DangerousPkgStructure) msg.obj);
						changeDelay();
						break;
					case 13:
						arrayOfVirusCleaned.add((String) msg.obj);
						changeDelay();
						break;
					case 16:
						arrayOfKeywords.add((String) msg.obj);
						changeDelay();
						break;
					case 17:
						arrayOfFalse.add((SmsStructure) msg.obj);
						changeDelay();
						break;
					case 18:
						arrayOfSpams.add((SmsStructure) msg.obj);
						changeDelay();
						break;
					case 19:
						arrayOfMalicious.add((DangerousPkgStructure) msg.obj);
						changeDelay();
						break;
					case 20:
						arrayOfAdwareEvent.add((AdwareEvent) msg.obj);
						changeDelay();
						break;
					case 1:
						// Each new event pushes the pending save back, but because changeDelay
						// keeps shrinking the delay, a steady stream of events still gets saved.
						removeMessages(2);
						sendEmptyMessageDelayed(2, nextSaveDelay);
						break;
					case 2:
						nextSaveDelay = SAVE_DELAY;
						// True uploads finished files at once; false waits until the next daily
						// boundary.
						if (save()) {
							sendMessage(obtainMessage(3, false));
						} else {
							// Time left until the next boundary. Example: with offset 0 and
							// 80,000,000 ms into the day, the upload waits 6,400,000 ms.
							long temp = (System.currentTimeMillis() + offset) % 86400000;
							sendMessageDelayed(obtainMessage(3, false), 86400000 - temp);
						}
						break;
					case 3:
						boolean now = ((Boolean) msg.obj).booleanValue();
						long temp = (System.currentTimeMillis() + offset) % 86400000;
						// Drops any other pending upload, so only the reschedule below stays
						// queued, however often connectivity changes.
						removeMessages(3);
						upload(now);
						sendMessageDelayed(obtainMessage(3, false), 86400000 - temp);
						break;
					}
				}
			};
			initLatch.countDown();
			Looper.loop();
		}
	};

	/**
	 * Holds the same string that the constructor registers as a literal, so both receiver paths
	 * match.
	 */
	static private final String ACTION_PACKAGE_PERMISSION = "com.zenralix.security.intent.package_permission";
}
