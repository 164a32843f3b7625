/*
 * Starts and stops the HIPS core through one of the loaders, chosen by name ("builtin" through the
 * OS service secloader, "rootfree" through secrootfree, "root" through su), and keeps the shared
 * SDKMessage up to date, broadcasting it after each change. A started core registers its loader
 * service "secloader2"; the manager keeps it and its system server in the message and hands it the
 * controller that decides the guarded calls, and takes the controller back on stop. Runs on the
 * monitor's thread.
 */
package com.zenralix.security.service.core.sdk.loader;

import Reflection.android.os.ServiceManager;

import android.content.Context;
import android.os.SystemClock;

import com.zenralix.security.service.core.controller.IHIPSController;
import com.zenralix.security.service.core.loader2.internal.ILoaderServiceEx;
import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;

public class SDKLoaderManager {

	/**
	 * Set from another thread to give up a start that has not finished.
	 */
	public static class CancellationSignal {
		public volatile boolean canceled = false;
	}

	private static LoaderInterface[] createLoaders() {
		return new LoaderInterface[] { new BuiltInLoader(), new RootFreeLoader(), new RootLoader() };
	}

	private static LoaderInterface findLoader(String name) {
		for (LoaderInterface loader : createLoaders()) {
			if (loader.getName().equals(name))
				return loader;
		}
		return null;
	}

	public static void checkCompatibility(Context context, SDKMessage msg, SDKMessageBroadcastCallback callback) {
		boolean supported = false;
		for (LoaderInterface loader : createLoaders())
			supported |= loader.supported();
		msg.setCompatible(supported);
		callback.broadcastSDKMessage(msg);
	}

	public static boolean startHIPSService(Context context, File sourcePath, String apiKey, String loaderKey,
			String loaderName, SDKMessage msg, SDKMessageBroadcastCallback callback, CancellationSignal signal,
			IHIPSController controller) {
		LoaderInterface loader = findLoader(loaderName);
		boolean ret = false;
		if (loader == null) {
			msg.setFailure(1, loaderName);
		} else {
			if (!signal.canceled && loader.supported())
				ret = loader.loadHIPSServiceSync(context, sourcePath, apiKey, loaderKey);
			loader.fillSDKMessage(msg);
			if (ret)
				ret = attachCore(msg, signal, controller);
		}
		msg.setStopped(!ret);
		callback.broadcastSDKMessage(msg);
		return ret;
	}

	/**
	 * Waits up to about ten seconds for the started core's "secloader2", then keeps it and its
	 * system server in msg and hands it the controller.
	 */
	private static boolean attachCore(SDKMessage msg, CancellationSignal signal, IHIPSController controller) {
		for (int i = 0; i < 20 && !signal.canceled; i++) {
			ILoaderServiceEx core = ILoaderServiceEx.Stub.asInterface(ServiceManager.checkService.invoke("secloader2"));
			if (core != null) {
				try {
					msg.systemServer = core.getSystemServer();
					core.setHIPSController(controller);
					msg.loader = core;
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			SystemClock.sleep(500);
		}
		return false;
	}

	public static boolean stopHIPSService(Context context, SDKMessage msg, SDKMessageBroadcastCallback callback,
			boolean manual) {
		// without a controller the core lets the guarded calls through
		try {
			msg.loader.setHIPSController(null);
		} catch (Exception e) {
		}
		msg.loader = null;
		msg.systemServer = null;
		msg.setStopped(true);
		callback.broadcastSDKMessage(msg);
		return true;
	}
}
