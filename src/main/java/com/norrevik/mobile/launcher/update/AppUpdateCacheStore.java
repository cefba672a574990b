/*
 * Keeps the last fetched update catalog JSON on disk together with its HTTP validators, fetch
 * time, source URL and a SHA-256 of the payload. read accepts the file only when the source URL
 * matches the fixed catalog address, the fetch time is positive and the stored hash matches the
 * payload. It then re-validates the payload through AppUpdateValidator, and readQuietly turns any
 * failure into null. write serializes a fresh document to a sibling .tmp file, syncs it and moves
 * it over the cache file.
 */
package com.norrevik.mobile.launcher.update;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class AppUpdateCacheStore {
    private static final Gson GSON = new Gson();
    private final File file;
    private final AppUpdateValidator validator = new AppUpdateValidator();

    AppUpdateCacheStore(File file) { this.file = file; }

    Cached read() throws IOException {
        // A missing file is a normal empty cache and returns null rather than throwing.
        if (!file.isFile()) return null;
        AppUpdateCacheDocument document = GSON.fromJson(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                AppUpdateCacheDocument.class);
        // A cache recorded for another catalog address is refused. This must stay equal to the
        // sourceUrl that write stores.
        String catalogUrl = "https://arquivos.launcher-update.example/mobile/beta/version.json";
        if (document == null || !catalogUrl.equals(document.sourceUrl) ||
                document.payload == null || document.fetchedAt <= 0L) {
            throw new IOException("App update cache metadata is invalid");
        }
        // The hash is recomputed over the UTF-8 payload bytes and compared case-insensitively, so
        // an edited or truncated payload is rejected.
        byte[] payload = document.payload.getBytes(StandardCharsets.UTF_8);
        if (document.catalogHash == null ||
                !document.catalogHash.equalsIgnoreCase(AppUpdateHash.sha256(payload))) {
            throw new IOException("App update cache hash mismatch");
        }
        // Parsing again means a cached manifest must pass the same validation as a freshly fetched
        // one.
        AppUpdateManifest manifest = validator.parse(payload);
        return new Cached(manifest, document.payload, document.etag, document.lastModified,
                document.fetchedAt);
    }

    Cached readQuietly() {
        try {
            return read();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    void write(String payload, String etag, String lastModified, long fetchedAt) throws IOException {
        File directory = file.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory decides whether
        // that is really a failure.
        if (directory == null || (!directory.mkdirs() && !directory.isDirectory())) {
            throw new IOException("Could not create app update cache directory");
        }
        AppUpdateCacheDocument document = new AppUpdateCacheDocument();
        document.payload = payload;
        document.etag = etag == null ? "" : etag;
        document.lastModified = lastModified == null ? "" : lastModified;
        document.fetchedAt = fetchedAt;
        // The hash is taken over the same UTF-8 bytes that read() later hashes, which keeps the
        // two checks in step.
        document.catalogHash = AppUpdateHash.sha256(payload.getBytes(StandardCharsets.UTF_8));
        document.sourceUrl = "https://arquivos.launcher-update.example/mobile/beta/version.json";
        byte[] bytes = GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
        // Write to a temporary file first so a crash never leaves a half-written cache.
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(bytes);
            output.flush();
            // Syncing forces the bytes to storage before the rename, so the file that replaces the
            // cache is complete.
            output.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // Where an atomic move is not supported, a plain replacing move is used instead.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Validated cache contents handed to the repository. Null etag or lastModified become empty
     * strings so they can be passed straight to the transport.
     */
    static final class Cached {
        final AppUpdateManifest manifest;
        final String payload;
        final String etag;
        final String lastModified;
        final long fetchedAt;

        Cached(AppUpdateManifest manifest, String payload, String etag, String lastModified,
               long fetchedAt) {
            this.manifest = manifest;
            this.payload = payload;
            this.etag = etag == null ? "" : etag;
            this.lastModified = lastModified == null ? "" : lastModified;
            this.fetchedAt = fetchedAt;
        }
    }

    /**
     * On-disk JSON layout mapped by Gson. Field names are the JSON keys, so renaming one makes
     * existing files fail read's checks.
     */
    private static final class AppUpdateCacheDocument {
        String sourceUrl;
        String payload;
        String etag;
        String lastModified;
        String catalogHash;
        long fetchedAt;
    }
}
