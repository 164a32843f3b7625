/*
 * Callbacks through which the SDK tells its host about app installs and removals, permission and
 * trust changes, ad-block and adware changes, notifications, intercepted function calls, opened
 * files, event logs and status changes.
 */
package com.zenralix.security.service.core.sdk;

import android.content.pm.PackageInfo;

import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.sdk.dao.AppAdware;
import com.zenralix.security.service.core.sdk.dao.AppNotification;
import com.zenralix.security.service.core.sdk.dao.AppPermission;

import java.util.List;

public interface SDKEventListener {
	// 权限
	public void OnAppInstalled(PackageInfo pi, AppPermission permission,
			AppNotification notification, AppAdware adware);

	public void OnPermissionChange(String packageName, AppPermission perm,
			int permissionId);

	public void OnTrustChange(String pkg, AppPermission perm);

	/**
	 * Receives package names as varargs, so a call may carry any number of them, including none.
	 */
	public void OnAppInstalledBatch(String... packageList);

	public void OnAppUninstalled(String packageName);

	/**
	 * The requester's waitForResult returns when notifyResult is called on this request or its
	 * timeout runs out, so answering the prompt means calling notifyResult.
	 */
	public void OnProcessRequest(PermissionRequest request);

	// 广告
	public void OnAdBlockConfigChange(String pkg, int type);

	public void OnAdwareActionChange(String pkg, AppAdware adware);

	public void OnAdwarePackageChange(String pkg, AppAdware adware);

	// 通知
	public void OnNewNotification(String pkg, long category, int action, byte[] renderedIcon);

	public void OnCancelNotification(String pkg, int id, String tag);

	public void OnNotificationCategoryChange(String pkg,
			AppNotification notification);

	public void OnNotificationActionChange(String pkg,
			AppNotification notification);

	// 系统
	public void OnReportFunctionCall(int uid, int pid, int tid,
			String processName, String threadName, String packageName,
			String trace, int event, String[] eventData);
	
	//文件
	public void reportOpenFileDirs(String packageName,List<String> paths);

	// 日志
	public void OnEventOccured(EventLog event);

	public boolean recordAllCriticalEvents();

	// 状态
	public void OnSDKStatusChanged(SDKMessage message);
}
