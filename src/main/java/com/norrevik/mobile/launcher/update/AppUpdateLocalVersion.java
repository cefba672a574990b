/*
 * Holds the installed app's version code and name, read from the PackageManager entry for the
 * app's own package.
 */
package com.norrevik.mobile.launcher.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public final class AppUpdateLocalVersion {
    public final long versionCode;
    public final String versionName;

    AppUpdateLocalVersion(long versionCode, String versionName) {
        this.versionCode = versionCode;
        // A missing version name is stored as an empty string.
        this.versionName = versionName == null ? "" : versionName;
    }

    public static AppUpdateLocalVersion read(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P); earlier releases use the int
            // versionCode field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            return new AppUpdateLocalVersion(code, info.versionName);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not read local app version", exception);
        }
    }
}
