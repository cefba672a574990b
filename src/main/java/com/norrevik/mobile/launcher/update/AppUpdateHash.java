/*
 * Computes the lowercase hex SHA-256 string, 64 characters long, that is used for the cached
 * update catalogue.
 */
package com.norrevik.mobile.launcher.update;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Lowercase hex SHA-256 of the cached update catalogue. */
final class AppUpdateHash {

    private AppUpdateHash() {
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder output = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
                // Masking turns the signed byte into 0..255 so that it prints as exactly two
                // digits; byte -1 becomes 255, which prints as "ff".
                output.append(String.format("%02x", value & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
