/*
 * Saves a small summary of each update result in private SharedPreferences and rebuilds it as an
 * AppUpdateDiagnosticSnapshot. Status and check time are written on every save. Channel and
 * version codes are written only when the result has a manifest, so a failed check keeps the
 * earlier values.
 */
package com.norrevik.mobile.launcher.update;

import android.content.Context;
import android.content.SharedPreferences;

final class AppUpdateSnapshotStore {
    private static final String PREFS = "bpg_app_update_state";
    private static final String CHANNEL = "channel";
    private static final String LATEST = "latestVersionCode";
    private static final String MINIMUM = "minimumVersionCode";
    private static final String STATUS = "status";
    private static final String LAST_CHECK = "lastUpdateCheck";
    private AppUpdateSnapshotStore() {}

    static void save(Context context, AppUpdateResult result) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(STATUS, result.state.name())
                .putLong(LAST_CHECK, result.checkedAt);
        // Without a manifest the old channel and codes stay, so they may come from an earlier
        // check than the saved status.
        if (result.manifest != null) {
            editor.putString(CHANNEL, result.manifest.channel)
                    .putLong(LATEST, result.manifest.latestVersionCode)
                    .putLong(MINIMUM, result.manifest.minimumVersionCode);
        }
        // apply() writes asynchronously and reports no failure to the caller.
        editor.apply();
    }

    static AppUpdateDiagnosticSnapshot read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AppUpdateDiagnosticSnapshot snapshot = new AppUpdateDiagnosticSnapshot();
        snapshot.updateChannel = preferences.getString(CHANNEL, "");
        snapshot.latestKnownVersionCode = preferences.getLong(LATEST, 0L);
        snapshot.minimumKnownVersionCode = preferences.getLong(MINIMUM, 0L);
        // Missing keys read back as empty, zero or CHECK_FAILED, which match the snapshot's own
        // defaults.
        snapshot.updateStatus = preferences.getString(STATUS, AppUpdateState.CHECK_FAILED.name());
        snapshot.lastUpdateCheck = preferences.getLong(LAST_CHECK, 0L);
        return snapshot;
    }
}
