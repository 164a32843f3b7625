/*
 * Holds the fixed catalog of guarded capabilities, each a Permission whose id is a single bit,
 * with its string resources, default verdict, allowed verdicts and related Android permission
 * names, and bundles them into groups. Group ids are bit masks. setDisabledPermissions hides
 * capabilities by bit: every group rebuilds its visible arrays and id from its full list, and
 * lookups then see only the survivors. A permission's verdict comes from a supplied trust value,
 * or from its stored default when that value is 0. The static methods share the class lock, so a
 * lookup never runs in the middle of a rebuild.
 */
package com.zenralix.security.service.core;

import android.content.Context;

import com.zenralix.security.service.R;
import com.zenralix.security.service.core.Action.ActionList;

import java.util.ArrayList;

public class Permission extends Element
{

	private final int description,  header_description;
	/**
	 * Both hold Action ids (3 accept, 2 prompt, 1 reject). trustAction starts at 0, the same value
	 * resolveAction reads as no trust given.
	 */
	private int defaultAction, trustAction;

	private final ActionList actionList;

	/**
	 * Android permission names tied to this capability; it is empty for entries built without any,
	 * such as sendMMS and root.
	 */
	private final String[] usePermissions;
	
	public Permission(int id, int name, int desc, int header, int defaultAction, ActionList actionList,
			String... usePermissions) {
		super(id, name);
		this.description = desc;
		this.header_description = header;
		this.defaultAction = defaultAction;
		this.actionList = actionList;
		this.usePermissions = usePermissions;
		this.trustAction = 0;
	}

	public int getDescription() {
		return description;
	}

	public String getDescription(Context context) {
		return context.getString(description);
	}

	public int getHeader() {
		return header_description;
	}

	/**
	 * formatArgs fill the placeholders in the header string resource, as Context.getString(int,
	 * Object...) does.
	 */
	public String getHeader(Context context, Object... formatArgs) {
		return context.getString(header_description, formatArgs);
	}

	public int getDefaultAction() {
		return defaultAction;
	}

	// 0 falls back to the accept action (3)
	public void setDefaultAction(int defaultAction) {
		this.defaultAction = defaultAction == 0 ? 3 : defaultAction;
	}

	public int getTrustAction() {
		return trustAction;
	}

	public void setTrustAction(int trustAction) {
		this.trustAction = trustAction;
	}

	public ActionList getActionList() {
		return actionList;
	}

	/**
	 * A trust of 0 falls back to the stored default, and the resulting id is looked up in this
	 * permission's own list. For example, sendSMS with trust 0 yields Prompt (its default is 2),
	 * and an id the list lacks yields null.
	 */
	public Action resolveAction(int trust) {
		int action = (trust == 0 ? defaultAction : trust);
		return actionList.getAction(action);
	}

	public String[] getUsePermissions() {
		return usePermissions;
	}

	
	/**
	 * Keeps the full permission list and its id fixed, alongside an active set that
	 * disablePermission rebuilds; the getters read only the active set.
	 */
	public static class PermissionGroup extends Element {

		private final Permission[] permissions;
		private Permission[] active_permissions;
		private final int[] permission_ids;
		private int[] active_permission_ids;
		private int activeId;

		public PermissionGroup(int id, int name, Permission... permissions) {
			super(id, name);
			this.permissions = permissions;
			this.permission_ids = new int[this.permissions.length];
			for (int i = 0 ; i < this.permissions.length; ++i)
				permission_ids[i] = this.permissions[i].getId();
			// Until a mask is applied, the active view shares the full arrays.
			active_permission_ids = permission_ids;
			active_permissions = this.permissions;
			activeId = this.id;
		}

		public Permission[] getPermissions() {
			return active_permissions;
		}

		public int[] getPermissionTypes() {
			return active_permission_ids;
		}

		public Permission getPermissionByType(int type) {
			for (int i = 0; i < active_permissions.length; ++i)
				if (active_permissions[i].getId() == type)
					return active_permissions[i];
			return null;
		}

		/**
		 * Returns the masked id rather than the fixed id field, so any caller comparing ids must
		 * use the reduced value.
		 */
		public int getId() {
			return activeId;
		}

		/**
		 * Each call starts from the full arrays, so masks don't accumulate: each call replaces the
		 * previous one, and a mask of 0 restores every permission. A permission is dropped when
		 * its id shares any bit with the mask. The first pass sizes the new arrays and the second
		 * fills them in the original order.
		 */
		public void disablePermission (int disableMask) {

			int count = 0;
			for (int i = 0; i < permission_ids.length; ++i) {
				if ((permission_ids[i] & disableMask) == 0)
					count++;
			}

			active_permission_ids = new int[count];
			active_permissions = new Permission[count];

			int index = 0;
			for (int i = 0; i < permission_ids.length; ++i) {
				if ((permission_ids[i] & disableMask) == 0) {
					active_permission_ids[index] = permission_ids[i];
					active_permissions[index++] = permissions[i];
				}
			}

			// Example: NETWORK_GROUP (128 | 256 = 384) with mask 128 keeps only networkWIFI and
			// reports id 256. Mask 384 empties it and gives id 0, which getAllGroups then skips.
			activeId = id & ~disableMask;
		}
	}


