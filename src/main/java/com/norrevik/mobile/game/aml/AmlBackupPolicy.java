/*
 * Chooses which backup files to delete so that each mod keeps at most three backups and all kept
 * backups plus an incoming one fit in 200 MiB. selectDeletions sorts files oldest first, groups
 * them by modName, trims each group by count, then trims across all groups by size. The file
 * passed as current is never chosen.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AmlBackupPolicy {
    static final long MAX_TOTAL_BYTES = 200L * 1024L * 1024L;
    static final int MAX_PER_MOD = 3;

    private AmlBackupPolicy() {
    }

    static List<File> selectDeletions(List<File> files, File current, long incomingBytes) {
        List<File> ordered = new ArrayList<>(files);
        ordered.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        Set<File> delete = new HashSet<>();
        Map<String, List<File>> byMod = new HashMap<>();
        for (File file : ordered) {
            byMod.computeIfAbsent(modName(file), ignored -> new ArrayList<>()).add(file);
        }
        for (List<File> modFiles : byMod.values()) {
            // Groups keep the oldest-first order of the sorted list, so the oldest non-current
            // files go first; with five backups where the current one is oldest, it is skipped and
            // the next two are deleted, leaving three.
            int remaining = modFiles.size();
            for (File file : modFiles) {
                if (remaining <= MAX_PER_MOD) break;
                if (!sameFile(file, current)) {
                    delete.add(file);
                    remaining--;
                }
            }
        }

        // Starts from the incoming size, with negatives treated as zero, and adds every file the
        // count step kept; safeAdd caps the sum at Long.MAX_VALUE instead of letting it wrap.
        long total = Math.max(0L, incomingBytes);
        for (File file : ordered) if (!delete.contains(file)) total = safeAdd(total, Math.max(0L, file.length()));
        // Deletes oldest first until the total is at or under the cap; the current file is kept
        // even when that leaves the total above it.
        for (File file : ordered) {
            if (total <= MAX_TOTAL_BYTES) break;
            if (!delete.contains(file) && !sameFile(file, current)) {
                delete.add(file);
                total -= Math.max(0L, file.length());
            }
        }
        // The set has no order, so the result is sorted oldest first again.
        List<File> result = new ArrayList<>(delete);
        result.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return result;
    }

    /**
     * Uses the text after the first dash as the mod key, so 12-libfoo.so gives libfoo.so; a name
     * with no dash, or with a dash only at the end, is its own key.
     */
    static String modName(File file) {
        String name = file.getName();
        int dash = name.indexOf('-');
        if (dash >= 0 && dash + 1 < name.length()) return name.substring(dash + 1);
        return name;
    }

    private static boolean sameFile(File a, File b) {
        return a != null && b != null && a.equals(b);
    }

    private static long safeAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
