/*
 * Checks a package's recorded files against the game directory and reports a state for each file
 * plus one overall state. verify walks each FileRecord of the given record. It resolves the file's
 * target under gameRoot, hashes the file if it exists, decides whether a backup is available, and
 * asks the repository which package owns the target. The first matching condition decides the
 * file's state and increments a counter. aggregate then folds the counters into one state, and a
 * readable journal overrides everything else.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;

public final class ModifiedDataPackageIntegrityVerifier {
    private final ModifiedDataManager manager;
    private final ModifiedDataPackageRepository repository;

    public ModifiedDataPackageIntegrityVerifier(ModifiedDataManager manager) {
        this.manager = manager;
        this.repository = new ModifiedDataPackageRepository(manager.paths());
    }

    public ModifiedDataPackageIntegrityResult verify(ModifiedDataPackageIndex.PackageRecord record)
            throws IOException {
        ModifiedDataPackageIntegrityResult result = new ModifiedDataPackageIntegrityResult();
        // A non-null journal means a package operation did not finish. If the journal file is
        // invalid, read throws, so verify fails with IOException instead of returning a result.
        result.recoveryPending =
                ModifiedDataPackageJournal.read(manager.paths()) != null;

        for (ModifiedDataPackageIndex.FileRecord file : record.files) {
            ModifiedDataPackageIntegrityResult.FileStatus status =
                    new ModifiedDataPackageIntegrityResult.FileStatus();
            status.target = file.target;
            status.expectedSha256 = file.installedSha256;
            File installed =
                    ModifiedDataFileOps.resolveInside(manager.paths().gameRoot, file.target);
            status.exists = installed.isFile();
            if (status.exists) {
                status.currentSha256 = ModifiedDataFileOps.sha256(installed);
            }
            // A file that did not exist before install, or already equalled the package's file,
            // needs no backup. Otherwise its backupPath must name a regular file under the managed
            // root.
            status.backupAvailable = !file.existedBefore
                    || file.installedSha256.equalsIgnoreCase(file.previousSha256) ||
                    (file.backupPath != null &&
                            new File(manager.paths().root, file.backupPath).isFile());
            // ownerOf rereads the index, skips BROKEN packages and compares normalized paths. A
            // target stored as "Data\\a.txt" by another package therefore matches "data/A.TXT"
            // here and counts as a conflict.
            ModifiedDataPackageIndex.PackageRecord owner = repository.ownerOf(file.target);
            if (owner != null && !record.id.equals(owner.id)) {
                status.state = ModifiedDataPackageIntegrityResult.State.CONFLICT;
                result.conflicts++;
            } else if (!status.exists) {
                status.state = ModifiedDataPackageIntegrityResult.State.FILE_MISSING;
                result.missing++;
            } else if (!status.backupAvailable) {
                status.state = ModifiedDataPackageIntegrityResult.State.BACKUP_MISSING;
                result.missingBackups++;
            } else if (!file.installedSha256.equalsIgnoreCase(status.currentSha256)) {
                status.state = ModifiedDataPackageIntegrityResult.State.CHANGED_AFTER_INSTALL;
                result.changed++;
            } else {
                status.state = ModifiedDataPackageIntegrityResult.State.INTACT;
            }
            result.files.add(status);
        }
        result.state = aggregate(result);
        return result;
    }

    /**
     * The priority here differs from the per-file order in verify. With one file missing and
     * another lacking its backup, the files get FILE_MISSING and BACKUP_MISSING, but the overall
     * state is BACKUP_MISSING.
     */
    private static ModifiedDataPackageIntegrityResult.State aggregate(
            ModifiedDataPackageIntegrityResult result) {
        if (result.recoveryPending) {
            return ModifiedDataPackageIntegrityResult.State.RECOVERY_PENDING;
        }
        if (result.conflicts > 0) return ModifiedDataPackageIntegrityResult.State.CONFLICT;
        if (result.missingBackups > 0) return ModifiedDataPackageIntegrityResult.State.BACKUP_MISSING;
        if (result.missing > 0) return ModifiedDataPackageIntegrityResult.State.FILE_MISSING;
        if (result.changed > 0) return ModifiedDataPackageIntegrityResult.State.CHANGED_AFTER_INSTALL;
        return ModifiedDataPackageIntegrityResult.State.INTACT;
    }
}
