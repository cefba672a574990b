/*
 * Checks a parsed manifest against strict structural rules and throws IllegalArgumentException at
 * the first rule that fails. It first checks the top-level fields, then packages, chunked files
 * and their chunks, and then critical files. Along the way it keeps sets for duplicate detection
 * and running sums, and at the end the sums must match the declared totals exactly. Object URLs
 * share one set across packages and chunks.
 */
package com.norrevik.mobile.launcher.download;

import com.norrevik.mobile.launcher.download.model.ChunkedGameFile;
import com.norrevik.mobile.launcher.download.model.CriticalFile;
import com.norrevik.mobile.launcher.download.model.GameChunk;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.download.model.GamePackage;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Validador estrito: rejeita URL insegura, nome duplicado/path traversal e divergência de tamanho. */
public final class GameManifestValidator {

    /**
     * Matches exactly 64 hex digits in either case; hashes stored in lowercase and hashes written
     * in uppercase both pass.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    public void validate(GameManifest manifest) {
        require(manifest != null, "Manifest is empty");
        // Only schema version 1 is accepted; any other value, including 0 from an absent field, is
        // rejected.
        require(manifest.schemaVersion == 1, "Unsupported schemaVersion");
        requireText(manifest.releaseId, "releaseId");
        requireText(manifest.filesVersion, "filesVersion");
        requireHttps(manifest.baseUrl, "baseUrl");
        require(manifest.totalInstalledSize > 0L, "Invalid totalInstalledSize");
        require(manifest.totalDownloadSize > 0L, "Invalid totalDownloadSize");
        requireList(manifest.packages, "packages");
        requireList(manifest.chunkedFiles, "chunkedFiles");
        requireList(manifest.criticalFiles, "criticalFiles");

        // One set for both packages and chunks, so a URL may appear only once anywhere in the
        // manifest. URLs are compared case-sensitively.
        Set<String> objectNames = new HashSet<>();
        Set<String> packageIds = new HashSet<>();
        long downloadSum = 0L;
        long installedSum = 0L;

        for (GamePackage item : manifest.packages) {
            require(item != null, "Null package");
            requireText(item.id, "package.id");
            // Package ids are compared after lowercasing with Locale.ROOT, so "Base" and "base"
            // count as duplicates.
            require(packageIds.add(item.id.toLowerCase(Locale.ROOT)), "Duplicate package id");
            require("zip".equals(item.type), "Unsupported package type");
            requireHttps(item.url, "package.url");
            require(objectNames.add(item.url), "Duplicate object URL");
            requireSafePath(item.relativeUrl, "package.relativeUrl");
            require(item.size > 0L && item.fileCount > 0 && item.installedSize > 0L, "Invalid package sizes");
            requireHash(item.sha256, "package.sha256");
            // addExact throws ArithmeticException on overflow instead of wrapping to a negative
            // sum that might match a bogus total.
            downloadSum = Math.addExact(downloadSum, item.size);
            installedSum = Math.addExact(installedSum, item.installedSize);
        }

        Set<String> logicalPaths = new HashSet<>();
        for (ChunkedGameFile file : manifest.chunkedFiles) {
            require(file != null, "Null chunked file");
            requireSafePath(file.path, "chunkedFile.path");
            require(logicalPaths.add(file.path.toLowerCase(Locale.ROOT)), "Duplicate chunked file path");
            // totalSize must equal size, and that value must be positive.
            require(file.size > 0L && file.totalSize == file.size, "Invalid chunked file size");
            requireHash(file.sha256, "chunkedFile.sha256");
            requireList(file.chunks, "chunks");
            Set<Integer> indexes = new HashSet<>();
            long chunkSum = 0L;
            for (GameChunk chunk : file.chunks) {
                require(chunk != null, "Null chunk");
                // A non-positive index is reported with the same "Duplicate chunk index" message
                // as a repeated index.
                require(chunk.index > 0 && indexes.add(chunk.index), "Duplicate chunk index");
                requireHttps(chunk.url, "chunk.url");
                require(objectNames.add(chunk.url), "Duplicate object URL");
                requireSafePath(chunk.relativeUrl, "chunk.relativeUrl");
                require(chunk.size > 0L, "Invalid chunk size");
                requireHash(chunk.sha256, "chunk.sha256");
                chunkSum = Math.addExact(chunkSum, chunk.size);
                downloadSum = Math.addExact(downloadSum, chunk.size);
            }
            // Together with the uniqueness check above, this forces the indexes to be exactly
            // 1..n. For example, three chunks indexed 1, 2 and 4 fail with "Missing chunk index
            // 3".
            for (int index = 1; index <= file.chunks.size(); index++) {
                require(indexes.contains(index), "Missing chunk index " + index);
            }
            require(chunkSum == file.size, "Chunk sizes do not match logical file");
            // A chunked file adds its chunk sizes to the download total and its logical size to
            // the installed total. Critical files add to neither.
            installedSum = Math.addExact(installedSum, file.size);
        }

        Set<String> criticalNames = new HashSet<>();
        for (CriticalFile critical : manifest.criticalFiles) {
            require(critical != null, "Null critical file");
            requireSafePath(critical.path, "critical.path");
            require(criticalNames.add(critical.path.toLowerCase(Locale.ROOT)), "Duplicate critical path");
            require(critical.size > 0L, "Invalid critical size");
            requireHash(critical.sha256, "critical.sha256");
        }

        require(downloadSum == manifest.totalDownloadSize, "totalDownloadSize mismatch");
        require(installedSum == manifest.totalInstalledSize, "totalInstalledSize mismatch");
    }

    private static void requireHttps(String value, String fieldName) {
        requireText(value, fieldName);
        try {
            URI uri = URI.create(value);
            // A URI with an https scheme but no host, such as "https:/x", is rejected. URI.create
            // syntax errors are rethrown with the field name in the message.
            require("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null,
                    fieldName + " must use HTTPS");
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Invalid " + fieldName, invalid);
        }
    }

    private static void requireSafePath(String value, String fieldName) {
        require(PathSafety.isSafeRelativePath(value), "Unsafe " + fieldName);
    }

    private static void requireHash(String value, String fieldName) {
        require(value != null && SHA256.matcher(value).matches(), "Invalid " + fieldName);
    }

    private static void requireText(String value, String fieldName) {
        // A value that is only whitespace counts as missing.
        require(value != null && !value.trim().isEmpty(), "Missing " + fieldName);
    }

    private static void requireList(List<?> value, String fieldName) {
        require(value != null && !value.isEmpty(), "Missing " + fieldName);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
