/*
 * Checks that the critical files listed in a game manifest are present and intact under a game
 * root. Each path is resolved through PathSafety, classified by its exact relative path and
 * checked by its class's rule. The runtime-mutable config only needs a readable, non-empty,
 * bounded size; the launcher-managed settings may instead pass by parsing; every other file must
 * match size and, optionally, SHA-256. Validation stops at the first failing file.
 */
package com.norrevik.mobile.launcher.download;

import com.norrevik.mobile.launcher.download.model.CriticalFile;
import com.norrevik.mobile.launcher.download.model.GameManifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class CriticalFileRules {
    static final String ADJUSTABLE_PATH = "Adjustable.cfg";
    static final String SETTINGS_PATH = "SAMP/settings.ini";

    /**
     * 1024 × 1024 = 1,048,576 bytes; this is the upper bound for both the mutable file and the
     * settings file.
     */
    private static final long MAX_MUTABLE_SIZE = 1024 * 1024;

    private CriticalFileRules() {
    }

    /**
     * Matching is exact and case-sensitive, so only these two strings are special;
     * "samp/settings.ini" or a backslash variant is IMMUTABLE.
     */
    static CriticalFileClassification classify(String relativePath) {
        if (ADJUSTABLE_PATH.equals(relativePath)) {
            return CriticalFileClassification.MUTABLE_RUNTIME;
        }
        if (SETTINGS_PATH.equals(relativePath)) {
            return CriticalFileClassification.MANAGED_BY_LAUNCHER;
        }
        return CriticalFileClassification.IMMUTABLE;
    }

    /**
     * With fullHash false, only existence, readability and size are checked. An empty
     * criticalFiles list returns true.
     */
    static boolean validateExisting(File gameRoot, GameManifest manifest, boolean fullHash)
            throws IOException {
        for (CriticalFile file : manifest.criticalFiles) {
            File path = PathSafety.resolveInside(gameRoot, file.path);
            CriticalFileClassification classification = classify(file.path);
            if (classification == CriticalFileClassification.MUTABLE_RUNTIME) {
                if (!isSaneMutableFile(path)) return false;
            } else if (classification == CriticalFileClassification.MANAGED_BY_LAUNCHER) {
                // A settings file the user has edited still passes if it parses as recognizable
                // settings; otherwise it must match the manifest like an immutable file.
                if (!isRecognizableSettings(path) && !validateImmutable(path, file, fullHash)) {
                    return false;
                }
            } else if (!validateImmutable(path, file, fullHash)) {
                return false;
            }
        }
        return true;
    }

    private static boolean validateImmutable(File path, CriticalFile file, boolean fullHash)
            throws IOException {
        // The && chain compares size before hashing, so a file of the wrong size is rejected
        // without computing its SHA-256.
        return path.isFile() && path.canRead() && path.length() == file.size
                && (!fullHash || file.sha256.equalsIgnoreCase(HashUtils.sha256(path)));
    }

    private static boolean isSaneMutableFile(File path) {
        return path.isFile() && path.canRead()
                && path.length() > 0 && path.length() <= MAX_MUTABLE_SIZE;
    }

    /**
     * Requires a [client] and a [gui] header, plus, inside [client], a non-empty name and an
     * integer serverid. Lines in other sections, comment lines and lines with '=' first are
     * skipped.
     */
    static boolean isRecognizableSettings(File path) throws IOException {
        if (!path.isFile() || !path.canRead()
                || path.length() <= 0 || path.length() > MAX_MUTABLE_SIZE) {
            return false;
        }
        boolean clientSection = false;
        boolean hasName = false;
        boolean hasServerId = false;
        boolean guiSection = false;
        String section = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String value = line.trim();
                if (value.startsWith("[") && value.endsWith("]")) {
                    section = value.substring(1, value.length() - 1).trim();
                    // The |= keeps a header counted once it has been seen, whatever sections
                    // follow it.
                    clientSection |= "client".equalsIgnoreCase(section);
                    guiSection |= "gui".equalsIgnoreCase(section);
                    continue;
                }
                if (!"client".equalsIgnoreCase(section)
                        || value.startsWith(";") || value.startsWith("#")) {
                    continue;
                }
                // The '=' position is found on the untrimmed line and then key and value are
                // trimmed; position 0 means there is no key.
                int separator = line.indexOf('=');
                if (separator <= 0) continue;
                String key = line.substring(0, separator).trim();
                String setting = line.substring(separator + 1).trim();
                if ("name".equalsIgnoreCase(key)) {
                    // The last occurrence of each key wins: serverid=abc after serverid=3 leaves
                    // hasServerId false.
                    hasName = !setting.isEmpty();
                } else if ("serverid".equalsIgnoreCase(key)) {
                    try {
                        Integer.parseInt(setting);
                        hasServerId = true;
                    } catch (NumberFormatException invalid) {
                        hasServerId = false;
                    }
                }
            }
        }
        return clientSection && hasName && hasServerId && guiSection;
    }
}
