/*
 * Starts the HIPS core through the Binder service registered as "secrootfree", a path that needs
 * no su. Loading waits up to about ten seconds for that service, registers the API key as a
 * controller, and asks the service to start the loader from the source path. The failure code left
 * in reason is what fillSDKMessage reports afterwards.
 */
package com.zenralix.security.service.core.sdk.loader;

import Reflection.android.os.ServiceManager;

import android.content.Context;
import android.os.SystemClock;

import com.zenralix.security.service.core.loader2.internal.IRootFreeService;
import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;

public class RootFreeLoader implements LoaderInterface {

    /**
     * fillSDKMessage reports this value. It is reset on every load, so an earlier failure does not
     * carry over into the next result.
     */
    private int reason = 8;

    @Override
    public boolean supported() {
        return getRootFreeService() != null;
    }

    @Override
    public boolean loadHIPSServiceSync(final Context context, final File sourcePath, final String APIKey,
            final String loaderKey) {
        boolean ret = true;
        reason = 8;
        try {
            IRootFreeService service = guaranteedRootFreeService();
            // If the loader is already running, nothing is registered and the load counts as
            // success.
            if (!service.getLoaderStatus()) {
                int id = service.registerController(APIKey, 1);
                // The two negative registration results map to different failure codes. Any other
                // id counts as success, and only then is the loader started.
                if (id == -1) {
                    reason = 6;
                    ret = false;
                } else if (id == -2) {
                    reason = 8;
                    ret = false;
                } else {
                    ret = service.startLoader(context.getPackageName(), sourcePath.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // An exception, including the null service left after all retries, leaves reason at
            // its reset value. A false result from startLoader does the same.
            ret = false;
        }
        return ret;
    }

    public IRootFreeService getRootFreeService() {
        return IRootFreeService.Stub.asInterface(ServiceManager.checkService.invoke("secrootfree"));
    }

    /**
     * Polls up to 20 times at 500 ms, giving about 10 seconds before it returns null. It also
     * sleeps once after a successful lookup, so each call takes at least 500 ms.
     */
    public IRootFreeService guaranteedRootFreeService() {
        IRootFreeService service = null;
        for (int i = 0; service == null && i < 20; i++) {
            try {
                service = IRootFreeService.Stub.asInterface(ServiceManager.checkService.invoke("secrootfree"));
            } catch (Exception e) {
            }
            SystemClock.sleep(500);
        }
        return service;
    }

    @Override
    public void fillSDKMessage(SDKMessage msg) {
        msg.setFailure(reason, null);
    }

    @Override
    public String getName() {
        return "rootfree";
    }
}
