package com.norrevik.mobile.game.aml;

import java.util.Locale;

/** Consent for an external plugin, bound to its SHA-256 hash and file length. */
final class AmlExternalConsent {
    private static final String PREFIX = "externalConsent.";
    private final Store store;

    AmlExternalConsent(Store store) { this.store = store; }

    /**
     * Stores "length:grantedAt" under "externalConsent." plus the lower-cased hash, for example
     * "1048576:1700000000000". An invalid hash stores nothing and returns false.
     */
    boolean grant(String sha256, long length, long grantedAt) {
        return validHash(sha256) && store.put(key(sha256), length + ":" + grantedAt);
    }

    /**
     * Consent counts only for the same file length and a positive recorded grant time. Keys are
     * lower-cased, so the hash may be given in either case.
     */
    boolean isGranted(String sha256, long length) {
        if (!validHash(sha256)) return false;
        final String value = store.get(key(sha256));
        if (value == null) return false;
        final int separator = value.indexOf(':');
        if (separator <= 0) return false;
        try {
            return Long.parseLong(value.substring(0, separator)) == length
                    && Long.parseLong(value.substring(separator + 1)) > 0L;
        } catch (NumberFormatException malformed) {
            return false;
        }
    }

    boolean revoke(String sha256) {
        return validHash(sha256) && store.remove(key(sha256));
    }

    private static String key(String sha256) { return PREFIX + sha256.toLowerCase(Locale.US); }
    private static boolean validHash(String value) { return value != null && value.matches("[0-9a-fA-F]{64}"); }

    interface Store {
        String get(String key);
        boolean put(String key, String value);
        boolean remove(String key);
    }
}
