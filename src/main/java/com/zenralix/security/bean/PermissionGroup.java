package com.zenralix.security.bean;

import android.content.Context;

/** A group of the permission manager's catalogue: its id (1, 2, 4 or 8) and the string of its title. */
public class PermissionGroup {
	private final int id;
	private final int nameResId;

	public PermissionGroup(int id, int nameResId) {
		this.id = id;
		this.nameResId = nameResId;
	}

	public int getId() {
		return this.id;
	}

	public String getName(Context context) {
		return context.getString(this.nameResId);
	}
}
