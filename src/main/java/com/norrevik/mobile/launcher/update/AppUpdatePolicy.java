/*
 * Compares the installed version code with the catalog's latest and minimum codes to produce an
 * AppUpdateState.
 */
package com.norrevik.mobile.launcher.update;

public final class AppUpdatePolicy {
    private AppUpdatePolicy() {}

    public static AppUpdateState evaluate(long localCode, long latestCode, long minimumCode) {
        // Zero or negative codes, or a minimum above latest, are rejected. Example: with minimum 4
        // and latest 7, local 3 gives UPDATE_REQUIRED, 5 gives UPDATE_AVAILABLE, 7 gives
        // UP_TO_DATE and 8 gives DEVELOPMENT_AHEAD.
        if (localCode <= 0L || latestCode <= 0L || minimumCode <= 0L || minimumCode > latestCode) {
            throw new IllegalArgumentException("Invalid app update version policy");
        }
        if (localCode < minimumCode) return AppUpdateState.UPDATE_REQUIRED;
        if (localCode < latestCode) return AppUpdateState.UPDATE_AVAILABLE;
        if (localCode > latestCode) return AppUpdateState.DEVELOPMENT_AHEAD;
        return AppUpdateState.UP_TO_DATE;
    }
}
