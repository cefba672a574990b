/*
 * Computes the SHA-256 of a file's contents by streaming them through a 64 KiB buffer, so large
 * game files are never held in memory at once. The result uses the same 64-character lowercase hex
 * format that the manifest repository produces for manifest bytes.
 */
package com.norrevik.mobile.launcher.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class HashUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    private HashUtils() {
    }

    /**
     * Reads until the stream returns -1 and hashes only the bytes actually read in each pass. The
     * stream is closed even if a read fails.
     */
    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 is unavailable", impossible);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder(64);
        for (byte value : digest.digest()) {
            output.append(String.format("%02x", value & 0xff));
        }
        return output.toString();
    }
}
