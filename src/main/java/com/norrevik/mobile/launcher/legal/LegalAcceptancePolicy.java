/*
 * Decides whether stored acceptances match the versions in LegalDocuments. The stored terms
 * version and privacy version must both equal the current ones exactly, so a null stored value
 * never matches.
 */
package com.norrevik.mobile.launcher.legal;

/** Pure evaluation of the current legal acceptances. */
public final class LegalAcceptancePolicy {
    private LegalAcceptancePolicy() {
    }

    public static boolean isCurrent(String acceptedTermsVersion, String acknowledgedPrivacyVersion) {
        return LegalDocuments.TERMS_VERSION.equals(acceptedTermsVersion)
                && LegalDocuments.PRIVACY_VERSION.equals(acknowledgedPrivacyVersion);
    }

    /**
     * Returns its argument unchanged, so continuing depends only on the caller's confirmation
     * state.
     */
    public static boolean canContinue(boolean allRequiredConfirmationsChecked) {
        return allRequiredConfirmationsChecked;
    }
}
