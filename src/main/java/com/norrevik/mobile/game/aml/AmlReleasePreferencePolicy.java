/*
 * Decides whether release consent is present and whether the release migration must still run.
 * Both decisions are keyed to AmlPreferences.RELEASE_CONSENT_VERSION; for example, a stored marker
 * of 0 against version 1 requires migration.
 */
package com.norrevik.mobile.game.aml;

final class AmlReleasePreferencePolicy {
    private AmlReleasePreferencePolicy() {
    }

    static boolean hasConsent(boolean developmentOverride, int consentVersion) {
        return developmentOverride || consentVersion == AmlPreferences.RELEASE_CONSENT_VERSION;
    }

    static boolean requiresMigration(
            boolean defaultEnabledInBuild, int migrationVersion) {
        return !defaultEnabledInBuild
                && migrationVersion < AmlPreferences.RELEASE_CONSENT_VERSION;
    }
}
