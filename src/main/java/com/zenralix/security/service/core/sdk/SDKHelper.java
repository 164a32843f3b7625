/*
 * Wraps the app controller and event controller with calls that never throw: each method forwards
 * to a service and turns any exception into a fixed fallback such as false, null, -1, 0 or an
 * empty collection. Byte arrays from the services become AppPermission and AppAdware objects, and
 * their pending changes are sent back with their serialized form when saving. addPermission
 * presets the action of a new permission from special-UID or signature records before optionally
 * saving through setPermission.
 */
package com.zenralix.security.service.core.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.sdk.controllers.IAppController;
import com.zenralix.security.service.core.sdk.controllers.IEventController;
import com.zenralix.security.service.core.sdk.dao.AppAdware;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.core.sdk.internal.SpecialUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SDKHelper {

	private IAppController mConfigService;
	private IEventController mEventService;

	public SDKHelper(IAppController configService,
			IEventController eventService) {
		mConfigService = configService;
		mEventService = eventService;
	}

	/**
	 * Returns false when the service throws, so a failure looks the same as a refusal.
	 */
	public final boolean addApp(String packageName) {
		try {
			return mConfigService.addApp(packageName);
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean addAppFile(String apkFile) {
		try {
			return mConfigService.addAppFile(apkFile);
		} catch (Exception e) {
		}
		return false;
	}

	public final void removeApp(String packageName) {
		try {
			mConfigService.removeApp(packageName);
		} catch (Exception e) {
		}
	}

	public final List<String> queryAppDatabase(Boolean present,
			Boolean configured) {
		try {
			// Each Boolean filter becomes a tri-state int, null as -1, true as 1, false as 0; for
			// example (true, null) is sent as (1, -1).
			return mConfigService.queryAppDatabase(
					present != null ? (present ? 1 : 0) : -1,
					configured != null ? (configured ? 1 : 0) : -1);
		} catch (Exception e) {
		}
		// Any failure yields an empty, modifiable list rather than null.
		return new ArrayList<String>();
	}

	public final AppPermission getDefaultPermission(String packageName) {
		// Returns null if the service throws or its bytes fail to build an AppPermission.
		try {
			return new AppPermission(
					mConfigService.getDefaultPermission(packageName));
		} catch (Exception e) {
		}
		return null;
	}

	public final AppPermission getPermission(String packageName) {
		try {
			return new AppPermission(mConfigService.getPermission(packageName));
		} catch (Exception e) {
		}
		return null;
	}

	public final void addPermission(String packageName, AppPermission perm,
			int permission, boolean setPerm) {
		// Does nothing when perm already has the permission; otherwise adds it and, for untrusted
		// apps, presets its action before optionally saving.
		if (!perm.hasPermission(permission)) {
			perm.addPermission(permission);
			if (!perm.isTrust()) {
				SpecialUID uidRecord = SpecialUID
						.getUidRecordByName(packageName);
				// A special-UID record takes precedence; the signature record is consulted only
				// when the name has none.
				if (uidRecord == null) {
					HIPSPersistProto.SignatureDatabase.SignatureRecord sigRecord = null;
					// A failure fetching or parsing the signature record leaves sigRecord null, so
					// no action is preset.
					try {
						sigRecord = HIPSPersistProto.SignatureDatabase.SignatureRecord
								.parseFrom(mConfigService
										.getSignatureRecordForApp(packageName));
					} catch (Exception e) {
					}
					// actions: 3 = accept, 1 = reject, 2 = prompt
					if (sigRecord != null) {
						// Permissions are tested as bit flags, and accept beats reject, which
						// beats prompt: with permission 4 and accept mask 6, 6 & 4 = 4, so the
						// action becomes 3.
						if ((sigRecord.getAcceptPerms() & permission) != 0)
							perm.setAction(permission, 3);
						else if ((sigRecord.getRejectPerms() & permission) != 0)
							perm.setAction(permission, 1);
						else if ((sigRecord.getPromptPerms() & permission) != 0)
							perm.setAction(permission, 2);
					}
				} else {
					// Special-UID records have no prompt mask; a bit in neither mask leaves the
					// action untouched.
					if ((uidRecord.acceptedPerm & permission) != 0)
						perm.setAction(permission, 3);
					else if ((uidRecord.rejectedPerm & permission) != 0)
						perm.setAction(permission, 1);
				}
			}
			// With setPerm false the change lives only in perm until the caller saves it.
			if (setPerm)
				setPermission(packageName, perm);
		}
	}

	public final boolean setPermission(String packageName, AppPermission perm) {
		try {
			// Sends the whole serialized permission plus the trust flag and the added, removed and
			// changed sets read from perm.
			mConfigService.setPermission(packageName, perm.toByteArray(),
					perm._isChangedTrust(), perm._getAddedPermission(),
					perm._getRemovedPermission(), perm._getChangedPermission());
			// Reached only when the remote call did not throw; on failure false is returned
			// instead.
			perm._onSaved();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final HashMap<String, AppPermission> queryPermissionDatabase(
			String[] packages, Boolean trusted, int[] permissions) {
		HashMap<String, AppPermission> result = new HashMap<String, AppPermission>();
		try {
			Iterator<?> iter = mConfigService
					.queryPermissionDatabase(packages,
							(trusted != null) ? (trusted ? 1 : 0) : -1,
							permissions).entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				// A bad entry is skipped on its own; if the query itself throws, the map built so
				// far, empty, is returned.
				try {
					result.put((String) entry.getKey(), new AppPermission(
							(byte[]) entry.getValue()));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public final HashMap<PackageInfo, AppPermission> queryPermissionDatabase(
			Context ctx, String[] packages, Integer uid, Boolean trusted,
			int[] permissions) {
		int permissionMask = 0;
		if (permissions != null)
			for (int i = 0; i < permissions.length; i++) {
				permissionMask |= permissions[i];
			}
		HashMap<PackageInfo, AppPermission> result = new HashMap<PackageInfo, AppPermission>();
		try {
			Iterator<?> iter = mConfigService
					.queryPermissionDatabase(packages,
							(trusted != null) ? (trusted ? 1 : 0) : -1,
							permissions).entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				try {
					// Keys found in the special-UID map are looked up by that record's pkgInfo and
					// adjusted by processPackageInfo; other keys are looked up as package names,
					// uninstalled packages included.
					SpecialUID suid = SpecialUID.getUidMap().get(
							entry.getKey());
					PackageInfo pi = null;
					if (suid == null)
						pi = ctx.getPackageManager().getPackageInfo(
								(String) entry.getKey(),
								PackageManager.GET_UNINSTALLED_PACKAGES);
					else {
						pi = ctx.getPackageManager().getPackageInfo(
								suid.pkgInfo, PackageManager.GET_UNINSTALLED_PACKAGES);
						SpecialUID.processPackageInfo(pi, suid);
					}
					// A null uid keeps every entry, otherwise only packages whose application uid
					// matches; a failed lookup skips the entry.
					if (uid == null || uid.intValue() == pi.applicationInfo.uid)
						result.put(pi, new AppPermission((byte[]) entry.getValue()));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public final AppAdware getAdware(String packageName) {
		try {
			return new AppAdware(mConfigService.getAdware(packageName));
		} catch (Exception e) {
		}
		return null;
	}

	public final boolean setAdware(String packageName, AppAdware adwarePerm) {
		int[] added = toIdArray(adwarePerm._getAddedIds());
		int[] removed = toIdArray(adwarePerm._getRemovedIds());
		String[] addedPkgs = toPkgArray(adwarePerm._getAddedPkgs());
		String[] removedPkgs = toPkgArray(adwarePerm._getRemovedPkgs());
		try {
			mConfigService.setAdware(packageName, adwarePerm.toByteArray(),
					adwarePerm._isActionChanged(), added, removed, addedPkgs,
					removedPkgs);
			// As in setPermission, _onSaved follows only a successful call.
			adwarePerm._onSaved();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final long addEventLog(EventLog log) {
		try {
			return mEventService.addEventLog(log);
		} catch (Exception e) {
		}
		// -1 signals that the log was not added.
		return -1;
	}

	public int deleteEventLog(String condition) {
		try {
			return mEventService.deleteEventLog(condition);
		} catch (Exception e) {
		}
		// A failure reads as zero rows deleted.
		return 0;
	}

	public EventLog[] queryEventLog(String condition, String orderBy) {
		try {
			return mEventService.queryEventLog(condition, orderBy);
		} catch (Exception e) {
		}
		// A failure yields an empty array, never null.
		return new EventLog[0];
	}

	/**
	 * Array order follows HashSet iteration, which is unspecified; each Integer is unboxed into
	 * the array.
	 */
	private static int[] toIdArray(HashSet<Integer> ids) {
		int[] result = new int[ids.size()];
		int i = 0;
		Iterator<Integer> iter = ids.iterator();
		while (iter.hasNext()) {
			result[i++] = iter.next();
		}
		return result;
	}

	private static String[] toPkgArray(HashSet<String> pkgs) {
		String[] result = new String[pkgs.size()];
		int i = 0;
		Iterator<String> iter = pkgs.iterator();
		while (iter.hasNext()) {
			result[i++] = iter.next();
		}
		return result;
	}
}
