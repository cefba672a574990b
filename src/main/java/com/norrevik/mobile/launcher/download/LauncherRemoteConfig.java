/*
 * Holds the fixed HTTPS addresses of the manifest and release-info files that the launcher
 * downloads from.
 */
package com.norrevik.mobile.launcher.download;

/** Endpoints fixos do launcher. */
public final class LauncherRemoteConfig {
    public static final String MANIFEST_URL =
            "https://downloads.example/manifest.json";
    public static final String RELEASE_INFO_URL =
            "https://downloads.example/release-info.json";

    private LauncherRemoteConfig() {}
}
