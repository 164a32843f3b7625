/*
 * Integer codes for a rule's action: reject is -1, default 0, accept 1.
 */
package com.zenralix.security.service.core.services;

public class NotificationRule {
    public static int ACTION_ACCEPT = 1;
    public static int ACTION_DEFAULT = 0;
    public static int ACTION_REJECT = -1;
}
