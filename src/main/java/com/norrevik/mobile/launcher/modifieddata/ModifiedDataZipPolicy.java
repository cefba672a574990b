/*
 * Holds the static limits and checks for a user-selected ZIP and its entries: file extension, ZIP
 * magic bytes, sizes, path shape, compression ratio, a running uncompressed total and
 * case-insensitive uniqueness. Names are normalized by turning backslashes into slashes and
 * applying NFC before path checks, and ModifiedDataZipCentralDirectory uses the same step. Callers
 * must pass the returned total back into each later addUncompressed call, and must share one Set
 * across all requireUnique calls for an archive.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

final class ModifiedDataZipPolicy {
    static final long MAX_SELECTED_BYTES = 2L * 1024L * 1024L * 1024L;
    static final long MAX_UNCOMPRESSED_BYTES = 4L * 1024L * 1024L * 1024L;
    static final long MAX_FILE_BYTES = 2L * 1024L * 1024L * 1024L;
    static final int MAX_ENTRIES = 5_000;
    static final int MAX_DEPTH = 12;
    static final int MAX_NAME_LENGTH = 240;
    static final long MAX_COMPRESSION_RATIO = 100L;

    private ModifiedDataZipPolicy() {
    }

    static void validateSelected(String displayName, long length, byte[] header) throws IOException {
        // A null name becomes "" and so fails the extension check.
        String lower = displayName == null ? "" : displayName.toLowerCase(Locale.US);
        if (!lower.endsWith(".zip")) {
            throw new IOException("The selected file must use the .zip extension");
        }
        if (!isZipMagic(header)) {
            throw new IOException("The selected file is not a ZIP archive");
        }
        // A zero-length file is rejected here as well as one over 2 GiB.
        if (length <= 0L || length > MAX_SELECTED_BYTES) {
            throw new IOException("The selected ZIP exceeds the 2 GiB limit");
        }
    }

    static void validateEntry(String originalName, boolean directory,
            long compressedSize, long uncompressedSize,
            boolean encrypted, boolean symbolicLink) throws IOException {
        // The length and control-character checks run on the raw name, before normalization.
        if (originalName == null || originalName.isEmpty()
                || originalName.length() > MAX_NAME_LENGTH
                || containsControlCharacter(originalName)) {
            throw new IOException("ZIP contains an invalid entry name");
        }
        String name = normalize(originalName);
        // Rejects names such as "/etc", or "\x" after backslash conversion, and drive-letter forms
        // like "C:foo".
        if (name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*")) {
            throw new IOException("ZIP contains an absolute path");
        }
        // The -1 limit keeps trailing empty strings, so "docs/" splits into "docs" and "", which
        // only a directory may contain; "a//b" fails for files.
        String[] parts = name.split("/", -1);
        int depth = 0;
        for (String part : parts) {
            if (part.isEmpty() && !directory) {
                throw new IOException("ZIP contains an empty path segment");
            }
            if (".".equals(part) || "..".equals(part)) {
                throw new IOException("ZIP contains path traversal");
            }
            if (!part.isEmpty()) {
                depth++;
            }
        }
        // A file name adds one segment beyond the directory depth limit
        if (depth > MAX_DEPTH + (directory ? 0 : 1)) {
            throw new IOException("ZIP entry exceeds maximum depth");
        }
        if (encrypted) {
            throw new IOException("Encrypted ZIP entries are not supported");
        }
        if (symbolicLink) {
            throw new IOException("Symbolic links are not allowed");
        }
        if (compressedSize < 0L || uncompressedSize < 0L
                || uncompressedSize > MAX_FILE_BYTES) {
            throw new IOException("ZIP entry has an invalid size");
        }
        // For example, 10 compressed bytes may expand to at most 1000; 1001 is rejected, as is any
        // non-empty file with a compressed size of 0.
        if (!directory && uncompressedSize > 0L
                && (compressedSize == 0L || ratioExceeded(uncompressedSize, compressedSize))) {
            throw new IOException("ZIP entry has a suspicious compression ratio");
        }
    }

    static long addUncompressed(long currentTotal, long uncompressedSize) throws IOException {
        // For example, a total of 3 GiB plus a 1.5 GiB entry passes the overflow check but exceeds
        // the 4 GiB limit.
        if (currentTotal < 0L || uncompressedSize < 0L
                || uncompressedSize > Long.MAX_VALUE - currentTotal) {
            throw new IOException("ZIP uncompressed size overflow");
        }
        long total = currentTotal + uncompressedSize;
        if (total > MAX_UNCOMPRESSED_BYTES) {
            throw new IOException("ZIP exceeds the 4 GiB uncompressed limit");
        }
        return total;
    }

    static void requireUnique(Set<String> seen, String originalName) throws IOException {
        // Uses the same lowercase key as the central directory map, so names differing only in
        // case or Unicode form clash.
        String canonical = normalize(originalName).toLowerCase(Locale.US);
        if (!seen.add(canonical)) {
            throw new IOException("ZIP contains duplicate entries");
        }
    }

    static boolean isSafeDocumentationEntry(String originalName, boolean directory) {
        // Directories are always accepted; files are accepted only by suffix on the lowercased
        // name.
        if (directory) {
            return true;
        }
        String name = normalize(originalName).toLowerCase(Locale.US);
        // "/license" and "/copying" need a slash before them, so a top-level "LICENSE" does not
        // match.
        return name.endsWith(".txt") || name.endsWith(".md")
                || name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".jpeg") || name.endsWith(".webp")
                || name.endsWith("/license") || name.endsWith("/copying");
    }

    private static boolean isZipMagic(byte[] header) {
        // Both the "PK" prefix and one of the three accepted byte pairs after it are required; 3,4
        // starts a local header and 5,6 an end record, which is how an empty archive begins.
        if (header == null || header.length < 4 || header[0] != 'P' || header[1] != 'K') {
            return false;
        }
        return (header[2] == 3 && header[3] == 4)
                || (header[2] == 5 && header[3] == 6)
                || (header[2] == 7 && header[3] == 8);
    }

    private static boolean containsControlCharacter(String value) {
        for (int index = 0; index < value.length(); index++) {
            // Characters below 0x20 include NUL, tab and newline.
            if (value.charAt(index) < 0x20) {
                return true;
            }
        }
        return false;
    }

    // The first check keeps the multiplication from overflowing
    private static boolean ratioExceeded(long uncompressedSize, long compressedSize) {
        // When compressedSize exceeds Long.MAX_VALUE / 100, the method returns false without
        // multiplying.
        return compressedSize <= Long.MAX_VALUE / MAX_COMPRESSION_RATIO
                && uncompressedSize > compressedSize * MAX_COMPRESSION_RATIO;
    }

    static String normalize(String value) {
        // null becomes "", so callers get a non-null string.
        return value == null
                ? ""
                : Normalizer.normalize(value.replace('\\', '/'), Normalizer.Form.NFC);
    }
}
