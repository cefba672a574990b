/*
 * Makes verified copies of game files in a backup tree that mirrors their relative paths, and
 * trims that tree. backup copies the source into staging and checks its length and SHA-256 against
 * the source. It then moves the copy into a per-path directory under a name carrying a time, the
 * hash and a random id, and runs enforceRetention. Retention first caps each path at
 * maxBackupsPerFile, oldest first, then deletes the oldest backups across all paths while the tree
 * exceeds maxTotalBytes. Neither pass deletes a path's last backup, backups of protected paths, or
 * backups listed in the user-change state file.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Creates verified backups with per-file count and global size retention management.
 */
public final class ModifiedDataBackupManager {
    /**
     * Stored under paths.state; it lists backup files, relative to paths.root, that retention must
     * keep.
     */
    private static final String USER_CHANGE_BACKUPS_FILE =
            "user-change-backups.json";
    public static final int MAX_BACKUPS_PER_FILE = 3;
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, measured over every file under paths.backups and
     * not only .bak files.
     */
    public static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;

    private final ModifiedDataPaths paths;
    private final int maxBackupsPerFile;
    private final long maxTotalBytes;

    public ModifiedDataBackupManager(ModifiedDataPaths paths) {
        this(paths, MAX_BACKUPS_PER_FILE, MAX_TOTAL_BYTES);
    }

    /**
     * Package-level constructor for other limits; the public constructor passes 3 per file and 1
     * GiB.
     */
    ModifiedDataBackupManager(ModifiedDataPaths paths, int maxBackupsPerFile,
            long maxTotalBytes) {
        this.paths = paths;
        this.maxBackupsPerFile = maxBackupsPerFile;
        this.maxTotalBytes = maxTotalBytes;
    }

    /**
     * Paths with pending restore journal entries are passed as protected, so retention deletes
     * none of their backups during this call.
     */
    public BackupRecord backup(String relativePath) throws IOException {
        return backup(relativePath,
                ModifiedDataRestoreJournal.pendingPaths(paths));
    }

    public BackupRecord backup(String relativePath, Set<String> protectedPaths)
            throws IOException {
        return backup(relativePath, protectedPaths, false);
    }

    /**
     * The new backup is also recorded in the user-change state file, which exempts it from both
     * retention passes on later runs as well.
     */
    public BackupRecord backupUserChanged(String relativePath) throws IOException {
        return backup(relativePath, ModifiedDataRestoreJournal.pendingPaths(paths),
                true);
    }

