/*
 * Persists the mod loader's switches, release consent and crash-recovery bookkeeping in one
 * private SharedPreferences file. Every write uses a synchronous commit, and most writers return
 * whether it succeeded. Construction first runs a release migration, then wraps the same
 * preferences in an AmlSwitchPreference store for the enable and safe-mode-once flags.
 * markStartupStarted and setLastLoadedMod clear the completed flag, and markStartupCompleted sets
 * it again and resets the crash count. When started stays set without completion,
 * hasIncompleteStartup reports it, and recordIncompleteStartup copies the last mod into the
 * failed-mod keys and demands recovery.
 */
package com.norrevik.mobile.game.aml;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preferências da POC. A flag global fica desligada por padrão.
 */
public final class AmlPreferences {
    private static final String TAG = "BPG-AML";
    /**
     * A stored consent counts only when it equals this value. The migration marker is also
     * compared against it.
     */
    static final int RELEASE_CONSENT_VERSION = 1;

    static final String PREFS = "bpg_aml_poc";
    static final String KEY_ENABLED = "enableAndroidModLoader";
    static final String KEY_RELEASE_CONSENT = "amlReleaseConsentVersion";
    static final String KEY_RELEASE_MIGRATION = "amlReleaseMigrationVersion";
    static final String KEY_SAFE_MODE = "bpg_safe_mode";
    static final String KEY_SAFE_MODE_ONCE = "bpg_safe_mode_once";
    static final String KEY_RECOVERY_REQUIRED = "amlRecoveryRequired";
    static final String KEY_FAILED_MOD = "possibleFailedMod";
    static final String KEY_FAILED_MOD_SHA = "possibleFailedModSha256";
    static final String KEY_LAST_MOD = "lastLoadedMod";
    static final String KEY_LAST_MOD_SHA = "lastLoadedModSha256";
    static final String KEY_STARTED = "lastModStartupStarted";
    static final String KEY_COMPLETED = "lastModStartupCompleted";
    static final String KEY_CRASH_COUNT = "consecutiveModCrashes";

    private final SharedPreferences preferences;
    private final AmlSwitchPreference switchPreference;

