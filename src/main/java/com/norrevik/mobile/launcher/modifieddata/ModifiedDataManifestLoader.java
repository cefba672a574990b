/*
 * Reads a manifest from a UTF-8 stream with Gson and rejects any manifest that breaks its rules.
 * Every failure surfaces as an IOException with a short message. The checks run in a fixed order
 * and stop at the first failure, so only one problem is reported per load.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.norrevik.mobile.launcher.download.PathSafety;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;

public final class ModifiedDataManifestLoader {
    public static final int SUPPORTED_VERSION = 1;
    /**
     * Together with the non-empty check, a manifest must hold between 1 and 10,000 entries.
     */
    private static final int MAX_FILES = 10_000;
    private static final Gson GSON = new Gson();

    public ModifiedDataManifest load(InputStream inputStream) throws IOException {
        // Closing the reader also closes the stream it wraps.
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            ModifiedDataManifest manifest = GSON.fromJson(reader, ModifiedDataManifest.class);
            validate(manifest);
            return manifest;
        } catch (JsonParseException exception) {
            throw new IOException("Invalid modified-data manifest JSON", exception);
        }
    }

    public void validate(ModifiedDataManifest manifest) throws IOException {
        // Gson returns null when the stream holds no JSON document, which ends up here.
        require(manifest != null, "Manifest is empty");
        require(manifest.manifestVersion == SUPPORTED_VERSION, "Unsupported modified-data manifest version");
        requireText(manifest.gameVersion, "gameVersion");
        // basePath must be exactly "."; any other value, including null, fails.
        require(".".equals(manifest.basePath), "basePath must be relative root");
        try {
            // The timestamp must carry a zone offset to parse. parse(null) throws
            // NullPointerException, which is why that exception is caught alongside the parse
            // error.
            OffsetDateTime.parse(manifest.generatedAt);
        } catch (DateTimeParseException | NullPointerException exception) {
            throw new IOException("Invalid generatedAt", exception);
        }
        require(manifest.files != null && !manifest.files.isEmpty()
                && manifest.files.size() <= MAX_FILES, "Invalid file count");
        Set<String> seenPaths = new HashSet<>();
        for (ModifiedDataManifest.FileEntry entry : manifest.files) {
            require(entry != null, "Null file entry");
            require(PathSafety.isSafeRelativePath(entry.path), "Unsafe path: " + entry.path);
            // Set.add returns false on a repeat. The comparison is on exact strings, so paths
            // differing only in letter case both pass.
            require(seenPaths.add(entry.path), "Duplicate path: " + entry.path);
            require(entry.size >= 0, "Invalid size: " + entry.path);
            // The whole string must be 64 hex digits, in either case.
            require(entry.sha256 != null && entry.sha256.matches("[a-fA-F0-9]{64}"),
                    "Invalid SHA-256: " + entry.path);
            require(entry.category != null, "Missing category: " + entry.path);
            require(entry.integrityMode != null, "Missing integrity mode: " + entry.path);
            requireText(entry.source, "source");
            // A null alias list is allowed and skips the alias checks. Aliases are checked only
            // for safety, not for duplicates.
            if (entry.aliases == null) continue;
            for (String alias : entry.aliases) require(PathSafety.isSafeRelativePath(alias),
                    "Unsafe alias: " + alias);
        }
    }

    private static void requireText(String value, String name) throws IOException {
        // A whitespace-only value counts as missing.
        require(value != null && !value.trim().isEmpty(), "Missing " + name);
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }
}
