package com.norrevik.mobile.launcher;

/** Destinations the launcher can navigate to. */
public enum LauncherDestination {
    HOME,
    SERVERS,
    NEWS,
    SETTINGS,
    COMMUNITY,
    /**
     * The only destination for which LauncherRoute requires a valid item id.
     */
    NEWS_DETAIL
}
