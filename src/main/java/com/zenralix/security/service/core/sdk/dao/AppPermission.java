/*
 * Reads and edits an app's permission settings stored as a protobuf, keeping the loaded message as
 * a baseline and a builder as the working copy. The permission mask is a bitmap of single-bit
 * permission types. The action field packs a 2-bit action per type, located by the type's bit
 * position. getAction resolves the effective action, falling back to defaults from
 * Permission.getAllPermissions. The change-tracking fields record what differs from the baseline
 * until _onSaved or reset clears them.
 */
package com.zenralix.security.service.core.sdk.dao;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.controller.HIPSPersistProto;

public class AppPermission
{
	public AppPermission(HIPSPersistProto.Permission permission)
	{
		mOriginalPermission = permission;
		mPermission = permission.toBuilder();
	}

	public AppPermission(byte[] permission) throws InvalidProtocolBufferException
	{
		this(HIPSPersistProto.Permission.parseFrom(permission));
	}

	public int getAction(com.zenralix.security.service.core.Permission permission)
	{
		return getAction(permission.getId());
	}

	/**
	 * A raw action of 0 counts as unset. In trust mode, a permission that is unknown or has trust
	 * action 0 yields 3 without looking at the raw value; otherwise the raw value is used, falling
	 * back to the trust action. Outside trust mode the raw value falls back to the default action,
	 * or to 3 for an unknown type.
	 */
	public int getAction(int permissionType)
	{
		int action;
		if (mPermission.getTrust())
		{
			com.zenralix.security.service.core.Permission perm = com.zenralix.security.service.core.Permission.getAllPermissions()
					.getPermissionByType(permissionType);
			if (perm == null || perm.getTrustAction() == 0)
				action = 3;
			else
			{
				action = getRawAction(permissionType);
				if (action == 0)
					action = perm.getTrustAction();
			}
		} else
		{
			action = getRawAction(permissionType);
			if (action == 0)
			{
				com.zenralix.security.service.core.Permission perm = com.zenralix.security.service.core.Permission.getAllPermissions()
						.getPermissionByType(permissionType);
				if (perm != null)
					action = perm.getDefaultAction();
				else
					action = 3;
			}
		}
		return action;
	}

	public int getRawAction(int permissionType)
	{
		return getRawAction(getRawAction(), permissionType);
	}

	public long getRawAction()
	{
		return mPermission.getAction();
	}

	public void setAction(int permissionType, int action)
	{
		// Only the lowest set bit of permissionType picks the slot; e.g. type 0x8 has 3 trailing
		// zeros, so its action occupies bits 6 and 7, the mask is 0xC0, and action 2 is written as
		// 0x80.
		int ntz = Integer.numberOfTrailingZeros(permissionType);
		long mask = 0x3L << (ntz * 2);
		// The action is cut to its low two bits before being stored.
		long newMask = (action & 0x3L) << (ntz * 2);
		long newAction = (mPermission.getAction() & ~mask) | newMask;
		// Types added during this editing session are reported as added, not changed, so they skip
		// this check; for other types the flag is set or cleared by comparing with the baseline's
		// slot.
		if ((addedPermission & permissionType) == 0)
		{
			if (action == getRawAction(mOriginalPermission.getAction(), permissionType))
				changedPermission &= ~permissionType;
			else
				changedPermission |= permissionType;
		}
		mPermission.setAction(newAction);
	}

	public boolean hasPermission(com.zenralix.security.service.core.Permission permission)
	{
		return hasPermission(permission.getId());
	}

	public boolean hasPermission(int permission)
	{
		return (mPermission.getMask() & permission) != 0;
	}

	public int getPermissionBitmap()
	{
		return mPermission.getMask();
	}

	public boolean isTrust()
	{
		return mPermission.getTrust();
	}

	public void setTrust(boolean trust)
	{
		// Compared with the baseline, so restoring the saved value clears the flag.
		changedTrust = (trust != mOriginalPermission.getTrust());
		mPermission.setTrust(trust);
	}

	/**
	 * Sets the type's bit in the mask and marks it added, clearing any changed or removed mark for
	 * it.
	 */
	public void addPermission(int permissionType)
	{
		changedPermission &= ~permissionType;
		addedPermission |= permissionType;
		removedPermission &= ~permissionType;
		mPermission.setMask(mPermission.getMask() | permissionType);
	}

	public void reset()
	{
		changedTrust = false;
		changedPermission = 0;
		removedPermission = 0;
		addedPermission = 0;
		mPermission = mOriginalPermission.toBuilder();
	}

	public HIPSPersistProto.Permission toPermission()
	{
		return mPermission.build();
	}

	public byte[] toByteArray()
	{
		return toPermission().toByteArray();
	}

	/**
	 * Rebuilds the baseline from the working copy before reset, so reset keeps these values and
	 * only clears the change marks.
	 */
	public void _onSaved()
	{
		mOriginalPermission = mPermission.build();
		reset();
	}

	public boolean _isChangedTrust()
	{
		return changedTrust;
	}

	public int _getAddedPermission()
	{
		return addedPermission;
	}

	public int _getRemovedPermission()
	{
		return removedPermission;
	}

	public int _getChangedPermission()
	{
		return changedPermission;
	}

	/**
	 * Shifts the packed field right by two bits per trailing zero and keeps the low two bits,
	 * matching the layout setAction writes.
	 */
	private static int getRawAction(long rawAction, int permissionType)
	{
		int ntz = Integer.numberOfTrailingZeros(permissionType);
		return (int) ((rawAction >> (ntz * 2)) & 0x3);
	}

	private HIPSPersistProto.Permission mOriginalPermission;
	private HIPSPersistProto.Permission.Builder mPermission;

	private boolean changedTrust;
	private int changedPermission;
	private int removedPermission;
	private int addedPermission;
}
