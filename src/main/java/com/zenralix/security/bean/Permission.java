/*
 * Describes one permission entry: its bit id, string resource ids for its name and description, a
 * group value, default actions, the platform permission names it covers, optional op codes and a
 * bitset of FLAG_ values. getIcon maps the group to a drawable, and getName and getDescription
 * resolve the resource ids through a Context.
 */
package com.zenralix.security.bean;

import android.content.Context;

import com.zenralix.security.miui.R;

public class Permission {
	/**
	 * The flag values are distinct powers of two so addFlag can OR several into flags; no constant
	 * here uses 4.
	 */
	public static final int FLAG_HIDE = 1;
	public static final int FLAG_ALWAY_ADD = 2;
	public static final int FLAG_DYNAMIC_PERMISSION = 8;
	public static final int FLAG_NO_ASK = 16;
	public static final int FLAG_RUNTIME_PERMISSION = 32;

	private long id;
	private int nameResId;
	private final int descriptionResId;
	private int group;
	private int defaultAction;
	private int defaultActionV23;
	private final String[] usePermissions;
	private int flags;
	private int[] ops;

	/**
	 * usePermissions is kept as the array passed in; flags start at 0, and ops stay null until
	 * setOps is called.
	 */
	public Permission(long id, int nameResId, int descriptionResId, int group, int defaultAction, int defaultActionV23, String... usePermissions) {
		this.id = id;
		this.nameResId = nameResId;
		this.descriptionResId = descriptionResId;
		this.group = group;
		this.defaultAction = defaultAction;
		this.defaultActionV23 = defaultActionV23;
		this.usePermissions = usePermissions;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getNameResId() {
		return this.nameResId;
	}

	public void setNameResId(int nameResId) {
		this.nameResId = nameResId;
	}

	public int getGroup() {
		return this.group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getDefaultAction() {
		return this.defaultAction;
	}

	public void setDefaultAction(int defaultAction) {
		this.defaultAction = defaultAction;
	}

	public int getDefaultActionV23() {
		return this.defaultActionV23;
	}

	public void setDefaultActionV23(int defaultActionV23) {
		this.defaultActionV23 = defaultActionV23;
	}

	public int getDescriptionResId() {
		return this.descriptionResId;
	}

	public String[] getUsePermissions() {
		// Returns the stored array itself, so changes the caller makes show up in this object.
		return this.usePermissions;
	}

	public void addFlag(int flag) {
		// Adds bits without clearing the others, while setFlags replaces the whole set.
		this.flags |= flag;
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int[] getOps() {
		return this.ops;
	}

	public void setOps(int... ops) {
		this.ops = ops;
	}

	/** The icon of the permission's group (1 charges, 2 privacy, 4 media, 8 settings); 0 for none. */
	public int getIcon() {
		switch (this.group) {
		case 1:
			return R.drawable.perm_group_charges;
		case 2:
			return R.drawable.perm_group_privacy;
		case 4:
			return R.drawable.perm_group_media;
		case 8:
			return R.drawable.perm_group_settings;
		default:
			return 0;
		}
	}

	public String getName(Context context) {
		// Context.getString throws if nameResId is not a valid string resource.
		return context.getString(this.nameResId);
	}

	public String getDescription(Context context) {
		return context.getString(this.descriptionResId);
	}
}
