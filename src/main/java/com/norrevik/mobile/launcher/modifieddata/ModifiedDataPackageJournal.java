/*
 * Keeps the record of an in-progress package operation as one JSON file, package-operation.json,
 * in the state directory. write stores it atomically through the JSON store, and read loads it and
 * throws IOException on malformed contents. clear deletes the file and a sibling with ".tmp"
 * appended. Transition operations (updates, downgrades and their recoveries) need schema 2 plus
 * version, hash, snapshot, stage and record fields. Install and remove need an installed hash on
 * every entry.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ModifiedDataPackageJournal {
    /**
     * Has the same six constant names as ModifiedDataPackageOperation but is a distinct type, so
     * values must be converted by name between the two.
     */
    enum Operation { INSTALL, UPDATE, DOWNGRADE, REMOVE, RECOVER_UPDATE, RECOVER_DOWNGRADE }

    /**
     * New journals are written as schema 2. read still accepts schema 1, but only for INSTALL and
     * REMOVE.
     */
    public int schemaVersion = 2;
    public Operation operation;
    public String packageId;
    public long startedAt;
    public String transactionId;
    public String gameVersion;
    public String oldVersion;
    public String newVersion;
    public String oldPackageSha256;
    public String newPackageSha256;
    public String snapshotPath;
    public String stage;
    public boolean rollbackStarted;
    public boolean rollbackCompleted;
    public ModifiedDataPackageIndex.PackageRecord packageRecord;
    public ModifiedDataPackageIndex.PackageRecord newPackageRecord;
    /**
     * read rejects a journal whose entry list is null or empty, so every valid journal names at
     * least one target.
     */
    public List<Entry> entries = new ArrayList<>();

    static final class Entry {
        public String target;
        public boolean existedBefore;
        public String previousSha256;
        public String candidatePath;
        public String backupPath;
        public String installedSha256;
        public String newSha256;
        public String userChangedSha256;
        public long userChangedSize;
        public long userChangedCreatedAt;
        public String userChangedBackupPath;
        public String action;
        public String rollbackPath;
        public boolean applied;
    }

    static File file(ModifiedDataPaths paths) {
        return new File(paths.state, "package-operation.json");
    }

    static ModifiedDataPackageJournal read(ModifiedDataPaths paths) throws IOException {
        ModifiedDataPackageJournal journal =
                ModifiedDataJsonStore.read(file(paths), ModifiedDataPackageJournal.class);
        if (journal == null) return null;
        // && binds tighter than ||, so the first clause means the schema is neither 1 nor 2. For
        // example, a journal with schemaVersion 3 throws here whatever its other fields hold.
        if (journal.schemaVersion != 1 && journal.schemaVersion != 2 ||
                journal.operation == null || journal.packageId == null ||
                journal.packageId.isEmpty() || journal.gameVersion == null ||
                journal.gameVersion.isEmpty() || journal.entries == null ||
                journal.entries.isEmpty()) {
            throw new IOException("Package operation journal is invalid");
        }
        if (isTransition(journal.operation) &&
                (journal.schemaVersion != 2 || journal.transactionId == null ||
                !journal.transactionId.matches("[0-9a-fA-F-]{36}") ||
                isBlank(journal.oldVersion) || isBlank(journal.newVersion) ||
                !isSha256(journal.oldPackageSha256) || !isSha256(journal.newPackageSha256) ||
                isBlank(journal.snapshotPath) || isBlank(journal.stage) ||
                journal.packageRecord == null)) {
            throw new IOException("Package transition journal is invalid");
        }
        for (Entry entry : journal.entries) {
            // For transitions, installedSha256 may be null or empty at this point and is
            // format-checked below only when present. previousSha256 must be a valid hash whenever
            // the file existed before.
            if (entry == null || entry.target == null || entry.target.isEmpty() ||
                    !isTransition(journal.operation) &&
                            !isSha256(entry.installedSha256) ||
                    entry.existedBefore && !isSha256(entry.previousSha256)) {
                throw new IOException("Package operation journal entry is invalid");
            }
            if (isTransition(journal.operation) &&
                    entry.installedSha256 != null && !entry.installedSha256.isEmpty() &&
                    !isSha256(entry.installedSha256)) {
                throw new IOException("Package transition previous hash is invalid");
            }
            if (isTransition(journal.operation) &&
                    entry.newSha256 != null && !entry.newSha256.isEmpty() &&
                    !isSha256(entry.newSha256)) {
                throw new IOException("Package transition journal hash is invalid");
            }
            if (entry.userChangedSha256 != null && !entry.userChangedSha256.isEmpty() &&
                    !isSha256(entry.userChangedSha256)) {
                throw new IOException("User-change backup hash is invalid");
            }
        }
        return journal;
    }

    static void write(ModifiedDataPaths paths, ModifiedDataPackageJournal journal)
            throws IOException {
        ModifiedDataJsonStore.writeStrictAtomic(file(paths), journal);
    }

    static void clear(ModifiedDataPaths paths) throws IOException {
        File targetFile = file(paths);
        // A missing file is not an error, so calling clear twice succeeds.
        if (targetFile.exists() && !targetFile.delete()) {
            throw new IOException("Could not clear package operation journal");
        }
        File temporary = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Could not clear temporary package journal");
        }
    }

    private static boolean isSha256(String value) {
        // matches tests the whole string, so the value must be exactly 64 hex digits in either
        // case.
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * INSTALL and REMOVE are the only operations not treated as transitions.
     */
    static boolean isTransition(Operation operation) {
        return operation == Operation.UPDATE || operation == Operation.DOWNGRADE ||
                operation == Operation.RECOVER_UPDATE || operation == Operation.RECOVER_DOWNGRADE;
    }
}
