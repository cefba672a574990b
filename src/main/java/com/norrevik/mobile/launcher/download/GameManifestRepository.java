/*
 * Fetches the launcher's game manifest over HTTP, validates it, and keeps the last good copy on
 * disk so it can be used when the network or the response fails. fetch reads the sidecar metadata
 * and the cached bytes first, then sends ETag and Last-Modified as conditional headers only if the
 * cached copy loaded. Each new body is parsed, validated, hashed and stored before it is returned.
 * loadCache re-parses the cached bytes and checks them against the hash in the metadata whenever
 * that hash is present.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;

import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Busca o manifest remoto por HTTPS, aplica ETag/Last-Modified e usa a cópia em cache,
 * conferida por SHA-256, quando a rede falha.
 */
public final class GameManifestRepository {

    /**
     * Carries the validated manifest together with the lowercase hex SHA-256 of the exact bytes it
     * was parsed from. fromCache tells the caller whether those bytes came from disk or from a
     * fresh 2xx response.
     */
    public static final class Result {
        public final GameManifest manifest;
        public final String sha256;
        public final boolean fromCache;

        Result(GameManifest manifest, String sha256, boolean fromCache) {
            this.manifest = manifest;
            this.sha256 = sha256;
            this.fromCache = fromCache;
        }
    }

    /**
     * Gson-serialized sidecar describing the cached bytes. Empty strings stand for absent headers,
     * and cachedAt is epoch milliseconds.
     */
    private static final class CacheMetadata {
        String etag;
        String lastModified;
        String sha256;
        long cachedAt;
    }

    private final OkHttpClient client;
    private final GameManifestValidator validator = new GameManifestValidator();
    private final Gson gson = new Gson();
    private final File cacheFile;
    private final File metadataFile;

    public GameManifestRepository(Context context) {
        // Both files live under filesDir/launcher, so the bytes and the metadata that describes
        // them sit side by side.
        File metadataDir = new File(context.getFilesDir(), "launcher");
        this.cacheFile = new File(metadataDir, "manifest-cache.json");
        this.metadataFile = new File(metadataDir, "manifest-cache.meta.json");
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public Result fetch() throws IOException {
        // Any read or parse failure comes back as null here, which simply means no conditional
        // headers and no hash check.
        CacheMetadata metadata = readMetadataQuietly();
        // Conditional headers describe the cached copy, so they are sent only while it loads; a
        // 304 for a missing or damaged copy would leave nothing to fall back to.
        Result cached = null;
        try {
            cached = loadCache(true);
        } catch (IOException unusableCache) {
            // Drop the metadata so that no If-None-Match or If-Modified-Since header is sent for
            // bytes that cannot be served.
            metadata = null;
        }
        Request.Builder requestBuilder = new Request.Builder().url(LauncherRemoteConfig.MANIFEST_URL);
        if (metadata != null) {
            // valueOrEmpty stores a missing header as "", and those empty values are skipped here
            // rather than sent.
            if (metadata.etag != null && !metadata.etag.isEmpty()) {
                requestBuilder.header("If-None-Match", metadata.etag);
            }
            if (metadata.lastModified != null && !metadata.lastModified.isEmpty()) {
                requestBuilder.header("If-Modified-Since", metadata.lastModified);
            }
        }

        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            // 304 means the cached copy, validated and hash-checked above, is still current.
            if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                return cached;
            }
            // A 304 that arrives when cached is null is not 2xx, so it fails here and lands in the
            // cache fallback below.
            if (!response.isSuccessful()) {
                throw new IOException("Manifest HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Manifest response is empty");
            }

            byte[] data = body.bytes();
            // Validation runs before anything is written, so a bad response never replaces the
            // cached copy.
            GameManifest manifest = parseAndValidate(data);
            CacheMetadata newMetadata = new CacheMetadata();
            newMetadata.etag = valueOrEmpty(response.header("ETag"));
            newMetadata.lastModified = valueOrEmpty(response.header("Last-Modified"));
            // The hash covers the raw response bytes, which are the same bytes written to
            // cacheFile. loadCache can then recompute it from disk and compare.
            newMetadata.sha256 = sha256(data);
            newMetadata.cachedAt = new Date().getTime();

            // The bytes are written before the metadata, so the stored hash always describes the
            // file that was just written.
            AtomicFileStore.writeBytes(cacheFile, data);
            AtomicFileStore.writeJson(metadataFile, newMetadata);
            return new Result(manifest, newMetadata.sha256, false);
        } catch (IOException | IllegalArgumentException networkError) {
            try {
                return loadCache(true);
            } catch (IOException cacheError) {
                cacheError.addSuppressed(networkError);
                throw cacheError;
            }
        }
    }

    public Result loadCached() throws IOException {
        return loadCache(true);
    }

    private Result loadCache(boolean fromCache) throws IOException {
        // A missing file or a directory at this path both count as no cache.
        if (!cacheFile.isFile()) {
            throw new IOException("No valid cached manifest");
        }
        byte[] data = Files.readAllBytes(cacheFile.toPath());
        GameManifest manifest;
        try {
            // Cached bytes go through the same validator as a fresh download, so a stricter
            // validator can reject an older cached copy.
            manifest = parseAndValidate(data);
        } catch (IllegalArgumentException invalidData) {
            throw new IOException("Cached manifest is invalid", invalidData);
        }

        String actualHash = sha256(data);
        CacheMetadata metadata = readMetadataQuietly();
        // The hash check runs only when metadata exists and records a hash; the comparison ignores
        // case.
        if (metadata != null && metadata.sha256 != null
                && !metadata.sha256.equalsIgnoreCase(actualHash)) {
            throw new IOException("Cached manifest hash mismatch");
        }
        return new Result(manifest, actualHash, fromCache);
    }

    /**
     * Gson returns null for empty input, and the validator then rejects it as an empty manifest.
     * Malformed JSON is rejected the same way, as an IllegalArgumentException.
     */
    private GameManifest parseAndValidate(byte[] data) {
        String json = new String(data, StandardCharsets.UTF_8);
        GameManifest manifest;
        try {
            manifest = gson.fromJson(json, GameManifest.class);
        } catch (JsonParseException malformed) {
            throw new IllegalArgumentException("Manifest JSON is malformed", malformed);
        }
        validator.validate(manifest);
        return manifest;
    }

    private CacheMetadata readMetadataQuietly() {
        try {
            return AtomicFileStore.readJson(metadataFile, CacheMetadata.class);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder output = new StringBuilder(64);
            for (byte value : digest.digest(data)) {
                // Masking with 0xff turns the signed byte into 0–255 before formatting, so byte -1
                // becomes "ff" rather than a sign-extended value. Each byte gives two lowercase
                // hex digits, 64 in total.
                output.append(String.format("%02x", value & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 is unavailable", impossible);
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