	/**
	 * Each id is a single bit, so it can be tested against group ids and disable masks. The fifth
	 * argument is the default Action id, and every entry offers accept, prompt and reject.
	 */
	private static final Permission
	sendSMS = new Permission(1, R.string.HIPS_Perm_SendSMS, R.string.HIPS_Perm_SendSMS_Desc, R.string.HIPS_Perm_SendSMS_Hint, 2, Action.actionAPR, "android.permission.SEND_SMS"),
	sendMMS = new Permission(524288, R.string.HIPS_Perm_SendMMS, R.string.HIPS_Perm_SendMMS_Desc, R.string.HIPS_Perm_SendMMS_Hint, 2, Action.actionAPR),
	callOut = new Permission(2, R.string.HIPS_Perm_Call, R.string.HIPS_Perm_Call_Desc, R.string.HIPS_Perm_Call_Hint, 2, Action.actionAPR, "android.permission.CALL_PHONE", "android.permission.MODIFY_PHONE_STATE"),
	callState = new Permission(1024, R.string.HIPS_Perm_CallState, R.string.HIPS_Perm_CallState_Desc, R.string.HIPS_Perm_CallState_Hint, 3, Action.actionAPR, "android.permission.PROCESS_OUTGOING_CALLS"),
	callMonitor = new Permission(2048, R.string.HIPS_Perm_CallMonitor, R.string.HIPS_Perm_CallMonitor_Desc, R.string.HIPS_Perm_CallMonitor_Hint, 2, Action.actionAPR, "android.permission.MODIFY_AUDIO_SETTINGS"),

