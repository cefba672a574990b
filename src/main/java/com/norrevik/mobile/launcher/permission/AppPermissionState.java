package com.norrevik.mobile.launcher.permission;

/** Possible state of a runtime permission on the current device. */
public enum AppPermissionState {
    GRANTED,
    DENIED,
    /**
     * Asked before, and the system no longer offers a rationale, so only app settings can grant
     * it.
     */
    DENIED_PERMANENTLY,
    NOT_REQUIRED,
    UNAVAILABLE
}
