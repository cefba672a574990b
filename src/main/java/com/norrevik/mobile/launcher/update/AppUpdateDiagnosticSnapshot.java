/*
 * Plain record of the last stored update check, used for diagnostics. Its defaults report
 * CHECK_FAILED with zeroed codes, and read delegates to AppUpdateSnapshotStore.
 */
package com.norrevik.mobile.launcher.update;

import android.content.Context;

public final class AppUpdateDiagnosticSnapshot {
    public String updateChannel = "";
    public long latestKnownVersionCode;
    public long minimumKnownVersionCode;
    public String updateStatus = AppUpdateState.CHECK_FAILED.name();
    public long lastUpdateCheck;

    public static AppUpdateDiagnosticSnapshot read(Context context) {
        return AppUpdateSnapshotStore.read(context);
    }
}
