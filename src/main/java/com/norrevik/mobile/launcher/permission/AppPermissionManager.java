/*
 * Bridges the pure rules in AppPermissionPolicy to the running Activity for two permissions,
 * microphone and notifications. state() gathers the live grant, the rationale flag and a stored
 * "already asked" flag, then lets the policy turn them into an AppPermissionState. request() asks
 * the system only when that state is DENIED and no request is pending, and it records both facts
 * in private preferences first. consumeResult() must then be called with the same request code to
 * clear the pending marker, or later requests stay blocked.
 */
package com.norrevik.mobile.launcher.permission;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Reads and requests Android permissions without assuming the current system grant state. */
public final class AppPermissionManager {
    /**
     * Preference file holding one pending request code shared by both permissions and one
     * "requested" flag per permission; the values persist across process restarts.
     */
    private static final String PREFS = "bpg_runtime_permissions";
    /**
     * Zero means nothing is pending, so a request made with code 0 leaves nothing that
     * consumeResult can accept.
     */
    private static final String KEY_PENDING_REQUEST = "pendingRequestCode";
    private static final String KEY_MICROPHONE_REQUESTED = "microphoneRequested";
    private static final String KEY_NOTIFICATIONS_REQUESTED = "notificationsRequested";

    public enum Permission { MICROPHONE, NOTIFICATIONS }

    private final Activity activity;
    private final SharedPreferences preferences;

    public AppPermissionManager(@NonNull Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public AppPermissionState state(@NonNull Permission permission) {
        String androidPermission = androidPermission(permission);
        boolean required = isRequired(permission, SDK_INT);
        // Below the API level that introduced the permission, it counts as granted without asking
        // the system, and the rationale below is likewise only queried when required.
        boolean granted = !required || ContextCompat.checkSelfPermission(activity, androidPermission)
                == PackageManager.PERMISSION_GRANTED;
        // Needed because the rationale flag is also false before the first prompt; only "asked
        // before and no rationale" is read as permanent denial.
        boolean requested = preferences.getBoolean(requestedKey(permission), false);
        boolean rationale = required
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermission);
        return AppPermissionPolicy.runtimeState(!activity.isFinishing() && !activity.isDestroyed(),
                required, granted, requested, rationale);
    }

    public boolean request(@NonNull Permission permission, int requestCode) {
        int pending = preferences.getInt(KEY_PENDING_REQUEST, 0);
        // Proceeds only from DENIED with nothing pending, so GRANTED, NOT_REQUIRED, UNAVAILABLE
        // and DENIED_PERMANENTLY never open a system dialog.
        if (!AppPermissionPolicy.shouldRequest(state(permission), pending != 0)) return false;
        // commit() writes synchronously before the dialog opens, so both markers are stored by the
        // time the result comes back.
        preferences.edit()
                .putBoolean(requestedKey(permission), true)
                .putInt(KEY_PENDING_REQUEST, requestCode)
                .commit();
        ActivityCompat.requestPermissions(activity, new String[]{androidPermission(permission)}, requestCode);
        return true;
    }

    public boolean consumeResult(int requestCode) {
        int pending = preferences.getInt(KEY_PENDING_REQUEST, 0);
        if (!AppPermissionPolicy.acceptsResult(pending, requestCode)) return false;
        // Clears the marker only on a matching code; the returned value is the outcome of the
        // commit.
        return preferences.edit().remove(KEY_PENDING_REQUEST).commit();
    }

    public void openApplicationSettings() {
        // The details screen for this package is where a user can still grant a permission after
        // request() has stopped prompting, which microphoneAction signals as OPEN_SETTINGS.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Works from any Context and ignores activity state and the stored flags, so it can only
     * answer granted or not granted.
     */
    public static boolean hasMicrophonePermission(@NonNull Context context) {
        return !AppPermissionPolicy.microphoneRequired(SDK_INT)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any value other than MICROPHONE falls through to the notifications rule.
     */
    private static boolean isRequired(@NonNull Permission permission, int sdk) {
        if (permission == Permission.MICROPHONE) {
            return AppPermissionPolicy.microphoneRequired(sdk);
        }
        return AppPermissionPolicy.notificationsRequired(sdk);
    }

    @NonNull private static String androidPermission(@NonNull Permission permission) {
        return permission == Permission.MICROPHONE
                ? Manifest.permission.RECORD_AUDIO
                : Manifest.permission.POST_NOTIFICATIONS;
    }

    @NonNull private static String requestedKey(@NonNull Permission permission) {
        return permission == Permission.MICROPHONE
                ? KEY_MICROPHONE_REQUESTED
                : KEY_NOTIFICATIONS_REQUESTED;
    }
}
