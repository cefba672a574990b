/*
 * Stores the user's opt-in to modified game data in private SharedPreferences, together with the
 * consent version it was given under. Data counts as allowed only when the flag is true and the
 * stored version equals CURRENT_CONSENT_VERSION. Raising that constant therefore withdraws older
 * consent without rewriting anything. Both constructors run migrate, so a store that has no
 * consent version is reset to not allowed at version 0 before any read.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;
import android.content.SharedPreferences;

public final class ModifiedDataPreferences {
    static final String PREFERENCES_NAME = "bpg_launcher";
    static final String KEY_ALLOW_MODIFIED_DATA = "allowModifiedData";
    static final String KEY_CONSENT_VERSION = "modifiedDataConsentVersion";
    public static final int CURRENT_CONSENT_VERSION = 1;

    private final SharedPreferences preferences;

    public ModifiedDataPreferences(Context context) {
        this(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    ModifiedDataPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        migrate();
    }

    public boolean isAllowed() {
        return effectiveAllowed(
                preferences.getBoolean(KEY_ALLOW_MODIFIED_DATA, false), consentVersion());
    }

    public ModifiedDataMode mode() {
        return isAllowed() ? ModifiedDataMode.MODIFIED_ALLOWED : ModifiedDataMode.OFFICIAL_ONLY;
    }

    public int consentVersion() {
        return preferences.getInt(KEY_CONSENT_VERSION, 0);
    }

    public boolean hasCurrentConsent() {
        return consentVersion() == CURRENT_CONSENT_VERSION;
    }

    /**
     * Both keys are written in one synchronous commit, and the method returns whether that commit
     * succeeded.
     */
    public boolean allowAfterConsent() {
        return preferences.edit()
                .putBoolean(KEY_ALLOW_MODIFIED_DATA, true)
                .putInt(KEY_CONSENT_VERSION, CURRENT_CONSENT_VERSION)
                .commit();
    }

    /**
     * Only the flag is cleared. The consent version is kept, so hasCurrentConsent stays true
     * afterwards.
     */
    public boolean disableWithoutRestoring() {
        return preferences.edit().putBoolean(KEY_ALLOW_MODIFIED_DATA, false).commit();
    }

    private void migrate() {
        // Runs once per store: after this, the version key exists and later constructions return
        // here.
        if (preferences.contains(KEY_CONSENT_VERSION)) return;
        preferences.edit()
                .putBoolean(KEY_ALLOW_MODIFIED_DATA, false)
                .putInt(KEY_CONSENT_VERSION, 0)
                .commit();
    }

    static boolean migratedAllowed(boolean allowed, boolean consentRegistered) {
        return allowed && consentRegistered;
    }

    /**
     * For example, (true, 0) gives false and (true, 1) gives true while the current version is 1.
     */
    static boolean effectiveAllowed(boolean allowed, int consentVersion) {
        return allowed && consentVersion == CURRENT_CONSENT_VERSION;
    }
}
