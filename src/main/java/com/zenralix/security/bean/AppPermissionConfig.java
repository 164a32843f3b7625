/*
 * Holds one package's permission state as 64-bit bitsets with one bit per permission: the
 * requested set, the suggested accept, prompt, reject and block sets, and the user accept, prompt
 * and reject sets. When the requested, suggested or user bits change through the setters,
 * recalculatePermissions rebuilds effectivePermissionConfig. That map gives each requested bit the
 * action PermissionManager computes from the suggested and user sets. rawDesc keeps the serialized
 * per-permission descriptions, which setRawDesc parses into the description map. toContentValues
 * flattens the fields into column values, the reverse of the cursor reading in
 * AppPermissionConfigHelper; that helper sets fields directly, so it must call
 * recalculatePermissions itself.
 */
package com.zenralix.security.bean;

import android.content.ContentValues;

import com.miui.permission.PermissionManager;
import com.zenralix.security.service.provider.Permissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPermissionConfig {
	/**
	 * -1 marks a config with no stored row id, and toContentValues leaves out _id while the id
	 * stays negative.
	 */
	long id = -1;
	String packageName;
	long installTime;
	long uninstallTime;
	long lastConfigured;
	long lastUpdated;
	boolean present;
	boolean pruneAfterDelete;
	long requestedPermissions;
	/**
	 * Holds one single-bit mask for each set bit of requestedPermissions; setRequestedPermissions
	 * keeps it in step.
	 */
	long[] requestedPermissionList;
	long suggestAccept;
	long suggestPrompt;
	long suggestReject;
	long suggestBlock;
	byte[] rawDesc;
	/**
	 * Maps a permission bit to its description text and is rebuilt from rawDesc on each
	 * setRawDesc.
	 */
	private HashMap<Long, String> description = new HashMap<Long, String>();
	long userAccept;
	long userPrompt;
	long userReject;

	/**
	 * Only requested bits have entries here; recalculatePermissions clears and refills the map.
	 */
	private HashMap<Long, Integer> effectivePermissionConfig = new HashMap<Long, Integer>();

	/**
	 * The constructor is package-private, so code outside the package gets instances from
	 * AppPermissionConfigHelper.
	 */
	AppPermissionConfig(String pkgName) {
		packageName = pkgName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getInstallTime() {
		return installTime;
	}

	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}

	public long getUninstallTime() {
		return uninstallTime;
	}

	public void setUninstallTime(long uninstallTime) {
		this.uninstallTime = uninstallTime;
	}

	public long getLastConfigured() {
		return lastConfigured;
	}

	public void setLastConfigured(long lastConfigured) {
		this.lastConfigured = lastConfigured;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isPruneAfterDelete() {
		return pruneAfterDelete;
	}

	public void setPruneAfterDelete(boolean pruneAfterDelete) {
		this.pruneAfterDelete = pruneAfterDelete;
	}

	public long getRequestedPermissions() {
		return requestedPermissions;
	}

	/**
	 * Refreshes both the per-bit list and the effective actions, so writing the field directly
	 * skips both of them.
	 */
	public void setRequestedPermissions(long requestedPermissions) {
		this.requestedPermissions = requestedPermissions;
		this.requestedPermissionList = bitsetToLongArray(requestedPermissions);
		recalculatePermissions();
	}

	/**
	 * OR keeps the existing bits; for example, requested 0b0101 plus 0b0010 gives 0b0111.
	 */
	public void addRequestedPermission(long requestedPermission) {
		setRequestedPermissions(requestedPermissions | requestedPermission);
	}
	public void removeRequestedPermission(long requestedPermission) {
		// Clears only the given bits; for example, 0b0111 with 0b0010 removed leaves 0b0101.
		setRequestedPermissions(requestedPermissions & (~requestedPermission));
	}

	public long getSuggestAccept() {
		return suggestAccept;
	}

	public void setSuggestAccept(long suggestAccept) {
		this.suggestAccept = suggestAccept;
		recalculatePermissions();
	}

	public long getSuggestPrompt() {
		return suggestPrompt;
	}

	public void setSuggestPrompt(long suggestPrompt) {
		this.suggestPrompt = suggestPrompt;
		recalculatePermissions();
	}

	public long getSuggestReject() {
		return suggestReject;
	}

	public void setSuggestReject(long suggestReject) {
		this.suggestReject = suggestReject;
		recalculatePermissions();
	}

	public long getSuggestBlock() {
		return suggestBlock;
	}

	public void setSuggestBlock(long suggestBlock) {
		this.suggestBlock = suggestBlock;
		recalculatePermissions();
	}

	public byte[] getRawDesc() {
		return rawDesc;
	}

	public void setRawDesc(byte[] rawDesc) {
		this.rawDesc = rawDesc;
		// The map is cleared first so entries from an earlier blob never survive; if parsing
		// throws, the map stays empty while rawDesc still holds the new bytes.
		this.description.clear();
		try {
			PermDescription.Storage storage = PermDescription.Storage
					.parseFrom(rawDesc);
			List<PermDescription.Item> items = storage.getArrayList();
			for (PermDescription.Item item : items) {
				this.description.put(item.getPerm(), item.getDesc());
			}
		} catch (Exception e) {
		}
	}

	public long getUserAccept() {
		return userAccept;
	}

	public void setUserAccept(long userAccept) {
		this.userAccept = userAccept;
		recalculatePermissions();
	}

	public long getUserPrompt() {
		return userPrompt;
	}

	public void setUserPrompt(long userPrompt) {
		this.userPrompt = userPrompt;
		recalculatePermissions();
	}

	public long getUserReject() {
		return userReject;
	}

	public void setUserReject(long userReject) {
		this.userReject = userReject;
		recalculatePermissions();
	}

	public Map<Long, Integer> getEffectivePermissionConfig() {
		return Collections.unmodifiableMap(effectivePermissionConfig);
	}

	/**
	 * Bits that were not requested, and masks with several bits, have no entry and fall back to 3,
	 * the value setPermissionAction treats as accept.
	 */
	public Integer getEffectivePermissionConfig(long permission) {
		Integer result = effectivePermissionConfig.get(permission);
		if (result == null) {
			result = 3;
		}
		return result;
	}

	public long[] getRequestedPermissionList() {
		// Returns a copy so callers cannot change the cached list.
		return requestedPermissionList.clone();
	}

	public Map<Long, String> getDescription() {
		return Collections.unmodifiableMap(description);
	}

	public String getDescription(long permission) {
		return description != null ? description.get(permission) : null;
	}

	public void setSuggestedPermissions(long suggestAccept, long suggestPrompt,
			long suggestReject, long forcedBits, long suggestBlock) {
		this.suggestAccept = suggestAccept;
		this.suggestPrompt = suggestPrompt;
		this.suggestReject = suggestReject;
		// This runs after the new suggestions are stored because it copies them into the user sets
		// for forced bits; suggestBlock plays no part in that copy, and one recalculation at the
		// end covers all the changes.
		handleForceBits(forcedBits);
		this.suggestBlock = suggestBlock;
		recalculatePermissions();
	}

	public void setPermissionAction(long permission, int action) {
		// A zero mask would change nothing, so the method returns before recalculating.
		if (permission == 0)
			return;
		// Clearing all three sets first keeps each bit in at most one user set; an action other
		// than 3, 2 or 1 leaves those bits with no user choice.
		userAccept &= ~permission;
		userPrompt &= ~permission;
		userReject &= ~permission;
		if (action == 3) {
			userAccept |= permission;
		} else if (action == 2) {
			userPrompt |= permission;
		} else if (action == 1) {
			userReject |= permission;
		}
		recalculatePermissions();
	}

	public void setSuggestPermissionAction(long permission, int action) {
		if (permission == 0)
			return;
		// Same scheme as setPermissionAction, but applied to the suggested sets; suggestBlock is
		// not touched.
		suggestAccept &= ~permission;
		suggestPrompt &= ~permission;
		suggestReject &= ~permission;
		if (action == 3) {
			suggestAccept |= permission;
		} else if (action == 2) {
			suggestPrompt |= permission;
		} else if (action == 1) {
			suggestReject |= permission;
		}
		recalculatePermissions();
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (id >= 0) {
			cv.put("_id", id);
		}
		cv.put("pkgName", packageName);
		cv.put("installTime", installTime);
		cv.put("uninstallTime", uninstallTime);
		cv.put("lastConfigured", lastConfigured);
		cv.put("lastUpdated", lastUpdated);
		cv.put("present", present);
		cv.put("pruneAfterDelete", pruneAfterDelete);
		cv.put("permMask", requestedPermissions);
		cv.put("suggestAccept", suggestAccept);
		cv.put("suggestPrompt", suggestPrompt);
		cv.put("suggestReject", suggestReject);
		cv.put("suggestBlock", suggestBlock);
		// No field keeps forced bits, since handleForceBits folds them into the user sets, so this
		// column is always written as 0.
		cv.put("forcedBits", 0L);
		cv.put("permDesc", rawDesc);
		cv.put("userAccept", userAccept);
		cv.put("userPrompt", userPrompt);
		cv.put("userReject", userReject);
		return cv;
	}

	public void clearUserConfig() {
		userAccept = 0;
		userPrompt = 0;
		userReject = 0;
		// Besides wiping the user choices, this drops the PERM_ID_ROOT bit from the requested set,
		// which also refreshes the requested list.
		removeRequestedPermission(Permissions.PERM_ID_ROOT);
		recalculatePermissions();
	}

	/**
	 * Splits a bitset into its single-bit masks from low to high; for example, 10 (0b1010) yields
	 * [2, 8], and 0 yields an empty array.
	 */
	static long[] bitsetToLongArray(long bitset) {
		long[] arr = new long[Long.bitCount(bitset)];

		int index = 0;
		for (int i = 0; i < Long.SIZE; i++) {
			long mask = 1L << i;
			if ((bitset & mask) != 0) {
				arr[index++] = mask;
			}
		}
		return arr;
	}

	// For each forced bit the user has configured, reset the user choice to the suggested action
	private void handleForceBits(long forcedBits) {
		for (int i = 0; i < Long.SIZE; i++) {
			long mask = 1L << i;
			// Only bits that are both forced and already hold a user choice are reset. For
			// example, mask 4 in forcedBits and userReject, with 4 in suggestAccept, ends with 4
			// in userAccept only; if no suggested set holds the bit, the user choice is just
			// cleared.
			if ((forcedBits & mask) != 0
					&& ((userAccept | userPrompt | userReject) & mask) != 0) {
				this.userAccept &= ~mask;
				this.userPrompt &= ~mask;
				this.userReject &= ~mask;
				if ((this.suggestAccept & mask) != 0) {
					this.userAccept |= mask;
				} else if ((this.suggestPrompt & mask) != 0) {
					this.userPrompt |= mask;
				} else if ((this.suggestReject & mask) != 0) {
					this.userReject |= mask;
				}
			}

		}
	}

	void recalculatePermissions() {
		this.effectivePermissionConfig.clear();
		// Walks all 64 bits so each requested permission gets exactly one entry; unrequested bits
		// get none, and getEffectivePermissionConfig(long) maps those to 3.
		for (int i = 0; i < Long.SIZE; i++) {
			long mask = 1L << i;
			if ((requestedPermissions & mask) != 0) {
				int action = PermissionManager.calculatePermissionAction(mask,
						suggestAccept, suggestPrompt, suggestReject,
						userAccept, userPrompt, userReject);
				effectivePermissionConfig.put(Long.valueOf(mask), action);
			}
		}
	}
}
