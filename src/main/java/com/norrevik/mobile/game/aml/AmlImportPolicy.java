/*
 * Holds the limits and checks for importing a user-selected native library or zip package. It
 * classifies a file by extension plus magic bytes, bounds file, entry-count and total uncompressed
 * sizes, and vets each zip entry's path, depth, link flag and compression ratio. It also derives
 * stored library file names. All members are static and stateless, and each failed check throws an
 * IOException with a user-facing message. Callers carry the running uncompressed total through
 * addUncompressedSize and keep their own set of seen entry names for requireUniqueZipEntry.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

final class AmlImportPolicy {
    static final long MAX_SELECTED_BYTES = 100L * 1024L * 1024L;
    static final long MAX_LIBRARY_BYTES = 50L * 1024L * 1024L;
    static final long MAX_UNCOMPRESSED_BYTES = 200L * 1024L * 1024L;
    static final long MAX_COMPRESSION_RATIO = 100L;
    static final int MAX_ZIP_ENTRIES = 200;
    static final int MAX_NAME_LENGTH = 240;
    static final int MAX_DIRECTORY_DEPTH = 6;

    private AmlImportPolicy() {}

    enum Kind { SHARED_LIBRARY, ZIP }

    /**
     * Extension and header must agree. For example, "mod.so" with a ZIP header throws the mismatch
     * message, while "notes.txt" with plain text throws the unsupported-type message. A null
     * header, or one shorter than 4 bytes, matches neither format.
     */
    static Kind detectKind(String fileName, byte[] header) throws IOException {
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        boolean elf = header != null && header.length >= 4
                && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F';
        // These accept the standard ZIP signatures for a local file header, an
        // end-of-central-directory record (an empty archive) and the spanning marker.
        boolean zip = header != null && header.length >= 4 && header[0] == 'P' && header[1] == 'K'
                && ((header[2] == 3 && header[3] == 4) || (header[2] == 5 && header[3] == 6)
                || (header[2] == 7 && header[3] == 8));
        if (lower.endsWith(".so") && elf) return Kind.SHARED_LIBRARY;
        if (lower.endsWith(".zip") && zip) return Kind.ZIP;
        if (elf || zip) throw new IOException("A extensao do arquivo nao corresponde ao conteudo.");
        throw new IOException("Somente bibliotecas .so e pacotes .zip sao aceitos.");
    }

    static void validateSelectedSize(long length) throws IOException {
        // A zero-length selection is rejected along with anything over 100 MiB.
        if (length <= 0 || length > MAX_SELECTED_BYTES) {
            throw new IOException("O arquivo selecionado excede o limite de 100 MiB.");
        }
    }

    static void validateLibrarySize(long size) throws IOException {
        if (size <= 0 || size > MAX_LIBRARY_BYTES) {
            throw new IOException("Uma biblioteca excede o limite de 50 MiB.");
        }
    }

    static void validateEntryCount(int count) throws IOException {
        if (count < 0 || count > MAX_ZIP_ENTRIES) {
            throw new IOException("O ZIP excede o limite de 200 entradas.");
        }
    }

    static void validateTotalUncompressed(long total) throws IOException {
        if (total < 0 || total > MAX_UNCOMPRESSED_BYTES) {
            throw new IOException("O ZIP excede o limite descompactado de 200 MiB.");
        }
    }

    /**
     * The overflow test runs before the addition, and negative sizes are refused rather than
     * allowed to shrink the total. For example, a current total of 150 MiB plus a 60 MiB entry
     * gives 210 MiB, which fails the 200 MiB total check.
     */
    static long addUncompressedSize(long current, long entrySize) throws IOException {
        if (current < 0 || entrySize < 0
                || entrySize > Long.MAX_VALUE - current) {
            throw new IOException("Tamanho descompactado invalido ou excedeu o limite.");
        }
        long total = current + entrySize;
        validateTotalUncompressed(total);
        return total;
    }

    static void validateZipEntry(String name, boolean directory, long compressed, long uncompressed,
                                 boolean symlink) throws IOException {
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            throw new IOException("O ZIP contem um nome de arquivo invalido.");
        }
        // Backslashes become slashes so Windows-style names face the same segment checks.
        String path = normalizeZipEntryName(name);
        // Rejects a leading slash, a drive prefix such as "C:", and any embedded NUL character.
        if (path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:.*")
                || path.indexOf('\0') >= 0) throw new IOException("O ZIP contem um caminho absoluto.");
        int depth = 0;
        // Empty and "." segments do not add depth, so "a/./b//c.so" has depth 3.
        for (String part : path.split("/")) {
            if ("..".equals(part)) throw new IOException("O ZIP contem path traversal.");
            if (!part.isEmpty() && !".".equals(part)) depth++;
        }
        // A file entry gets one extra level for its own name. So "1/2/3/4/5/6/x.so" (depth 7)
        // passes as a file, but a seven-segment directory fails.
        if (depth > MAX_DIRECTORY_DEPTH + (directory ? 0 : 1))
            throw new IOException("O ZIP excede a profundidade permitida.");
        if (symlink) throw new IOException("Links simbolicos nao sao permitidos no ZIP.");
        if (uncompressed < 0 || compressed < 0) throw new IOException("O ZIP nao informa tamanhos confiaveis.");
        // A non-empty file with zero compressed size fails. So does compressed 1000 with
        // uncompressed 100001, since the ratio limit gives 100000. The Long.MAX_VALUE / 100 guard
        // skips the multiplication wherever it could overflow.
        if (!directory && uncompressed > 0 && (compressed == 0
                || (compressed <= Long.MAX_VALUE / MAX_COMPRESSION_RATIO
                && uncompressed > compressed * MAX_COMPRESSION_RATIO)))
            throw new IOException("Taxa de compressao suspeita no ZIP.");
    }

    /**
     * Only three layouts pass: "libx.so", "arm64-v8a/libx.so" and "lib/armeabi-v7a/libx.so". Any
     * other ABI folder or nesting depth is rejected.
     */
    static boolean isAcceptedLibraryPath(String entryName) {
        String name = entryName == null ? "" : entryName.replace('\\', '/');
        String[] parts = name.split("/");
        if (parts.length == 1) return isSafeLibraryName(parts[0]);
        if (parts.length == 2) return isAbi(parts[0]) && isSafeLibraryName(parts[1]);
        return parts.length == 3 && "lib".equals(parts[0]) && isAbi(parts[1])
                && isSafeLibraryName(parts[2]);
    }

    /**
     * Mirrors the layouts accepted above and returns an empty string for a bare file name.
     */
    static String abiFromPath(String entryName) {
        String[] parts = entryName.replace('\\', '/').split("/");
        if (parts.length == 2 && isAbi(parts[0])) return parts[0];
        if (parts.length == 3 && "lib".equals(parts[0]) && isAbi(parts[1])) return parts[1];
        return "";
    }

    /**
     * With trustedEmbedded set, every name passes. Otherwise only text, markdown, JSON and the
     * listed image extensions do, compared case-insensitively.
     */
    static boolean isSafeIgnoredEntry(String name, boolean trustedEmbedded) {
        if (trustedEmbedded) return true;
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".json")
                || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".webp");
    }

    static String normalizeZipEntryName(String entryName) {
        return entryName == null ? "" : entryName.replace('\\', '/');
    }

    /**
     * Names are compared after normalization, so "a\b.so" and "a/b.so" count as duplicates. A null
     * set also throws.
     */
    static void requireUniqueZipEntry(Set<String> seenNames, String entryName) throws IOException {
        if (seenNames == null || !seenNames.add(normalizeZipEntryName(entryName))) {
            throw new IOException("O ZIP possui entradas duplicadas.");
        }
    }

    static String zipEntryFileName(String entryName) {
        String name = normalizeZipEntryName(entryName);
        int slash = name.lastIndexOf('/');
        return slash < 0 ? name : name.substring(slash + 1);
    }

    /**
     * For example, "/x/My Mod.so" becomes "My Mod", then "My_Mod", then "libMy_Mod.so". An empty
     * name leaves just "lib" (length 3), so the hash-based fallback is used. The 120-character cap
     * keeps the result at 123 characters or fewer.
     */
    static String safeLibraryName(String displayName, String sha256) {
        String base = new File(displayName == null ? "" : displayName).getName();
        if (base.toLowerCase(Locale.US).endsWith(".so")) base = base.substring(0, base.length() - 3);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!base.startsWith("lib")) base = "lib" + base;
        if (base.length() <= 3) base = "libexternal-" + shortHash(sha256);
        if (base.length() > 120) base = base.substring(0, 120);
        return base + ".so";
    }

    /**
     * Expects safeName to end in ".so". The usual suffix is 13 characters, capping the stem at
     * 112, so the result stays within the 128 characters isSafeLibraryName allows, as it also does
     * with the "unknown" suffix.
     */
    static String alternativeName(String safeName, String sha256) {
        String suffix = "-" + shortHash(sha256);
        String stem = safeName.substring(0, safeName.length() - 3);
        int max = 125 - suffix.length();
        if (stem.length() > max) stem = stem.substring(0, max);
        return stem + suffix + ".so";
    }

    /**
     * Uses the first 12 characters, lowercased, or "unknown" when the hash is null or shorter than
     * 12.
     */
    private static String shortHash(String sha256) {
        return sha256 != null && sha256.length() >= 12
                ? sha256.substring(0, 12).toLowerCase(Locale.US) : "unknown";
    }

    private static boolean isAbi(String value) {
        return "arm64-v8a".equals(value) || "armeabi-v7a".equals(value);
    }

    private static boolean isSafeLibraryName(String value) {
        return value != null && value.length() <= 128 && value.matches("lib[A-Za-z0-9._-]+\\.so");
    }
}
