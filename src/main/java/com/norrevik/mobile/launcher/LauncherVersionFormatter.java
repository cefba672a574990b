package com.norrevik.mobile.launcher;

/** Formats user-facing version labels. */
public final class LauncherVersionFormatter {
    private LauncherVersionFormatter() {
    }

    /**
     * For example, ("1.4", "Beta", x) gives "Beta 1.4". A blank version gives the fallback, and a
     * blank prefix gives the version alone.
     */
    static String format(String appVersion, String versionPrefix, String fallback) {
        if (appVersion == null || appVersion.trim().isEmpty()) return fallback;
        String version = appVersion.trim();
        String prefix = versionPrefix == null ? "" : versionPrefix.trim();
        return prefix.isEmpty() ? version : prefix + " " + version;
    }
}
