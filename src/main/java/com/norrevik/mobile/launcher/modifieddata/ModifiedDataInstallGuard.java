/*
 * Runs before an install transaction to protect files the user changed. prepare scans the game
 * read-only and, for each modified file, asks the policy what to do. It either copies the user's
 * version into staging so the install keeps it, or backs up the file and records its path in a
 * repair journal. The journal is written only when at least one repair is recorded. complete
 * clears it, so the expected order is prepare, the install itself, then complete.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;

/** Protects user-modified game files before the installation transaction runs. */
public final class ModifiedDataInstallGuard {
    private final ModifiedDataManager manager;
    private final ModifiedDataMode mode;
    private final boolean replacementConfirmed;

    public ModifiedDataInstallGuard(ModifiedDataManager manager, ModifiedDataMode mode,
            boolean replacementConfirmed) {
        this.manager = manager; this.mode = mode; this.replacementConfirmed = replacementConfirmed;
    }

    public Result prepare(File stagingRoot) throws IOException {
        ModifiedDataScanResult scan = manager.scanReadOnly();
        Result result = new Result();
        ModifiedDataRepairJournal journal = new ModifiedDataRepairJournal();
        journal.manifestVersion = manager.manifest().manifestVersion;
        journal.gameVersion = manager.manifest().gameVersion;
        for (ModifiedDataScanEntry scanEntry : scan.entries) {
            if (scanEntry.state != ModifiedDataFileCategory.OFFICIAL_MODIFIED) continue;
            ModifiedDataManifest.FileEntry manifestEntry = find(scanEntry.path);
            File target = ModifiedDataFileOps.resolveInside(stagingRoot, scanEntry.path);
            // The staged file counts as a valid official source only when it exists, has the
            // manifest size, and its SHA-256 equals the manifest hash, compared
            // case-insensitively.
            boolean validatedOfficialSource = target.isFile()
                    && target.length() == manifestEntry.size
                    && manifestEntry.sha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(target));
            ModifiedDataDecision decision = manager.policy().decide(
                    mode, manifestEntry, scanEntry.state, validatedOfficialSource);
            if (decision == ModifiedDataDecision.PRESERVE_MODIFIED) {
                // The live game file overwrites the staged official copy, so the install writes
                // the user's version back in place.
                ModifiedDataFileOps.copyAndSync(
                        ModifiedDataFileOps.resolveInside(manager.paths().gameRoot, scanEntry.path), target);
                // Verify the copy still matches the hash seen during the scan.
                if (scanEntry.currentHash != null && !scanEntry.currentHash.equalsIgnoreCase(
                        ModifiedDataFileOps.sha256(target))) {
                    throw new IOException("Could not preserve modified file: " + scanEntry.path);
                }
                result.preserved++;
            } else if (decision == ModifiedDataDecision.PROMPT_REPAIR_MODIFIED && !replacementConfirmed) {
                // This aborts the whole prepare. Backups already taken for earlier entries remain,
                // but no journal is written, because that only happens after the loop.
                throw new RepairConfirmationRequiredException(scanEntry.path);
            } else if (decision == ModifiedDataDecision.SOURCE_UNAVAILABLE) {
                throw new IOException("Official source unavailable: " + scanEntry.path);
            } else if (decision == ModifiedDataDecision.PROMPT_REPAIR_MODIFIED
                    || decision == ModifiedDataDecision.BLOCK_CRITICAL_MODIFIED) {
                // This is reached for a confirmed repair or a blocked critical file. Any other
                // decision leaves the entry untouched and uncounted.
                backupOnce(scanEntry);
                journal.paths.add(scanEntry.path);
                result.repaired++;
            }
        }
        // An empty journal is never written, so a run with nothing to repair leaves any existing
        // journal file as it was.
        if (!journal.paths.isEmpty()) ModifiedDataRepairJournal.write(manager.paths(), journal);
        return result;
    }

    /**
     * This clears the journal written by prepare, so it must be called only after the install
     * succeeded.
     */
    public void complete() throws IOException { ModifiedDataRepairJournal.clear(manager.paths()); }

    private void backupOnce(ModifiedDataScanEntry entry) throws IOException {
        for (ModifiedDataBackupManager.BackupRecord record : manager.backups().list(entry.path)) {
            // The backup is skipped when a stored backup already has the scanned hash. A null
            // current hash never matches, so that file is always backed up again.
            if (entry.currentHash != null && entry.currentHash.equalsIgnoreCase(record.sha256)) return;
        }
        manager.backups().backup(entry.path);
    }

    /**
     * Linear search by exact, case-sensitive path. A scanned path missing from the manifest stops
     * prepare with an IOException.
     */
    private ModifiedDataManifest.FileEntry find(String path) throws IOException {
        for (ModifiedDataManifest.FileEntry entry : manager.manifest().files) {
            if (entry.path.equals(path)) return entry;
        }
        throw new IOException("File is absent from modified-data manifest: " + path);
    }

    /**
     * Counts of files preserved from the user and files queued for repair.
     */
    public static final class Result { public int preserved; public int repaired; }

    /**
     * This is an IOException subtype, so callers that catch it before IOException can ask the user
     * to confirm and keep the path for the prompt.
     */
    public static final class RepairConfirmationRequiredException extends IOException {
        public final String path;
        RepairConfirmationRequiredException(String path) {
            super("Repair confirmation required for " + path);
            this.path = path;
        }
    }
}
