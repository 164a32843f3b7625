package com.zenralix.security;

import android.app.ActivityThread;
import android.app.AppGlobals;
import android.content.pm.IPackageManager;
import android.content.pm.ParceledListSlice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The host's package manager service as the process reaches it (AppGlobals): Robolectric's, plus the
 * list of installed packages, which it lacks; the list is the one the app's PackageManager knows.
 * Set for every test in robolectric.properties.
 */
@Implements(value = AppGlobals.class, isInAndroidSdk = false)
public class HostAppGlobals {
    @Implementation
    protected static IPackageManager getPackageManager() {
        final IPackageManager service = ActivityThread.getPackageManager();
        return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] { IPackageManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getInstalledPackages")) {
                        return new ParceledListSlice<>(RuntimeEnvironment.getApplication().getPackageManager()
                                .getInstalledPackages((int) (long) (Long) args[0]));
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
