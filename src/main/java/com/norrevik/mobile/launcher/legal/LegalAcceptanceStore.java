/*
 * Stores the accepted terms and privacy versions and the acceptance time in app-private
 * SharedPreferences, and compares them with the current versions through LegalAcceptancePolicy.
 * acceptCurrent writes both current versions and the timestamp in one editor commit, so they are
 * saved together.
 */
package com.norrevik.mobile.launcher.legal;

import android.content.Context;
import android.content.SharedPreferences;

/** Private store for the versioned Terms and Privacy acknowledgements. */
public final class LegalAcceptanceStore {
    private static final String PREFERENCES_NAME = "bpg_legal_acceptance";
    private static final String KEY_ACCEPTED_TERMS_VERSION = "acceptedTermsVersion";
    private static final String KEY_ACKNOWLEDGED_PRIVACY_VERSION = "acknowledgedPrivacyVersion";
    private static final String KEY_ACCEPTED_AT = "acceptedAt";

    private final SharedPreferences preferences;

    public LegalAcceptanceStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCurrent() {
        return LegalAcceptancePolicy.isCurrent(getAcceptedTermsVersion(),
                getAcknowledgedPrivacyVersion());
    }

    public String getAcceptedTermsVersion() {
        // A missing key reads as empty and cannot equal a current version, so isCurrent stays
        // false until acceptCurrent succeeds.
        return preferences.getString(KEY_ACCEPTED_TERMS_VERSION, "");
    }

    public String getAcknowledgedPrivacyVersion() {
        return preferences.getString(KEY_ACKNOWLEDGED_PRIVACY_VERSION, "");
    }

    public long getAcceptedAt() {
        // A value of 0 means no acceptance was stored, because acceptCurrent refuses non-positive
        // timestamps.
        return preferences.getLong(KEY_ACCEPTED_AT, 0L);
    }

    public boolean acceptCurrent(long acceptedAt) {
        // A zero or negative timestamp returns false without writing anything.
        if (acceptedAt <= 0) return false;
        // commit is synchronous, so the returned boolean reports whether the write was persisted
        // before the call returns.
        return preferences.edit()
                .putString(KEY_ACCEPTED_TERMS_VERSION, LegalDocuments.TERMS_VERSION)
                .putString(KEY_ACKNOWLEDGED_PRIVACY_VERSION, LegalDocuments.PRIVACY_VERSION)
                .putLong(KEY_ACCEPTED_AT, acceptedAt)
                .commit();
    }
}
