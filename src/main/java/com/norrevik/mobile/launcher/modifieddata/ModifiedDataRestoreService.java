/*
 * Restores one manifest-listed game file from a backup copy through a journaled swap, so that an
 * interrupted restore can later be finished or undone. restore checks the manifest entry and the
 * backup's location and hash, stages a verified candidate and a rollback copy in the staging
 * directory, writes a journal, moves the candidate over the target, verifies it and clears the
 * journal. recoverPendingRestore reads any leftover journal and either accepts a target that
 * already matches or puts the rollback copy back, or deletes a partial file when there was no
 * original. restore calls recoverPendingRestore first, so an earlier pending journal is settled
 * before a new one is written.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public final class ModifiedDataRestoreService {
    private final ModifiedDataPaths paths;
    private final ModifiedDataManifest manifest;

    public ModifiedDataRestoreService(ModifiedDataPaths paths, ModifiedDataManifest manifest) {
        this.paths = paths;
        this.manifest = manifest;
    }

    public void restore(String relativePath, File backupFile) throws IOException {
        // The journal lives at one location derived from paths, so an unsettled earlier journal
        // must be resolved here before a new write would replace its rollback record.
        recoverPendingRestore();
        ModifiedDataManifest.FileEntry official = officialEntry(relativePath);
        if (!official.restorable) throw new IOException("Official file is not restorable");
        String expectedHash = official.sha256;
        if (!backupFile.isFile() || Files.isSymbolicLink(backupFile.toPath())) throw new IOException("Restore source is not a regular file");
        requireInside(paths.backups, backupFile, "Restore source is outside backups");
        // The backup is hashed before anything is staged, so a mismatched backup fails with
        // nothing written.
        if (!expectedHash.equalsIgnoreCase(ModifiedDataFileOps.sha256(backupFile))) throw new IOException("Restore source hash mismatch");
        paths.createManagedDirectories();
        File target = ModifiedDataFileOps.resolveInside(paths.gameRoot, relativePath);
        File candidate = new File(paths.staging, UUID.randomUUID() + ".restore.tmp");
        File rollback = new File(paths.staging, UUID.randomUUID() + ".rollback");
        boolean hadOriginal = target.isFile();
        boolean recoveryRequired = false;
        boolean success = false;
        try {
            // Candidate and rollback copies coexist in staging, so both sizes are needed, e.g. a
            // 40 MB backup over a 35 MB existing target requires 75 MB usable space.
            long required = backupFile.length() + (hadOriginal ? target.length() : 0L);
            if (paths.staging.getUsableSpace() < required) throw new IOException("Not enough space for safe restore");
            if (hadOriginal) ModifiedDataFileOps.copyAndSync(target, rollback);
            ModifiedDataFileOps.copyAndSync(backupFile, candidate);
            if (!expectedHash.equalsIgnoreCase(ModifiedDataFileOps.sha256(candidate))) throw new IOException("Staged restore hash mismatch");
            ModifiedDataRestoreJournal journal = new ModifiedDataRestoreJournal();
            journal.manifestVersion = manifest.manifestVersion;
            journal.gameVersion = manifest.gameVersion;
            journal.path = relativePath;
            journal.expectedHash = expectedHash;
            journal.hadPrevious = hadOriginal;
            journal.rollbackName = rollback.getName();
            // An empty rollback hash is only recorded without an original, and recovery checks
            // rollbackHash only when hadPrevious is true.
            journal.rollbackHash = hadOriginal ? ModifiedDataFileOps.sha256(rollback) : "";
            journal.candidateName = candidate.getName();
            ModifiedDataRestoreJournal.write(paths, journal);
            // From here on a journal exists on disk, so any failure must go through
            // recoverPendingRestore instead of the simple rollback move in the catch block.
            recoveryRequired = true;
            File parent = target.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) throw new IOException("Could not create target directory");
            ModifiedDataJsonStore.moveReplacing(candidate, target);
            // Verification happens after the move, and a mismatch is thrown into the catch block,
            // where recovery restores the rollback or removes the new file.
            if (!expectedHash.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))) throw new IOException("Restored file verification failed");
            clearJournal();
            recoveryRequired = false;
            success = true;
        } catch (IOException e) {
            // If recovery itself fails, its exception is attached as suppressed and
            // recoveryRequired stays true, leaving journal and rollback for a later
            // recoverPendingRestore call.
            if (recoveryRequired) {
                try {
                    recoverPendingRestore();
                    recoveryRequired = false;
                } catch (IOException recovery) {
                    e.addSuppressed(recovery);
                }
            } else if (!target.isFile() && hadOriginal && rollback.isFile()) {
                // Put the previous file back if it went missing before the journal was written
                ModifiedDataJsonStore.moveReplacing(rollback, target);
            }
            throw e;
        } finally {
            if (candidate.exists()) candidate.delete();
            // The rollback copy is removed only when no journal still refers to it; after failed
            // recovery it is kept because the journal names it.
            if (success || !recoveryRequired) {
                if (rollback.exists()) rollback.delete();
            }
        }
    }

    /**
     * Returns at once when no journal exists; a journal from another manifest or game version, or
     * whose expected hash no longer matches the manifest, is refused and left in place.
     */
    public void recoverPendingRestore() throws IOException {
        ModifiedDataRestoreJournal journal = ModifiedDataRestoreJournal.read(paths);
        if (journal == null) return;
        if (journal.manifestVersion != manifest.manifestVersion || !manifest.gameVersion.equals(journal.gameVersion)) {
            throw new IOException("Pending restore belongs to another game version");
        }
        ModifiedDataManifest.FileEntry official = officialEntry(journal.path);
        if (!official.sha256.equalsIgnoreCase(journal.expectedHash)) {
            throw new IOException("Pending restore hash is obsolete");
        }
        File target = ModifiedDataFileOps.resolveInside(paths.gameRoot, journal.path);
        File rollback = stagingFile(journal.rollbackName), candidate = stagingFile(journal.candidateName);
        // A target already matching the expected hash means the move completed, so only the
        // staging leftovers and the journal are cleaned up.
        if (target.isFile() && journal.expectedHash.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))) {
            if (rollback.exists()) rollback.delete();
            if (candidate.exists()) candidate.delete();
            clearJournal();
            return;
        }
        if (journal.hadPrevious) {
            if (!rollback.isFile() || !journal.rollbackHash.equalsIgnoreCase(ModifiedDataFileOps.sha256(rollback))) {
                throw new IOException("Pending restore rollback is unavailable");
            }
            ModifiedDataJsonStore.moveReplacing(rollback, target);
        } else if (target.exists() && !target.delete()) {
            throw new IOException("Could not remove partial restored file");
        }
        if (candidate.exists()) candidate.delete();
        clearJournal();
    }

    /**
     * Linear search on the exact path string; the first matching entry wins and an unlisted path
     * throws.
     */
    private ModifiedDataManifest.FileEntry officialEntry(String relativePath) throws IOException {
        for (ModifiedDataManifest.FileEntry entry : manifest.files)
            if (entry.path.equals(relativePath)) return entry;
        throw new IOException("Path is not present in the current manifest");
    }
    private File stagingFile(String name) throws IOException {
        // Names come from the journal file on disk, so anything with separators or ".." is
        // rejected before resolving against staging.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new IOException("Unsafe pending restore staging path");
        }
        return ModifiedDataFileOps.resolveInside(paths.staging, name);
    }

    private static void requireInside(File root, File file, String message) throws IOException {
        String absoluteRoot = root.getCanonicalFile().getPath();
        String absoluteChild = file.getCanonicalFile().getPath();
        // Appending the separator keeps a sibling such as "backups2" from passing as inside
        // "backups", and rejects the root itself.
        if (!absoluteChild.startsWith(absoluteRoot + File.separator)) throw new IOException(message);
    }

    private void clearJournal() throws IOException {
        File file = ModifiedDataRestoreJournal.file(paths);
        // An absent journal counts as cleared; only a journal that exists but cannot be deleted
        // throws.
        if (file.exists() && !file.delete()) throw new IOException("Could not clear pending restore journal");
    }
}
