/*
 * Immutable outcome of one update check. It carries the manifest (null when none could be loaded),
 * its evaluated state and source, the local version copied at construction, the check time, and an
 * error text that is empty rather than null.
 */
package com.norrevik.mobile.launcher.update;

import java.util.Collections;
import java.util.List;

public final class AppUpdateResult {
    public final AppUpdateManifest manifest;
    public final AppUpdateState state;
    public final AppUpdateSource source;
    public final long localVersionCode;
    public final String localVersionName;
    public final long checkedAt;
    public final String errorMessage;

    AppUpdateResult(AppUpdateManifest manifest, AppUpdateState state, AppUpdateSource source,
                    AppUpdateLocalVersion localVersion, long checkedAt, String errorMessage) {
        this.manifest = manifest;
        this.state = state;
        this.source = source;
        this.localVersionCode = localVersion.versionCode;
        this.localVersionName = localVersion.versionName;
        this.checkedAt = checkedAt;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    /**
     * Only a required update blocks play; CHECK_FAILED does not.
     */
    public boolean blocksPlay() { return state == AppUpdateState.UPDATE_REQUIRED; }

    /**
     * Gives a read-only view of the manifest's notes, or an empty list when there is no manifest
     * or no notes.
     */
    public List<String> releaseNotes() {
        return manifest == null || manifest.releaseNotes == null
                ? Collections.emptyList() : Collections.unmodifiableList(manifest.releaseNotes);
    }
}
