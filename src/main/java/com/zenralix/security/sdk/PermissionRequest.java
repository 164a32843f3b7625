/*
 * Holds one permission prompt that one thread waits on and another answers. The requester fills in
 * package, permission, title and content through chained setters, then calls waitForResult.
 * Whoever shows the prompt reads those fields and calls notifyResult, which stores the action and
 * remember flag and wakes the waiting thread.
 */
package com.zenralix.security.sdk;

import android.os.ConditionVariable;

public class PermissionRequest {
    /**
     * Never closed again after notifyResult opens it, so any later waitForResult returns at once.
     */
    private ConditionVariable cv = new ConditionVariable();
    private long permission;
    private String pkg;
    private String title;
    private String content;
    private int action;
    private boolean remember;

    public PermissionRequest setPackage(String pkg) {
        this.pkg = pkg;
        return this;
    }

    public PermissionRequest setPermission(long permission) {
        this.permission = permission;
        return this;
    }

    public PermissionRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionRequest setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Blocks the caller up to timeOut or until notifyResult runs. The block result is dropped, so
     * on timeout action and remember keep their earlier values (0 and false unless set).
     */
    public void waitForResult(long timeOut) {
        cv.block(timeOut);
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void notifyResult(int action, boolean remember) {
        // Both fields are written before cv.open(), so the thread woken in waitForResult reads the
        // new answer.
        this.action = action;
        this.remember = remember;
        cv.open();
    }

    public String getPackage() {
        return pkg;
    }

    public long getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
