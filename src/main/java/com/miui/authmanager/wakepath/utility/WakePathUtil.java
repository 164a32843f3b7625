/*
 * Builds protobuf messages that describe this app, the device and the exported, intent-filtered
 * components of installed packages, and reads results and config back. getWakePathRequest lists
 * one user's installed packages, re-parses each APK through OverLayWakePathUtil.scanPackage, and
 * turns it via parsePkgInfo and parsePkgCompent into Pkg entries, optionally sleeping between
 * packages. printResponse dumps a WakePathResponse to the log, supportWakePath decides which users
 * qualify, and parseWakePathConfirmWhiteList extracts a per-manufacturer package list from
 * versioned JSON. All methods are static and share no state beyond the debug log builder that
 * parsePkgInfo hands to parsePkgCompent.
 */
package com.miui.authmanager.wakepath.utility;

import android.app.AppGlobals;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.protocol.LBEWakeEntryProto;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.utility.PackageUtil;
import com.miui.authmanager.wakepath.OverLayWakePathUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakePathUtil {
    private static final String TAG = "WakePathUtil";

    /**
     * Numeric codes stored in each Component's type field. parsePkgCompent switches on them to
     * pick the class whose info.exported it reads, so a new code needs a matching case there or
     * its components are never added.
     */
    private class ComponentType {
        static final int BROADCAST_RECEIVER = 1;
        static final int SERVICE            = 2;
        static final int ACTIVITY           = 3;
        static final int CONTENT_PROVIDER   = 4;
    }

    /**
     * Describes this app itself: package name, version name and code, and signature, all taken
     * from PackageUtil; the channel field is also filled with the package name. Returns the
     * unbuilt builder so callers can embed it.
     */
    public static LBEWakeEntryProto.UserIdentityInfo.Builder getUserIdentityInfo(Context context) {
        String selfPackageName = context.getPackageName();
        LBEWakeEntryProto.UserIdentityInfo.Builder
                userIdentityInfo = LBEWakeEntryProto.UserIdentityInfo.newBuilder();

        userIdentityInfo.setPkgName(selfPackageName);
        userIdentityInfo.setVersionName(PackageUtil.getSelfVersion(context));
        userIdentityInfo.setVersionCode(PackageUtil.getAppVersionCode(context.getPackageManager(), selfPackageName));
        userIdentityInfo.setChannel(context.getPackageName());
        userIdentityInfo.setSignatureMD5(PackageUtil.getAppSignature(context.getPackageManager(), selfPackageName));


        return userIdentityInfo;
    }

    /**
     * Collects device identifiers and locale data from DeviceUtil's static values, plus the
     * language of the locale in the context's current resource configuration.
     */
    public static LBEWakeEntryProto.UserDeviceInfo.Builder getUserDeviceInfo(Context context) {
        LBEWakeEntryProto.UserDeviceInfo.Builder userDeviceInfo = LBEWakeEntryProto.UserDeviceInfo.newBuilder();
        userDeviceInfo.setAndroidId(DeviceUtil.ANDROID_ID);
        userDeviceInfo.setDeviceCountry(DeviceUtil.getRegion());
        userDeviceInfo.setLocalLanguage(DeviceUtil.getLocalLanguage());
        userDeviceInfo.setNetworkCountry(DeviceUtil.getNetworkCountry());
        userDeviceInfo.setConfigLanguage(context.getResources().getConfiguration().locale.getLanguage());
        userDeviceInfo.setDeviceVendor(DeviceUtil.VENDOR);
        userDeviceInfo.setDeviceModel(DeviceUtil.MODEL);
        userDeviceInfo.setFingerprint(DeviceUtil.BUILD_FINGERPRINT);
        userDeviceInfo.setSdkInt(DeviceUtil.SDK_INT);

        return userDeviceInfo;
    }

    /**
     * Returns null when no package manager is available, when the installed package list cannot be
     * fetched for userId, or when a sleep between packages is interrupted, which discards the
     * partly filled request. Packages that fail to parse are logged and left out rather than
     * aborting the request.
     */
    public static LBEWakeEntryProto.WakePathRequest.Builder getWakePathRequest(Context context, boolean isNeedFliterSysApp, int intervalMs, int userId) {
        PackageManager packageManager = context.getPackageManager();
        LBEWakeEntryProto.WakePathRequest.Builder wakePathRequest = null;
        if (packageManager == null) {
            Log.e(TAG, "getWakePathRequest: packageManager == null");
        } else {
            wakePathRequest = LBEWakeEntryProto.WakePathRequest.newBuilder();
            wakePathRequest.setIdentityInfo(getUserIdentityInfo(context));
            wakePathRequest.setDeviceInfo(getUserDeviceInfo(context));

            List<PackageInfo> installedPkgInfoList = null;
            try {
                // Queries the system package service with an explicit userId; GET_SIGNATURES fills
                // the signatures array read below.
                installedPkgInfoList = AppGlobals.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES, userId).getList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (installedPkgInfoList != null) {
                for (PackageInfo installedPkg : installedPkgInfoList) {
                    // System apps are skipped only when the caller asks. Skipped packages also
                    // skip the sleep below, so the delay applies only to packages that were
                    // processed.
                    if (PackageUtil.isSystemApp(installedPkg.applicationInfo) && isNeedFliterSysApp) {
                        continue;
                    }

                    String path = installedPkg.applicationInfo.sourceDir;

                    if (DeviceUtil.IS_DEBUGABLE) {
                        Log.i(TAG, "getWakePathRequest: packageName=" + installedPkg.packageName + " sourceDir=" + path);
                    }
                    // Re-parses the APK at sourceDir to get its components with their intent
                    // filters for parsePkgInfo.
                    PackageParser.Package
                            packageParsed = OverLayWakePathUtil.scanPackage(path, PackageManager.GET_SIGNATURES);

                    if (packageParsed != null) {
                        // Only the first signer's signature, as a character string, is sent for
                        // the package.
                        LBEWakeEntryProto.Pkg.Builder pkg = WakePathUtil.parsePkgInfo(packageParsed, installedPkg.signatures[0].toCharsString());

                        if (pkg != null) {
                            wakePathRequest.addPkgs(pkg);
                        } else {
                            Log.e(TAG, "getWakePathRequest,parsePkgInfo ==null");
                        }
                    } else {
                        Log.e(TAG, "getWakePathRequest,scanPackage ==null");
                    }

                    // Throttles the scan: with intervalMs 50 and 200 processed packages, the loop
                    // sleeps about 10 seconds in total. Zero or a negative value turns the pause
                    // off.
                    if (intervalMs > 0) {
                        try {
                            Thread.sleep(intervalMs);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
            } else {
                wakePathRequest = null;
            }
        }
        return wakePathRequest;
    }

    /**
     * Appends one Component for each exported entry that declares intent filters, recording its
     * class name, the given type code and every action of every filter. When debug logging is on,
     * the log builder gets one line per field. Returns pkg unchanged if pkg or components is null.
     */
    private static LBEWakeEntryProto.Pkg.Builder parsePkgCompent(LBEWakeEntryProto.Pkg.Builder pkg,
            ArrayList<? extends PackageParser.Component> components,
            int    componentType,
            StringBuilder log) {
        if (pkg == null || components == null) {
            Log.e(TAG, "parsePkgCompent: invalid parameter. pkg=" + pkg + " components=" + components + " componentType=" + componentType);
            return pkg;
        }

        // Walks components, filters and actions from the end, so entries land in the builder in
        // reverse of the parsed order; for example, actions A, B in one filter are stored as B, A.
        for (int i = components.size() - 1; i >= 0; --i) {
            // Components with no intent filters are skipped even if exported.
            if (components.get(i).intents == null) {
                continue;
            }

            LBEWakeEntryProto.Component.Builder compBuilder = LBEWakeEntryProto.Component.newBuilder();
            compBuilder.setClassName(components.get(i).className);
            compBuilder.setType(componentType);

            for (int j = components.get(i).intents.size() - 1; j >= 0; --j) {
                IntentFilter intentFilter = (IntentFilter) components.get(i).intents.get(j);

                for (int k = intentFilter.countActions() - 1; k >= 0; --k) {
                    compBuilder.addIntentActions(intentFilter.getAction(k));
                }
            }

            // An unknown componentType leaves isExported false, so the component is dropped.
            boolean isExported = false;
            switch (componentType) {
            case ComponentType.ACTIVITY:
                isExported = ((PackageParser.Activity)components.get(i)).info.exported;
                break;

            case ComponentType.BROADCAST_RECEIVER:
                // Receivers are parsed as PackageParser.Activity entries, hence the same cast as
                // for activities.
                isExported = ((PackageParser.Activity)components.get(i)).info.exported;
                break;

            case ComponentType.SERVICE:
                isExported = ((PackageParser.Service)components.get(i)).info.exported;
                break;

            case ComponentType.CONTENT_PROVIDER:
                isExported = ((PackageParser.Provider)components.get(i)).info.exported;
                break;

            }
            if (isExported) {
                pkg.addComponents(compBuilder);

                if (null != log) {
                    if (compBuilder.hasClassName()) {
                        log.append("Component:" + "ClassName=" + compBuilder.getClassName());
                        log.append("\n");
                    }
                    if (compBuilder.hasType()) {
                        log.append("Component:" + "Type=" + compBuilder.getType());
                        log.append("\n");
                    }
                    for (int k = compBuilder.getIntentActionsCount() - 1; k >= 0; --k) {
                        log.append("Component:" + "action=" + compBuilder.getIntentActions(k));
                        log.append("\n");
                    }
                }
            }
        }

        return pkg;
    }

    /**
     * Returns null only for a null pkgInfo. Otherwise it returns a Pkg with the name, the given
     * signature string, the version code and the exported components of receivers, services,
     * activities and providers, in that order. On debuggable builds the details gathered along the
     * way go out as a single log entry at the end.
     */
    public static LBEWakeEntryProto.Pkg.Builder parsePkgInfo(PackageParser.Package pkgInfo, String signatureMD5) {
        if (pkgInfo == null) {
            Log.i(TAG, "getPkgInfo end pkgInfo==null");
            return null;
        }

        LBEWakeEntryProto.Pkg.Builder pkg = LBEWakeEntryProto.Pkg.newBuilder();
        StringBuilder log = null;
        if (DeviceUtil.IS_DEBUGABLE) {
            log = new StringBuilder("getPkgInfo");
        }

        pkg.setPkgName(pkgInfo.packageName);
        pkg.setSignatureMD5(signatureMD5);
        pkg.setVersionCode(pkgInfo.mVersionCode);

        if (null != log) {
            if (pkg.hasPkgName()) {
                log.append("PkgName=" + pkg.getPkgName());
                log.append("\n");
            }
            if (pkg.hasSignatureMD5()) {
                log.append("SignatureMD5=" + pkg.getSignatureMD5());
                log.append("\n");
            }
            if (pkg.hasVersionCode()) {
                log.append("VersionCode=" + pkg.getVersionCode());
                log.append("\n");
            }
        }

        if (pkgInfo.receivers != null) {
            pkg = parsePkgCompent(pkg, pkgInfo.receivers, ComponentType.BROADCAST_RECEIVER, log);
        }

        if (pkgInfo.services != null) {
            pkg = parsePkgCompent(pkg, pkgInfo.services, ComponentType.SERVICE, log);
        }

        if (pkgInfo.activities != null) {
            pkg = parsePkgCompent(pkg, pkgInfo.activities, ComponentType.ACTIVITY, log);
        }

        if (pkgInfo.providers != null) {
            pkg = parsePkgCompent(pkg, pkgInfo.providers, ComponentType.CONTENT_PROVIDER, log);
        }

        if (null != log) {
            Log.i(TAG, log.toString());
        }

        return pkg;
    }

    /**
     * Logs the status and entry count, then one block per wake entry with its id, name, optional
     * recommend and description fields, and each call-list and rule-list item. A null response
     * logs nothing.
     */
    public static void printResponse(LBEWakeEntryProto.WakePathResponse wakePathResponse) {
        if (wakePathResponse == null) {
            return;
        }
        Log.i(TAG, "printResponse:" + " status:" + wakePathResponse.getStatus() + "\n");
        Log.i(TAG, "printResponse:"
                + "len(wakeinfos):" + wakePathResponse.getWakeInfosCount() + "\n");
        if (wakePathResponse.getWakeInfosCount() > 0) {
            List<LBEWakeEntryProto.WakeEntryInfo> wakeEntryInfos
            = wakePathResponse.getWakeInfosList();

            for (LBEWakeEntryProto.WakeEntryInfo wakeEntryInfo : wakeEntryInfos) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("==============================================================\n");
                // %-5s only sets a minimum width, so longer labels such as description are printed
                // without padding.
                stringBuilder.append(String.format("%-5s  :  %s\n", "id", wakeEntryInfo.getId()));
                stringBuilder.append(String.format("%-5s  :  %s\n", "name", wakeEntryInfo.getName()));

                if (wakeEntryInfo.hasRecommend()) {
                    stringBuilder.append(String.format("%-5s  :  %s\n", "recommend", wakeEntryInfo.getRecommend()));
                }

                if (wakeEntryInfo.hasDescription()) {
                    stringBuilder.append(String.format("%-5s  :  %s\n", "description", wakeEntryInfo.getDescription()));
                }

                stringBuilder.append("callList:\n");
                List<LBEWakeEntryProto.CallListInfo> callListInfos = wakeEntryInfo.getCallListList();
                for (LBEWakeEntryProto.CallListInfo callListInfo : callListInfos) {
                    stringBuilder.append(String.format("%-10s  :  %s\n", "callerPkgName", callListInfo.getCallerPkgName()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "calleePkgName", callListInfo.getCalleePkgName()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "calleeClassName", callListInfo.getCalleeClassName()));

                    if (callListInfo.hasAction()) {
                        stringBuilder.append(String.format("%-10s  :  %s\n", "action", callListInfo.getAction()));
                    }
                    stringBuilder.append("************************************************************\n");
                }

                stringBuilder.append("ruleList:\n");
                List<LBEWakeEntryProto.RuleListInfo> ruleListInfos = wakeEntryInfo.getRuleListList();
                for (LBEWakeEntryProto.RuleListInfo ruleListInfo : ruleListInfos) {
                    stringBuilder.append(String.format("%-10s  :  %s\n", "callerExpress", ruleListInfo.getCallerExpress()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "calleeExpress", ruleListInfo.getCalleeExpress()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "classNameExpress", ruleListInfo.getClassNameExpress()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "actionExpress", ruleListInfo.getActionExpress()));
                    stringBuilder.append(String.format("%-10s  :  %s\n", "wakeType", ruleListInfo.getWakeType()));
                    stringBuilder.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
                }

                Log.i(TAG, stringBuilder.toString());
            }
        }
    }

    /**
     * The owner user always qualifies. Any other user qualifies only when it equals the
     * second_user_id secure setting read for the owner; for example, userId 10 passes only if that
     * setting is 10, and an unset setting (USER_NULL) rejects every non-owner user.
     */
    public static boolean supportWakePath(Context context, int userId) {
        if (userId != UserHandle.USER_OWNER) {
            int secondUserId = Settings.Secure.getIntForUser(context.getContentResolver(), "second_user_id", UserHandle.USER_NULL,
                    UserHandle.USER_OWNER);
            if (secondUserId == UserHandle.USER_NULL || secondUserId != userId) {
                return false;
            }
        }

        return true;
    }
	
	/**
	 * Returns null when response or manufacturer is empty, when the JSON lacks version, or, for
	 * version 1, when it lacks the manufacturer key; any other version yields an empty list. For
	 * version 1 it keeps the non-empty strings of the manufacturer's array in order and without
	 * duplicates, so {"version":1,"m":["a","","a","b"]} with manufacturer m gives [a, b].
	 */
	public static List<String> parseWakePathConfirmWhiteList(String response, String manufacturer) {

		List<String> whiteList = null;

		if (!TextUtils.isEmpty(response) && !TextUtils.isEmpty(manufacturer)) {
			whiteList = new ArrayList<String>();

			try {
				JSONObject json = new JSONObject(response);

				if (!json.has("version")) {
					whiteList = null;
				} else {

					switch (json.getInt("version")) {

						case 1: {

							if (!json.has(manufacturer)) {
								whiteList = null;
							} else {

								JSONArray array = json.getJSONArray(manufacturer);
								String pkg = null;

								if (array == null) {
									whiteList = null;
								} else {

									for (int i = 0; i < array.length(); ++i) {
										pkg = array.getString(i);
										if (!TextUtils.isEmpty(pkg) && !whiteList.contains(pkg)) {
											whiteList.add(pkg);
										}
									}

								}
							}

							break;
						}
					}

				}
			} catch (Exception e) {
				// On a parse or type error the list built so far is returned: empty if the JSON or
				// its version fails to read, partial if reading a later array element fails.
				Log.e(TAG, "parseWakePathConfirmWhiteList", e);
			}
		}

		return whiteList;
	}
}