    private BackupRecord backup(String relativePath, Set<String> protectedPaths,
            boolean protectFromRetention) throws IOException {
        // Staging and the backup root must exist before anything is copied into them.
        paths.createManagedDirectories();
        // Confinement under the game root is checked before any copying, so an escaping path fails
        // without side effects.
        File source = ModifiedDataFileOps.resolveInside(paths.gameRoot,
                relativePath);
        // Directories, missing files and links are refused, so a backup never copies a link's
        // target.
        if (!source.isFile() || Files.isSymbolicLink(source.toPath())) {
            throw new IOException("Source is not a regular file");
        }
        // A random staging name keeps concurrent backups from overwriting each other's temporary
        // copy.
        File staged = new File(paths.staging, UUID.randomUUID()
                + ".backup.tmp");
        try {
            ModifiedDataFileOps.copyAndSync(source, staged);
            String hash = ModifiedDataFileOps.sha256(staged);
            // The source is hashed after the copy, so a source that changed during copying fails
            // verification.
            if (staged.length() != source.length()
                    || !hash.equalsIgnoreCase(ModifiedDataFileOps.sha256(source))) {
                throw new IOException("Backup verification failed");
            }
            // The relative path itself becomes a directory: "data/a.cfg" gets its backups in
            // backups/data/a.cfg/.
            File directory = ModifiedDataFileOps.resolveInside(paths.backups,
                    relativePath);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Could not create backup directory");
            }
            // Name layout is millis-hash-uuid.bak, for example "123-<64 hex>-<uuid>.bak";
            // hashFromName reads the hash back from this position.
            File backup = new File(directory, System.currentTimeMillis() + "-"
                    + hash + "-" + UUID.randomUUID() + ".bak");
            ModifiedDataJsonStore.moveReplacing(staged, backup);
            // Listing and both retention passes order by lastModified, so the new backup is
            // stamped as the newest.
            backup.setLastModified(System.currentTimeMillis());
            if (protectFromRetention) {
                protectUserChangedBackup(backup);
            }
            BackupRecord record = new BackupRecord(relativePath, backup, hash,
                    backup.length(), backup.lastModified());
            // Retention runs on every backup, so the limits are rechecked after each call; an I/O
            // error here propagates even though the backup file is already in place.
            enforceRetention(protectedPaths);
            return record;
        } finally {
            // Removes the staged copy when any step fails before or during the move.
            if (staged.exists()) {
                staged.delete();
            }
        }
    }

    /**
     * Returns backups of one path, newest first; a missing or unreadable directory yields an empty
     * list.
     */
    public List<BackupRecord> list(String relativePath) throws IOException {
        File directory = ModifiedDataFileOps.resolveInside(paths.backups,
                relativePath);
        File[] files = directory.listFiles((dir, name) ->
                name.endsWith(".bak"));
        List<BackupRecord> records = new ArrayList<>();
        if (files == null) {
            return records;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                .reversed());
        for (File file : files) {
            // Parsing the hash from the name avoids rehashing; names that do not fit the pattern
            // are hashed from content.
            String hash = hashFromName(file.getName());
            if (hash.isEmpty()) {
                hash = ModifiedDataFileOps.sha256(file);
            }
            records.add(new BackupRecord(relativePath, file, hash, file.length(),
                    file.lastModified()));
        }
        return records;
    }

    public long totalBytes() {
        return totalBytes(paths.backups);
    }

    /**
     * Deletes leftover .tmp and .rollback regular files in staging and returns how many were
     * removed.
     */
    public int cleanOrphanStaging() {
        File[] files = paths.staging.listFiles();
        if (files == null) {
            return 0;
        }
        Set<String> protectedFiles;
        try {
            protectedFiles = ModifiedDataRestoreJournal.stagingFiles(paths);
        } catch (IOException exception) {
            // If the journal cannot be read, nothing is deleted, because its staging files cannot
            // be told apart from orphans.
            return 0;
        }
        int removed = 0;
        for (File file : files) {
            if (!file.isFile() || (!file.getName().endsWith(".tmp")
                    && !file.getName().endsWith(".rollback"))) {
                continue;
            }
            if (protectedFiles.contains(file.getName())) {
                continue;
            }
            // A failed delete is skipped silently and not counted.
            if (file.delete()) {
                removed++;
            }
        }
        return removed;
    }

    void enforceRetention(Set<String> protectedPaths) throws IOException {
        // The protection list is read once per run and covers both passes.
        Set<String> protectedFromRetention = protectedBackups();
        Map<String, List<File>> byPath = collectBackups();
        for (Map.Entry<String, List<File>> entry : byPath.entrySet()) {
            List<File> files = entry.getValue();
            // Ascending lastModified order puts the oldest backup at index 0.
            files.sort(Comparator.comparingLong(File::lastModified));
            // The loop stops as soon as the oldest backup cannot be deleted and does not move on
            // to the next one. With a cap of 3 and four backups whose oldest is protected, all
            // four remain.
            while (files.size() > maxBackupsPerFile
                    && deleteIfAllowed(entry.getKey(), files, 0,
                    protectedPaths, protectedFromRetention)) {
                // Oldest files are removed in ascending timestamp order.
            }
        }
        // The size is recomputed from disk over the whole backup tree after the per-file pass.
        long total = totalBytes();
        if (total <= maxTotalBytes) {
            return;
        }
        List<Candidate> candidates = new ArrayList<>();
        for (Map.Entry<String, List<File>> entry : byPath.entrySet()) {
            for (File file : entry.getValue()) {
                candidates.add(new Candidate(entry.getKey(), file));
            }
        }
        // Global oldest-first order across every path.
        candidates.sort(Comparator.comparingLong(candidate ->
                candidate.file.lastModified()));
        for (Candidate candidate : candidates) {
            if (total <= maxTotalBytes) {
                break;
            }
            List<File> files = byPath.get(candidate.path);
            // Per-path lists shrink on deletion, so the position is looked up again; a file
            // already removed gives -1 and is skipped.
            int index = files == null ? -1 : files.indexOf(candidate.file);
            // The length is read before deletion, because a deleted file reports a length of 0.
            long length = candidate.file.length();
            if (index >= 0 && deleteIfAllowed(candidate.path, files, index,
                    protectedPaths, protectedFromRetention)) {
                // The total drops only for actual deletions; if every candidate is refused, the
                // tree can stay above the limit.
                total -= length;
            }
        }
    }

    private boolean deleteIfAllowed(String relativePath, List<File> files,
            int index, Set<String> protectedPaths,
            Set<String> protectedFromRetention) {
        // Keeps at least one backup per path and never touches protected paths.
        if (files.size() <= 1 || protectedPaths.contains(relativePath)) {
            return false;
        }
        File file = files.get(index);
        // User-change entries are compared as paths relative to paths.root, which is the form
        // relativeBackupPath produces.
        if (protectedFromRetention.contains(relativeBackupPath(file))) {
            return false;
        }
        // The list entry is removed only after a successful delete, so the list keeps matching the
        // disk.
        if (file.delete()) {
            files.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Adds the entry once, with no duplicates, and rewrites the whole state file.
     */
    private void protectUserChangedBackup(File backup) throws IOException {
        String relative = relativeBackupPath(backup);
        ProtectedBackups current = readProtectedBackups();
        if (!current.paths.contains(relative)) {
            current.paths.add(relative);
        }
        ModifiedDataJsonStore.writeStrictAtomic(new File(paths.state,
                USER_CHANGE_BACKUPS_FILE), current);
    }

    private Set<String> protectedBackups() throws IOException {
        return new HashSet<>(readProtectedBackups().paths);
    }

    private ProtectedBackups readProtectedBackups() throws IOException {
        ProtectedBackups current = ModifiedDataJsonStore.read(new File(
                paths.state, USER_CHANGE_BACKUPS_FILE),
                ProtectedBackups.class);
        // A null read result is treated as having no protected backups.
        if (current == null) {
            return new ProtectedBackups();
        }
        // A file whose list is missing is an error rather than an empty list, so protections are
        // never silently dropped.
        if (current.paths == null) {
            throw new IOException("Invalid user-change backup state");
        }
        return current;
    }

    private String relativeBackupPath(File backup) {
        // Separators are normalized to "/" so stored entries compare equal on any platform.
        return paths.root.toPath().relativize(backup.toPath()).toString()
                .replace('\\', '/');
    }

    /**
     * Groups .bak files by their parent directory relative to paths.backups, which is the original
     * file's relative path.
     */
    private Map<String, List<File>> collectBackups() throws IOException {
        Map<String, List<File>> result = new HashMap<>();
        if (!paths.backups.isDirectory()) {
            return result;
        }
        try (Stream<Path> stream = Files.walk(paths.backups.toPath())) {
            stream.filter(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().endsWith(".bak"))
                    .forEach(path -> {
                        // For example, backups/data/a.cfg/x.bak gives the key "data/a.cfg".
                        String key = paths.backups.toPath().relativize(
                                path.getParent()).toString()
                                .replace('\\', '/');
                        result.computeIfAbsent(key, ignored -> new ArrayList<>())
                                .add(path.toFile());
                    });
        }
        return result;
    }

    private static String hashFromName(String name) {
        int separator = name.indexOf('-');
        // For "12-<64 hex>-id.bak" the first dash is at index 2, so characters 3 to 66 are taken;
        // a shorter name yields "".
        if (separator < 0 || name.length() < separator + 65) {
            return "";
        }
        String hash = name.substring(separator + 1, separator + 65);
        return hash.matches("[a-fA-F0-9]{64}") ? hash : "";
    }

    /**
     * Unreadable directories count as 0, so the result can be lower than the true usage.
     */
    private static long totalBytes(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            total += totalBytes(child);
        }
        return total;
    }

    /**
     * Snapshot of one backup; createdAt is the file's lastModified time and is not parsed from the
     * name.
     */
    public static final class BackupRecord {
        public final String relativePath;
        public final File file;
        public final String sha256;
        public final long size;
        public final long createdAt;

        BackupRecord(String relativePath, File file, String sha256,
                long size, long createdAt) {
            this.relativePath = relativePath;
            this.file = file;
            this.sha256 = sha256;
            this.size = size;
            this.createdAt = createdAt;
        }
    }

    /**
     * Pairs a backup with its path key so the size pass can find it in the per-path lists.
     */
    private static final class Candidate {
        final String path;
        final File file;

        Candidate(String path, File file) {
            this.path = path;
            this.file = file;
        }
    }

    /**
     * JSON shape of the user-change state file: backup paths relative to paths.root.
     */
    private static final class ProtectedBackups {
        final List<String> paths = new ArrayList<>();
    }
}
