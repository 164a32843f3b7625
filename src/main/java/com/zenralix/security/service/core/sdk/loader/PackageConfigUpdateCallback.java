/*
 * Called with the names of the packages whose configuration changed.
 */
package com.zenralix.security.service.core.sdk.loader;

public interface PackageConfigUpdateCallback {

    void OnPackageConfigUpdated(String... pkgList);
}
