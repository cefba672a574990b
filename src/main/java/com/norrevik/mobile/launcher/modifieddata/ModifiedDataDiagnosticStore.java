/*
 * Keeps a bounded directory of text diagnostics under a cache root. write cleans and prunes the
 * directory, normalizes line endings, writes the content to a synced temporary file and moves it
 * atomically over the target, then prunes again. cleanup sorts entries newest first and keeps at
 * most ten regular files younger than a day within a 5 MiB budget, deleting everything else. Both
 * public methods synchronize on the instance, so writes and cleanups through one store never
 * interleave.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/** Diagnostic cache bounded by file count, age and total size. */
public final class ModifiedDataDiagnosticStore {
    public static final int MAX_FILES = 10;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    public static final long MAX_TOTAL_BYTES = 5L * 1024L * 1024L;

    private final File directory;

    public ModifiedDataDiagnosticStore(File cacheRoot) throws IOException {
        directory = new File(cacheRoot, "diagnostics").getCanonicalFile();
        File root = cacheRoot.getCanonicalFile();
        // Both paths are canonical, so a "diagnostics" entry that is a link resolving outside the
        // root fails this prefix test. The appended separator stops a sibling such as "cache2"
        // from matching the root "cache".
        if (!directory.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Diagnostic cache escaped its root");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create diagnostic cache");
        }
    }

    public synchronized File write(String name, String content) throws IOException {
        // Pruning first lets expired or over-budget entries go before the new file is added.
        cleanup();
        String safeName = safeName(name);
        File target = new File(directory, safeName);
        File temporary = new File(directory, safeName + ".tmp");
        // Both names are checked, so the write never follows a symbolic link and never replaces a
        // directory or other non-regular entry.
        rejectUnsafeEntry(target);
        rejectUnsafeEntry(temporary);
        byte[] bytes = normalizeLf(content).getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(bytes);
            output.flush();
            // The bytes are synced to storage before the move, so the target is never swapped in
            // ahead of its content.
            output.getFD().sync();
        }
        try {
            Files.move(
                    temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary name no longer exists. This branch only
            // removes a leftover when the write or the move failed.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
        // The file is stamped now so the newest-first ordering in cleanup ranks it first.
        target.setLastModified(System.currentTimeMillis());
        cleanup();
        return target;
    }

    public synchronized int cleanup() {
        File[] files = directory.listFiles();
        if (files == null) return 0;
        // Newest first, so when limits are hit the oldest entries are the ones deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long now = System.currentTimeMillis();
        long total = 0;
        int kept = 0;
        int removed = 0;
        for (File file : files) {
            boolean irregular = Files.isSymbolicLink(file.toPath())
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS);
            if (irregular) {
                if (deleteEntry(file)) removed++;
                continue;
            }
            boolean expired = now - file.lastModified() > MAX_AGE_MS;
            // The budget test is written as a subtraction so it never overflows. With 4 MiB
            // already kept, a 2 MiB file is over the remaining 1 MiB and is deleted, but a
            // smaller, older file after it can still fit and be kept.
            boolean exceeds = kept >= MAX_FILES || file.length() > MAX_TOTAL_BYTES - total;
            if (file.getName().endsWith(".tmp") || expired || exceeds) {
                if (deleteEntry(file)) removed++;
                continue;
            }
            kept++;
            total += file.length();
        }
        return removed;
    }

    public File directory() { return directory; }

    static String normalizeLf(String content) {
        // CRLF is replaced first, so "a\r\nb" becomes "a\nb" and not "a\n\nb". Null becomes empty
        // content.
        return (content == null ? "" : content).replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String safeName(String requested) {
        String base = requested == null ? "diagnostic.txt"
                : requested.replaceAll("[^a-zA-Z0-9._-]", "_");
        return base.isEmpty() ? "diagnostic.txt" : base;
    }

    private static void rejectUnsafeEntry(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Symbolic links are not allowed in diagnostic cache");
        }
        // NOFOLLOW_LINKS means a name that does not exist yet passes, and only an existing
        // non-regular entry is refused.
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid diagnostic cache entry");
        }
    }

    private static boolean deleteEntry(File file) {
        // Failures return false, so cleanup carries on through the other files and counts only
        // entries that were really deleted.
        try { return Files.deleteIfExists(file.toPath()); }
        catch (IOException | SecurityException e) { return false; }
    }
}
