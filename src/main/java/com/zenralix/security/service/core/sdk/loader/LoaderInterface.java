/*
 * Common contract for the ways of starting the HIPS core: check support, load synchronously, write
 * the outcome into an SDKMessage, and give a short name.
 */
package com.zenralix.security.service.core.sdk.loader;

import android.content.Context;

import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;

public interface LoaderInterface {
    boolean supported();

    boolean loadHIPSServiceSync(Context context, File sourcePath, String key, String loaderKey);

    void fillSDKMessage(SDKMessage msg);

    String getName();
}