    /**
     * The migration check runs on every construction, but it writes only while the stored marker
     * is below the consent version.
     */
    public AmlPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migrateReleasePreference();
        switchPreference = new AmlSwitchPreference(new AmlSwitchPreference.Store() {
            @Override
            public boolean getBoolean(String key, boolean fallback) {
                return preferences.getBoolean(key, fallback);
            }

            @Override
            public boolean putBoolean(String key, boolean value) {
                // commit writes synchronously and returns false when the write fails, which
                // setEnabled and the safe-mode calls pass back to their callers.
                return preferences.edit().putBoolean(key, value).commit();
            }

            @Override
            public boolean remove(String key) {
                return preferences.edit().remove(key).commit();
            }
        });
    }

    /**
     * Without current consent the loader reads as off, even if the stored switch is true.
     */
    public boolean isEnabled() {
        return hasCurrentReleaseConsent() && switchPreference.isEnabled();
    }

    /**
     * Enabling without consent is refused and nothing is written. Disabling is always written.
     */
    public boolean setEnabled(boolean enabled) {
        if (enabled && !hasCurrentReleaseConsent()) {
            return false;
        }
        return switchPreference.setEnabled(enabled);
    }

    public boolean grantReleaseConsent() {
        return preferences.edit().putInt(KEY_RELEASE_CONSENT, RELEASE_CONSENT_VERSION).commit();
    }

    /**
     * The override is passed as false, so only the stored version counts. A missing key reads as
     * 0, which is not consent.
     */
    public boolean hasCurrentReleaseConsent() {
        return AmlReleasePreferencePolicy.hasConsent(
                false,
                preferences.getInt(KEY_RELEASE_CONSENT, 0));
    }

    public boolean requestSafeModeOnce() {
        return switchPreference.requestSafeModeOnce();
    }

    boolean consumeSafeModeOnce() {
        return switchPreference.consumeSafeModeOnce();
    }

    /**
     * The defaults (started false, completed true) make a fresh install read as a completed
     * startup.
     */
    public boolean hasIncompleteStartup() {
        return AmlPolicy.isIncompleteStartup(
                preferences.getBoolean(KEY_STARTED, false),
                preferences.getBoolean(KEY_COMPLETED, true));
    }

    /**
     * Recovery is needed either when the explicit flag is set or when a startup was interrupted.
     */
    public boolean isRecoveryRequired() {
        return preferences.getBoolean(KEY_RECOVERY_REQUIRED, false) || hasIncompleteStartup();
    }

    public String possibleFailedMod() {
        return preferences.getString(KEY_FAILED_MOD, "");
    }

    /** Limpa o estado de recuperação. */
    public boolean retryWithMods() {
        // The failed-mod name, hash and crash count are left in place, so possibleFailure still
        // matches the same mod afterwards.
        return preferences.edit()
                .putBoolean(KEY_RECOVERY_REQUIRED, false)
                .putBoolean(KEY_STARTED, false)
                .putBoolean(KEY_COMPLETED, true)
                .commit();
    }

    boolean isPersistentSafeMode() {
        return preferences.getBoolean(KEY_SAFE_MODE, false);
    }

    int crashCount() {
        return preferences.getInt(KEY_CRASH_COUNT, 0);
    }

    /**
     * Example: a crash count of 2 becomes 3. Resetting started and completed together means the
     * same interrupted startup is not counted again on the next check.
     */
    void recordIncompleteStartup() {
        preferences.edit()
                .putInt(KEY_CRASH_COUNT, crashCount() + 1)
                .putString(KEY_FAILED_MOD, preferences.getString(KEY_LAST_MOD, ""))
                .putString(KEY_FAILED_MOD_SHA, preferences.getString(KEY_LAST_MOD_SHA, ""))
                .putBoolean(KEY_RECOVERY_REQUIRED, true)
                .putBoolean(KEY_STARTED, false)
                .putBoolean(KEY_COMPLETED, true)
                .commit();
    }

    void markStartupStarted() {
        preferences.edit()
                .putBoolean(KEY_STARTED, true)
                .putBoolean(KEY_COMPLETED, false)
                .commit();
    }

    /**
     * Started is left true, but with completed true hasIncompleteStartup still returns false.
     */
    void markStartupCompleted() {
        preferences.edit()
                .putBoolean(KEY_COMPLETED, true)
                .putInt(KEY_CRASH_COUNT, 0)
                .commit();
    }

    /**
     * Clearing completed means a crash after this point counts as incomplete, but only once
     * started is also true.
     */
    void setLastLoadedMod(String name, String sha256) {
        preferences.edit()
                .putString(KEY_LAST_MOD, name)
                .putString(KEY_LAST_MOD_SHA, sha256)
                .putBoolean(KEY_COMPLETED, false)
                .commit();
    }

    /**
     * The name must match exactly and the hash ignoring case. A null argument never matches.
     */
    boolean possibleFailure(String name, String sha256) {
        return name != null
                && sha256 != null
                && name.equals(preferences.getString(KEY_FAILED_MOD, ""))
                && sha256.equalsIgnoreCase(preferences.getString(KEY_FAILED_MOD_SHA, ""));
    }

    /**
     * Clears only when the given mod is the recorded one, so another mod's success leaves the
     * record intact.
     */
    void clearPossibleFailure(String name, String sha256) {
        if (possibleFailure(name, sha256)) {
            preferences.edit()
                    .remove(KEY_FAILED_MOD)
                    .remove(KEY_FAILED_MOD_SHA)
                    .commit();
        }
    }

    /**
     * Disabling, setting the marker and removing consent share one commit. If that commit fails,
     * the marker stays low and the migration runs again on the next construction.
     */
    private void migrateReleasePreference() {
        if (!AmlReleasePreferencePolicy.requiresMigration(
                false,
                preferences.getInt(KEY_RELEASE_MIGRATION, 0))) {
            return;
        }
        if (preferences.edit()
                .putBoolean(KEY_ENABLED, false)
                .putInt(KEY_RELEASE_MIGRATION, 1)
                .remove(KEY_RELEASE_CONSENT)
                .commit()) {
            Log.i(TAG, "release preference migration completed; AML disabled");
        }
    }

    /**
     * Backed by the same preferences file. A missing key reads as null.
     */
    AmlExternalConsent externalConsent() {
        return new AmlExternalConsent(new AmlExternalConsent.Store() {
            @Override
            public String get(String key) {
                return preferences.getString(key, null);
            }

            @Override
            public boolean put(String key, String value) {
                return preferences.edit().putString(key, value).commit();
            }

            @Override
            public boolean remove(String key) {
                return preferences.edit().remove(key).commit();
            }
        });
    }
}
