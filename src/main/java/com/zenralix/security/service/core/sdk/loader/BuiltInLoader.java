/*
 * Starts the HIPS core through the Binder service registered as "secloader", found through a
 * reflection wrapper around ServiceManager. The loader counts as supported when that service
 * reports a loader version other than Integer.MAX_VALUE. Loading registers the loader key and then
 * asks the service to launch the bootstrap command.
 */
package com.zenralix.security.service.core.sdk.loader;

import Reflection.android.os.ServiceManager;

import android.content.Context;

import com.zenralix.security.service.core.internal.ILoaderService;
import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;

public class BuiltInLoader implements LoaderInterface {
    private ILoaderService builtInLoader;

    public BuiltInLoader() {
        // If no service is found, the stub is null and later calls fail inside their try blocks,
        // so supported returns false.
        builtInLoader = ILoaderService.Stub.asInterface(ServiceManager.checkService.invoke("secloader"));
    }

    @Override
    public boolean supported() {
        try {
            return builtInLoader.getLoaderVersion() != Integer.MAX_VALUE;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean loadHIPSServiceSync(Context context, File sourcePath, String apiKey, String loaderKey) {
        boolean ret = false;
        try {
            // Runs the bootstrap file inside sourcePath with the LoaderServiceEx class and this
            // app's package name as arguments.
            String cmd = String.format("%1$s/bootstrap com.zenralix.security.service.core.loader2.LoaderServiceEx %2$s",
                    sourcePath.getAbsolutePath(), context.getPackageName());
            builtInLoader.registerUid(loaderKey);
            // True here means only that both calls returned; whether the core actually came up is
            // not checked.
            builtInLoader.createProcess(cmd, 0, false);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public void fillSDKMessage(SDKMessage msg) {
        // Always reports failure code 3, whatever the last load did.
        msg.setFailure(3, null);
    }

    @Override
    public String getName() {
        return "builtin";
    }
}
