/*
 * Base of the engine's catalogue entries (permissions, their groups and actions): an id, which for
 * permissions is a bit of the permission mask, and the string resource of the entry's name.
 */
package com.zenralix.security.service.core;

import android.content.Context;

public class Element {
	protected final int id;
	protected final int name;

	public Element(int id, int name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getName() {
		return name;
	}

	public String getName(Context context) {
		return context.getString(name);
	}
}
