/*
 * Mutable model of the update catalog. It holds the latest and minimum version codes that
 * AppUpdatePolicy compares, plus package details, requirements and release notes, with notes
 * defaulting to an empty list.
 */
package com.norrevik.mobile.launcher.update;

import java.util.ArrayList;
import java.util.List;

public final class AppUpdateManifest {
    public int schemaVersion;
    public String channel;
    public long latestVersionCode;
    public String latestVersionName;
    public long minimumVersionCode;
    public String publishedAt;
    public String updatePolicy;
    public AppUpdateApk apk;
    public AppUpdateRequirements requirements;
    public List<String> releaseNotes = new ArrayList<>();
}
