/*
 * The ordered broadcasts through which a firewall reads and sets the levels of the network
 * permissions (128 mobile, 256 WIFI) per uid, and the result extras that carry them.
 */
package com.zenralix.security;

public class PrivacyIntents {
    public static final String ACTION_QUERY = "com.zenralix.security.intent.FW_QUERY";
    public static final String ACTION_APPLY = "com.zenralix.security.intent.FW_APPLY";
    public static final String EXTRA_UIDS = "uids";
    public static final String EXTRA_VALUES_128 = "values_128";
    public static final String EXTRA_VALUES_256 = "values_256";
}
