package com.norrevik.mobile.launcher;

/** Formats user-facing version labels. */
public final class LauncherVersionFormatter {
    private LauncherVersionFormatter() {
    }

    /**
     * For example, ("1.4", "Beta", x) gives "Beta 1.4". A blank version gives the fallback, and a
     * blank title gives the version alone.
     */
    static String format(String appVersion, String communityTitle, String fallback) {
        if (appVersion == null || appVersion.trim().isEmpty()) return fallback;
        String version = appVersion.trim();
        String title = communityTitle == null ? "" : communityTitle.trim();
        return title.isEmpty() ? version : title + " " + version;
    }
}
