/*
 * Defines each guarded permission as an enum constant with a single-bit long id, name and
 * description string resources, a default action, the ActionList offered to the user, and related
 * platform permission strings. The default action comes from the matching DefaultAction entry,
 * which picks one of three values from the build flags. That value is fixed once, when the class
 * initializes. Static helpers map single-bit ids, or arrays of them, back to constants, and test
 * particular bits as critical or as always noticed in prompts.
 */
package com.zenralix.security.sdk;

import android.content.Context;

import com.zenralix.security.miui.R;
import com.zenralix.security.sdk.Action.ActionList;

import java.util.ArrayList;

import miui.os.Build;

public enum Permission {
	/**
	 * Each id is one bit of the long permission mask. Ids must stay distinct, because a lookup by
	 * id returns the first matching constant in declaration order.
	 */
	sendSMS(
		0x1L,
		R.string.HIPS_Perm_SendSMS,
		R.string.HIPS_Perm_SendSMS_Desc,
		DefaultAction.PERM_SENDSMS.getDefaultAction(),
		DefaultAction.PERM_SENDSMS.getActionList(),
		"android.permission.SEND_SMS"),
	/**
	 * Several constants share a platform permission string (INTERNET here, and also for
	 * networkDefault and networkWIFI), so strings do not map one-to-one to constants.
	 */
	sendMMS(
		0x80000L,
		R.string.HIPS_Perm_SendMMS,
		R.string.HIPS_Perm_SendMMS_Desc,
		DefaultAction.PERM_SENDMMS.getDefaultAction(),
		DefaultAction.PERM_SENDMMS.getActionList(),
		"android.permission.INTERNET"),
	/**
	 * Lists two platform permissions; getUsePermissions returns them in the order given here.
	 */
	callOut(
		0x2L,
		R.string.HIPS_Perm_Call,
		R.string.HIPS_Perm_Call_Desc,
		DefaultAction.PERM_CALLPHONE.getDefaultAction(),
		DefaultAction.PERM_CALLPHONE.getActionList(),
		"android.permission.CALL_PHONE",
		"android.permission.MODIFY_PHONE_STATE"),
	callState(
		0x400L,
		R.string.HIPS_Perm_CallState,
		R.string.HIPS_Perm_CallState_Desc,
		DefaultAction.PERM_CALLSTATE.getDefaultAction(),
		DefaultAction.PERM_CALLSTATE.getActionList(),
		"android.permission.PROCESS_OUTGOING_CALLS"),
	callMonitor(
		0x800L,
		R.string.HIPS_Perm_CallMonitor,
		R.string.HIPS_Perm_CallMonitor_Desc,
		DefaultAction.PERM_CALLMONITOR.getDefaultAction(),
		DefaultAction.PERM_CALLMONITOR.getActionList(),
		"android.permission.MODIFY_AUDIO_SETTINGS"),
	accessSMS(
		0x4L,
		R.string.HIPS_Perm_SMS,
		R.string.HIPS_Perm_SMS_Desc,
		DefaultAction.PERM_SMSDB.getDefaultAction(),
		DefaultAction.PERM_SMSDB.getActionList(),
		"android.permission.WRITE_SMS"),
	accessContact(
		0x8L,
		R.string.HIPS_Perm_Contact,
		R.string.HIPS_Perm_Contact_Desc,
		DefaultAction.PERM_CONTACT.getDefaultAction(),
		DefaultAction.PERM_CONTACT.getActionList(),
		"android.permission.WRITE_CONTACTS"),
	accessCallLog(
		0x10L,
		R.string.HIPS_Perm_CallLog,
		R.string.HIPS_Perm_CallLog_Desc,
		DefaultAction.PERM_CALLLOG.getDefaultAction(),
		DefaultAction.PERM_CALLLOG.getActionList(),
		"android.permission.WRITE_CONTACTS"),
	accessMMS(
		0x40000L,
		R.string.HIPS_Perm_MMS,
		R.string.HIPS_Perm_MMS_Desc,
		DefaultAction.PERM_MMSDB.getDefaultAction(),
		DefaultAction.PERM_MMSDB.getActionList(),
		"android.permission.WRITE_SMS"),
	accessLocation(
		0x20L,
		R.string.HIPS_Perm_Location,
		R.string.HIPS_Perm_Location_Desc,
		DefaultAction.PERM_LOCATION.getDefaultAction(),
		DefaultAction.PERM_LOCATION.getActionList(),
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.ACCESS_FINE_LOCATION"),
	accessPhoneID(
		0x40L,
		R.string.HIPS_Perm_PhoneID,
		R.string.HIPS_Perm_PhoneID_Desc,
		DefaultAction.PERM_PHONEINFO.getDefaultAction(),
		DefaultAction.PERM_PHONEINFO.getActionList(),
		"android.permission.READ_PHONE_STATE"),
	networkDefault(
		0x80L,
		R.string.HIPS_Perm_MobileNetwork,
		R.string.HIPS_Perm_MobileNetwork_Desc,
		DefaultAction.PERM_NETDEFAULT.getDefaultAction(),
		DefaultAction.PERM_NETDEFAULT.getActionList(),
		"android.permission.INTERNET"),
	networkWIFI(
		0x100L,
		R.string.HIPS_Perm_WIFINetwork,
		R.string.HIPS_Perm_WIFINetwork_Desc,
		DefaultAction.PERM_NETWIFI.getDefaultAction(),
		DefaultAction.PERM_NETWIFI.getActionList(),
		"android.permission.INTERNET"),
	videoRecorder(
		0x1000L,
		R.string.HIPS_Perm_VideoRecorder,
		R.string.HIPS_Perm_VideoRecorder_Desc,
		DefaultAction.PERM_VIDEO_RECORDER.getDefaultAction(),
		DefaultAction.PERM_VIDEO_RECORDER.getActionList(),
		"android.permission.CAMERA"),
	audioRecorder(
		0x20000L,
		R.string.HIPS_Perm_AudioRecorder,
		R.string.HIPS_Perm_AudioRecorder_Desc,
		DefaultAction.PERM_AUDIO_RECORDER.getDefaultAction(),
		DefaultAction.PERM_AUDIO_RECORDER.getActionList(),
		"android.permission.RECORD_AUDIO"),
	/**
	 * With no permission strings given, the varargs parameter gets an empty array, not null, so
	 * getUsePermissions returns a zero-length array for root and postNotification.
	 */
	root(
		0x200L,
		R.string.HIPS_Perm_ROOT,
		R.string.HIPS_Perm_ROOT_Desc,
		DefaultAction.PERM_ROOT.getDefaultAction(),
		DefaultAction.PERM_ROOT.getActionList()),
	settings(
		0x2000L,
		R.string.HIPS_Perm_Settings,
		R.string.HIPS_Perm_Settings_Desc,
		DefaultAction.PERM_SETTINGS.getDefaultAction(),
		DefaultAction.PERM_SETTINGS.getActionList(),
		"android.permission.WRITE_SETTINGS"),
	disableKeyguard(
		0x800000L,
		R.string.HIPS_Perm_DisableKeyguard,
		R.string.HIPS_Perm_DisableKeyguard_Desc,
		DefaultAction.PERM_DISABLE_KEYGUARD.getDefaultAction(),
		DefaultAction.PERM_DISABLE_KEYGUARD.getActionList(),
		"android.permission.DISABLE_KEYGUARD"),
	mobileConnectivity(
		0x100000L,
		R.string.HIPS_Perm_Mobile_Connectivity,
		R.string.HIPS_Perm_Mobile_Connectivity_Desc,
		DefaultAction.PERM_MOBILE_CONNECTIVITY.getDefaultAction(),
		DefaultAction.PERM_MOBILE_CONNECTIVITY.getActionList(),
		"android.permission.CHANGE_NETWORK_STATE"),
	wifiConnectivity(
		0x200000L,
		R.string.HIPS_Perm_WIFI_Connectivity,
		R.string.HIPS_Perm_WIFI_Connectivity_Desc,
		DefaultAction.PERM_WIFI_CONNECTIVITY.getDefaultAction(),
		DefaultAction.PERM_WIFI_CONNECTIVITY.getActionList(),
		"android.permission.CHANGE_WIFI_STATE"),
	btConnectivity(
		0x400000L,
		R.string.HIPS_Perm_Bluetooth_Connectivity,
		R.string.HIPS_Perm_Bluetooth_Connectivity_Desc,
		DefaultAction.PERM_BT_CONNECTIVITY.getDefaultAction(),
		DefaultAction.PERM_BT_CONNECTIVITY.getActionList(),
		"android.permission.BLUETOOTH_ADMIN"),
	autoStart(
		0x4000L,
		R.string.HIPS_Perm_AutoStart,
		R.string.HIPS_Perm_AutoStart_Desc,
		DefaultAction.PERM_AUTOSTART.getDefaultAction(),
		DefaultAction.PERM_AUTOSTART.getActionList(),
		"android.permission.RECEIVE_BOOT_COMPLETED"),
	postNotification(
		0x8000L,
		R.string.HIPS_Perm_Notification,
		R.string.HIPS_Perm_Notification_Desc,
		DefaultAction.PERM_NOTIFICATION.getDefaultAction(),
		DefaultAction.PERM_NOTIFICATION.getActionList()),
	accessCalendar(
		0x1000000L,
		R.string.HIPS_Perm_Calendar,
		R.string.HIPS_Perm_Calendar_Desc,
		DefaultAction.PERM_CALENDAR.getDefaultAction(),
		DefaultAction.PERM_CALENDAR.getActionList(),
		"android.permission.READ_CALENDAR",
		"android.permission.WRITE_CALENDAR"),
	systemAlert(
		0x2000000L,
		R.string.HIPS_Perm_SystemAlert,
		R.string.HIPS_Perm_SystemAlert_Desc,
		DefaultAction.PERM_SYSTEMALERT.getDefaultAction(),
		DefaultAction.PERM_SYSTEMALERT.getActionList(),
		"android.permission.SYSTEM_ALERT_WINDOW"),
	wakeLock(
		0x4000000L,
		R.string.HIPS_Perm_Wakelock,
		R.string.HIPS_Perm_Wakelock_Desc,
		DefaultAction.PERM_WAKELOCK.getDefaultAction(),
		DefaultAction.PERM_WAKELOCK.getActionList(),
		"android.permission.WAKE_LOCK"),
	readSMS(
		0x10000000L,
		R.string.HIPS_Perm_Read_SMS,
		R.string.HIPS_Perm_Read_SMS_Desc,
		DefaultAction.PERM_READSMS.getDefaultAction(),
		DefaultAction.PERM_READSMS.getActionList(),
		"android.permission.READ_SMS",
		"android.permission.RECEIVE_SMS"),
	readMMS(
		0x20000000L,
		R.string.HIPS_Perm_Read_MMS,
		R.string.HIPS_Perm_Read_MMS_Desc,
		DefaultAction.PERM_READMMS.getDefaultAction(),
		DefaultAction.PERM_READMMS.getActionList(),
		"android.permission.READ_SMS",
		"android.permission.RECEIVE_MMS"),
	readCallLog(
		0x40000000L,
		R.string.HIPS_Perm_Read_Call_Log,
		R.string.HIPS_Perm_Read_Call_Log_Desc,
		DefaultAction.PERM_READCALLLOG.getDefaultAction(),
		DefaultAction.PERM_READCALLLOG.getActionList(),
		"android.permission.READ_CONTACTS"),
	/**
	 * The L suffix keeps bit 31 positive. As an int literal, 0x80000000 is negative and would
	 * widen to 0xFFFFFFFF80000000L, which matches no single-bit mask.
	 */
	readContact(
		0x80000000L,
		R.string.HIPS_Perm_Read_Contact,
		R.string.HIPS_Perm_Read_Contact_Desc,
		DefaultAction.PERM_READCONTACT.getDefaultAction(),
		DefaultAction.PERM_READCONTACT.getActionList(),
		"android.permission.READ_CONTACTS"),
	/**
	 * Bit 32 does not fit in an int, so this id works only in long masks. isNeedAddPermission
	 * tests for exactly this bit.
	 */
	xiaomiAccount(
		0x100000000L,
		R.string.HIPS_Perm_Xiaomi_Account,
		R.string.HIPS_Perm_Xiaomi_Account_Desc,
		DefaultAction.PERM_READCONTACT.getDefaultAction(),
		DefaultAction.PERM_READCONTACT.getActionList());
	private long id;
	private int name;
	private final int description;
	private int defaultAction;
	private final ActionList actionList;
	/**
	 * Platform permission strings tied to this constant; never null, but may be empty.
	 */
	private final String[] usePermissions;

	/**
	 * These are assigned only after all enum constants are constructed, so constant constructors
	 * must not depend on them.
	 */
	private static final boolean isCTADevice = Build.IS_CTA_BUILD;
	private static final boolean isCTSDevice = Build.IS_CTS_BUILD;

	/**
	 * defaultAction arrives already resolved by DefaultAction. It therefore reflects the build
	 * flags at class initialization and never changes afterwards.
	 */
	Permission(long id, int name, int desc, int defaultAction,
			ActionList actionList, String... usePermissions) {
		this.id = id;
		this.name = name;
		this.description = desc;
		this.defaultAction = defaultAction;
		this.actionList = actionList;
		this.usePermissions = usePermissions;
	}

	public int getDescription() {
		return description;
	}

	public String getDescription(Context context) {
		return context.getString(this.description);
	}

	public long getId() {
		return id;
	}

	public int getName() {
		return this.name;
	}

	public String getName(Context context) {
		return context.getString(this.name);
	}

	public int getDefaultAction() {
		return this.defaultAction;
	}

	public ActionList getActionList() {
		return this.actionList;
	}

	public String[] getUsePermissions() {
		// Returns the internal array, not a copy, so callers must not write to it.
		return this.usePermissions;
	}

	/**
	 * Compares the whole value, so only a single-bit id finds a constant; a combined mask such as
	 * 0x3 (sendSMS | callOut) gives null.
	 */
	public static Permission getPermissionByType(long type) {
		for (Permission permission : Permission.values()) {
			if (permission.getId() == type) {
				return permission;
			}
		}

		return null;
	}

	/**
	 * Results follow enum declaration order, not the order of types, and the break adds each
	 * constant at most once. For example, types {0x2, 0x1, 0x2} yields [sendSMS, callOut]. An
	 * empty array yields an empty list, and a null array throws.
	 */
	public static ArrayList<Permission> getPermissionsByTypes(long[] types) {
		ArrayList<Permission> permissions = new ArrayList<Permission>();
		for (Permission permission : Permission.values()) {
			long id = permission.getId();
			for (long type : types) {
				if (id == type) {
					permissions.add(permission);
					break;
				}
			}
		}

		return permissions;
	}

	/**
	 * Tests for exactly one bit, not a combined mask. It is true for callOut, networkWIFI,
	 * networkDefault, sendSMS, sendMMS, audioRecorder and videoRecorder.
	 */
	public final static synchronized boolean isCriticalPermission(long permMask) {
		return permMask == 0x2 || permMask == 0x100 || permMask == 0x80
				|| permMask == 0x1 || permMask == 0x80000 || permMask == 0x20000
				|| permMask == 0x1000;
	}

	/**
	 * Exact-match test for callOut, sendSMS and sendMMS; a mask that combines any of them with
	 * another bit returns false.
	 */
	public final static boolean isAlwaysNoticeInPromptPermission(long permMask) {
		return permMask == 0x2 || permMask == 0x1 || permMask == 0x80000;
	}
	
	public final static boolean isNeedAddPermission(long permMask) {
		// True only for the 0x100000000L bit used by xiaomiAccount.
		return permMask == 0x100000000L;
	}

	public static boolean isCTABuild() {
		return Permission.isCTADevice;
	}

	public static boolean isCTSBuild() {
		return Permission.isCTSDevice;
	}
	
	/**
	 * Holds each permission's action list and three default action ids, one each for normal, CTA
	 * and CTS builds. Every default should be an id in its own list, because ActionList.getAction
	 * returns null for any other id.
	 */
	enum DefaultAction {
		/**
		 * The arguments after the list are the normal, CTA and CTS defaults, in that order.
		 */
		PERM_SENDSMS(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_SENDMMS(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_CALLPHONE(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_CALLSTATE(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_CALLMONITOR(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_SMSDB(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_CONTACT(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_CALLLOG(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_MMSDB(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_LOCATION(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_PHONEINFO(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_NETDEFAULT(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_NETWIFI(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_VIDEO_RECORDER(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_AUDIO_RECORDER(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_ROOT(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_SETTINGS(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_DISABLE_KEYGUARD(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		/**
		 * Its defaults differ by build: ACCEPT on normal and CTS builds, PROMPT on CTA builds.
		 */
		PERM_MOBILE_CONNECTIVITY(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_PROMPT, Action.ACTION_ACCEPT),
		PERM_WIFI_CONNECTIVITY(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_PROMPT, Action.ACTION_ACCEPT),
		PERM_BT_CONNECTIVITY(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_PROMPT, Action.ACTION_ACCEPT),
		/**
		 * Uses the two-choice list, so its default must be ACCEPT or REJECT; PROMPT is not
		 * offered.
		 */
		PERM_AUTOSTART(Action.actionAR, Action.ACTION_REJECT, Action.ACTION_REJECT, Action.ACTION_REJECT),
		PERM_NOTIFICATION(Action.actionAR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_CALENDAR(Action.actionAPR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_SYSTEMALERT(Action.actionAR, Action.ACTION_REJECT, Action.ACTION_REJECT, Action.ACTION_REJECT),
		PERM_WAKELOCK(Action.actionAR, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT, Action.ACTION_ACCEPT),
		PERM_READSMS(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_READMMS(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_READCALLLOG(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_READCONTACT(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT),
		PERM_XIAOMI_ACCOUNT(Action.actionAPR, Action.ACTION_PROMPT, Action.ACTION_PROMPT, Action.ACTION_PROMPT);

		private ActionList actionList;
		private int normalDefaultAction;
		private int CTADefaultAction;
		private int CTSDefaultAction;
		/**
		 * DefaultAction keeps its own copies of the flags. Permission's flags are assigned only
		 * after all Permission constants are built, so reading them from getDefaultAction during
		 * that construction would still give false.
		 */
		private static final boolean isCTADevice = Build.IS_CTA_BUILD;
		private static final boolean isCTSDevice = Build.IS_CTS_BUILD;

		DefaultAction(ActionList actionList, int normalDefaultAction,
				int CTADefaultAction, int CTSDefaultAction) {
			this.actionList = actionList;
			this.normalDefaultAction = normalDefaultAction;
			this.CTADefaultAction = CTADefaultAction;
			this.CTSDefaultAction = CTSDefaultAction;
		}

		public ActionList getActionList() {
			return this.actionList;
		}

		/**
		 * CTA is checked first, so when both flags are set the CTA value wins. For example,
		 * PERM_BT_CONNECTIVITY returns PROMPT on such a build.
		 */
		public int getDefaultAction() {
			if (isCTADevice) {
				return CTADefaultAction;
			} else if (isCTSDevice) {
				return CTSDefaultAction;
			} else {
				return normalDefaultAction;
			}
		}
	}
}
