/*
 * Carries one permission prompt across Binder: the caller fills in package, permission, title and
 * content with chained setters, the remote side reads them through the interface getters and
 * answers with notifyResult, which stores the action and opens the condition variable so
 * waitForResult returns.
 */
package com.zenralix.security.service.core.sdk;

import android.os.ConditionVariable;

public class PermissionRequest extends IPermissionRequest.Stub {

	private ConditionVariable cv = new ConditionVariable();
	private int action;
	private String pkg;
	private int permission;
	private String title;
	private String content;

	public PermissionRequest setPackage(String pkg) {
		this.pkg = pkg;
		return this;
	}

	public PermissionRequest setPermission(int permission) {
		this.permission = permission;
		return this;
	}

	public PermissionRequest setTitle(String title) {
		this.title = title;
		return this;
	}

	public PermissionRequest setContent(String content) {
		this.content = content;
		return this;
	}

	/**
	 * Blocks at most timeOut milliseconds; on timeout it returns anyway and getAction still holds
	 * the earlier value, 0 unless setAction was called.
	 */
	public void waitForResult(long timeOut) {
		cv.block(timeOut);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public void notifyResult(int action) {
		this.action = action;
		// Once opened the variable stays open, so later waits return at once.
		cv.open();
	}

	@Override
	public String getPackage() {
		return pkg;
	}

	@Override
	public int getPermission() {
		return permission;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContent() {
		return content;
	}
}
