/*
 * Holds the permission decisions as plain functions of their inputs, with no Android calls beyond
 * SDK constants, so they can run without a device. AppPermissionManager feeds it live values to
 * derive a state, gate new requests and match results. The public helpers turn a state into a
 * microphone button action or combine the microphone grant with voice readiness.
 */
package com.norrevik.mobile.launcher.permission;

import android.os.Build;

import androidx.annotation.NonNull;

/** Pure decisions for runtime permissions. */
public final class AppPermissionPolicy {
    private AppPermissionPolicy() { }

    public static boolean microphoneRequired(int sdk) {
        // Runtime grants apply from API 23; older devices grant at install time.
        return sdk >= Build.VERSION_CODES.M;
    }

    public static boolean notificationsRequired(int sdk) {
        // The notification permission exists from API 33.
        return sdk >= Build.VERSION_CODES.TIRAMISU;
    }

    /** App-specific storage never needs a runtime permission. */
    public static boolean appSpecificStorageNeedsRuntimePermission(int sdk) {
        return false;
    }

    @NonNull
    static AppPermissionState runtimeState(boolean activityAvailable, boolean required,
                                           boolean granted, boolean wasRequested,
                                           boolean shouldShowRationale) {
        // Checked first, so a finishing activity reports UNAVAILABLE even when granted. Example:
        // required, not granted, asked before, no rationale gives DENIED_PERMANENTLY; the same
        // inputs with rationale true give DENIED.
        if (!activityAvailable) return AppPermissionState.UNAVAILABLE;
        if (!required) return AppPermissionState.NOT_REQUIRED;
        if (granted) return AppPermissionState.GRANTED;
        return wasRequested && !shouldShowRationale
                ? AppPermissionState.DENIED_PERMANENTLY
                : AppPermissionState.DENIED;
    }

    static boolean shouldRequest(@NonNull AppPermissionState state, boolean hasPendingRequest) {
        return !hasPendingRequest
                && state == AppPermissionState.DENIED;
    }

    public static boolean voiceTransmissionAllowed(boolean microphoneGranted, boolean voiceReady) {
        return microphoneGranted && voiceReady;
    }

    public enum MicrophoneAction { ALLOW, OPEN_SETTINGS, GRANTED, HIDDEN }

    @NonNull
    public static MicrophoneAction microphoneAction(@NonNull AppPermissionState state) {
        // NOT_REQUIRED and UNAVAILABLE both end as HIDDEN.
        if (state == AppPermissionState.GRANTED) return MicrophoneAction.GRANTED;
        if (state == AppPermissionState.DENIED) return MicrophoneAction.ALLOW;
        if (state == AppPermissionState.DENIED_PERMANENTLY) return MicrophoneAction.OPEN_SETTINGS;
        return MicrophoneAction.HIDDEN;
    }

    static boolean acceptsResult(int pendingRequestCode, int actualRequestCode) {
        // Zero is reserved for "nothing pending", so it never matches, even when the incoming code
        // is also 0.
        return pendingRequestCode != 0 && pendingRequestCode == actualRequestCode;
    }
}