	accessSMS = new Permission(4, R.string.HIPS_Perm_SMS, R.string.HIPS_Perm_SMS_Desc, R.string.HIPS_Perm_SMS_Hint, 2, Action.actionAPR,"android.permission.READ_SMS", "android.permission.WRITE_SMS"),
	accessContact = new Permission(8, R.string.HIPS_Perm_Contact, R.string.HIPS_Perm_Contact_Desc, R.string.HIPS_Perm_Contact_Hint, 2, Action.actionAPR, "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"),
	accessCallLog = new Permission(16, R.string.HIPS_Perm_CallLog, R.string.HIPS_Perm_CallLog_Desc, R.string.HIPS_Perm_CallLog_Hint, 2, Action.actionAPR, "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"),
	accessMMS = new Permission(262144, R.string.HIPS_Perm_MMS, R.string.HIPS_Perm_MMS_Desc, R.string.HIPS_Perm_MMS_Hint, 2, Action.actionAPR,"android.permission.READ_SMS", "android.permission.WRITE_SMS"),
	accessLocation = new Permission(32, R.string.HIPS_Perm_Location, R.string.HIPS_Perm_Location_Desc, R.string.HIPS_Perm_Location_Hint, 2, Action.actionAPR,"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
	accessPhoneID = new Permission(64, R.string.HIPS_Perm_PhoneID, R.string.HIPS_Perm_PhoneID_Desc, R.string.HIPS_Perm_PhoneID_Hint, 3, Action.actionAPR, "android.permission.READ_PHONE_STATE"),

	networkDefault = new Permission(128, R.string.HIPS_Perm_MobileNetwork, R.string.HIPS_Perm_MobileNetwork_Desc, R.string.HIPS_Perm_MobileNetwork_Hint, 3, Action.actionAPR, "android.permission.INTERNET"),
	networkWIFI = new Permission(256, R.string.HIPS_Perm_WIFINetwork, R.string.HIPS_Perm_WIFINetwork_Desc, R.string.HIPS_Perm_WIFINetwork_Hint, 3, Action.actionAPR, "android.permission.INTERNET"),

	videoRecorder = new Permission(4096, R.string.HIPS_Perm_VideoRecorder, R.string.HIPS_Perm_VideoRecorder_Desc, R.string.HIPS_Perm_VideoRecorder_Hint, 2, Action.actionAPR,"android.permission.CAMERA"),
	audioRecorder = new Permission(131072, R.string.HIPS_Perm_AudioRecorder, R.string.HIPS_Perm_AudioRecorder_Desc, R.string.HIPS_Perm_AudioRecorder_Hint, 2, Action.actionAPR, "android.permission.RECORD_AUDIO"),
	root = new Permission(512, R.string.HIPS_Perm_ROOT, R.string.HIPS_Perm_ROOT_Desc, R.string.HIPS_Perm_ROOT_Hint, 2, Action.actionAPR),
	settings = new Permission(8192, R.string.HIPS_Perm_Settings, R.string.HIPS_Perm_Settings_Desc, R.string.HIPS_Perm_Settings_Hint, 3, Action.actionAPR, "android.permission.WRITE_SETTINGS"),



	disableKeyguard = new Permission(8388608, R.string.HIPS_Perm_DisableKeyguard, R.string.HIPS_Perm_DisableKeyguard_Desc, R.string.HIPS_Perm_DisableKeyguard_Hint, 2, Action.actionAPR, "android.permission.DISABLE_KEYGUARD"),

	mobileConnectivity = new Permission(1048576, R.string.HIPS_Perm_Mobile_Connectivity, R.string.HIPS_Perm_Mobile_Connectivity_Desc, R.string.HIPS_Perm_Mobile_Connectivity_Hint, 3, Action.actionAPR, "android.permission.CHANGE_NETWORK_STATE"),
	wifiConnectivity = new Permission(2097152, R.string.HIPS_Perm_WIFI_Connectivity, R.string.HIPS_Perm_WIFI_Connectivity_Desc, R.string.HIPS_Perm_WIFI_Connectivity_Hint, 3, Action.actionAPR, "android.permission.CHANGE_WIFI_STATE"),
	btConnectivity = new Permission(4194304, R.string.HIPS_Perm_Bluetooth_Connectivity, R.string.HIPS_Perm_Bluetooth_Connectivity_Desc, R.string.HIPS_Perm_Bluetooth_Connectivity_Hint, 3, Action.actionAPR, "android.permission.BLUETOOTH_ADMIN");


	/**
	 * A permission can appear both in one of these groups and in ALL_PERMISSIONS. Both hold the
	 * same object, so a default set through one is seen through the other.
	 */
	private static final PermissionGroup
	PRIVACY_GROUP = new PermissionGroup(17191036, R.string.HIPS_Group_DataPrivacy,
			accessSMS, accessContact, accessCallLog, accessLocation, accessPhoneID, audioRecorder, videoRecorder, settings, accessMMS,disableKeyguard),
	SECURITY_GROUP = new PermissionGroup(7867395, R.string.HIPS_Group_Expense, sendSMS, callOut, callState, callMonitor, sendMMS,
			mobileConnectivity, wifiConnectivity, btConnectivity),
			NETWORK_GROUP = new PermissionGroup(128 | 256, R.string.HIPS_Group_Internet, networkDefault, networkWIFI),
			ROOT_GROUP = new PermissionGroup(512, R.string.HIPS_Group_ROOT, root);

	private static final PermissionGroup[] ALL_GROUPS = new PermissionGroup[]{PRIVACY_GROUP, SECURITY_GROUP, NETWORK_GROUP, ROOT_GROUP};
	/**
	 * Has name resource 0 and is not part of ALL_GROUPS: it serves as the flat set of every
	 * permission rather than as a listed group.
	 */
	private static final PermissionGroup ALL_PERMISSIONS = new PermissionGroup(25059327,
			0, sendSMS, callOut, sendMMS, callState, callMonitor, accessSMS, 
			accessMMS, accessContact, accessCallLog, accessLocation, accessPhoneID, networkDefault, networkWIFI, root,
			settings, audioRecorder, videoRecorder, mobileConnectivity, wifiConnectivity, btConnectivity, disableKeyguard);

	/**
	 * The same mask goes to every group and to the flat list so they stay consistent, and it
	 * replaces any mask set earlier.
	 */
	public static final synchronized void setDisabledPermissions(int mask) {
		for (PermissionGroup g : ALL_GROUPS)
			g.disablePermission(mask);
		ALL_PERMISSIONS.disablePermission(mask);
	}

	public static final synchronized ArrayList<PermissionGroup> getAllGroups() {
		ArrayList<PermissionGroup> allGroups = new ArrayList<PermissionGroup>();
		for (PermissionGroup g : ALL_GROUPS)
		{
			// A group whose members are all masked out has id 0 and is left out of the result.
			if (g.getId() != 0)
				allGroups.add(g);
		}
		return allGroups;
	}

	/**
	 * Compares against each group's masked id, so after a mask the caller must pass the reduced
	 * id. For example, NETWORK_GROUP is found by 256, not 384, once 128 is masked.
	 */
	public static final synchronized PermissionGroup getPermissionGroup(int id) {
		for (int i = 0; i < ALL_GROUPS.length; ++i)
		{
			if (ALL_GROUPS[i].getId() == id)
				return ALL_GROUPS[i];
		}
		return null;
	}

	/**
	 * Walks the full list of ALL_PERMISSIONS, not the masked one, so a hidden permission still
	 * gets the new default, and the groups see the change through their shared objects. An action
	 * of 0 is stored as 3.
	 */
	public static final synchronized void setDefaultAction(int id, int action) {
		for (Permission p : ALL_PERMISSIONS.permissions)
			if (p.getId() == id)
				p.setDefaultAction(action);
	}

	public static final synchronized PermissionGroup getAllPermissions() {
		return ALL_PERMISSIONS;
	}
}
