/*
 * Moves an installed data package to a newer or older version, or back to its latest snapshot of
 * another version, and writes a journal to disk at each stage so an interrupted run can be undone.
 * preview compares the installed record with a prepared package to build a diff plan. transition
 * rechecks that plan, snapshots the targets, records baseline backups, copies files in through
 * temporary candidates, swaps the index record and verifies the result. rollbackLatest uses a
 * stored snapshot as its source instead of a package. A failure in either path, or a leftover
 * journal passed to recover, goes through rollback, which restores the snapshot named in the
 * journal along with its index record.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Ordered update, downgrade and recovery operations with durable checkpoints. */
final class ModifiedDataPackageTransitionService {
    /**
     * Used only by copyRecord, which deep-copies index records through a JSON round trip.
     */
    private static final Gson GSON = new Gson();
    private final ModifiedDataManager manager;
    private final ModifiedDataPaths paths;
    private final ModifiedDataPackageRepository repository;
    private final ModifiedDataPackageSnapshotStore snapshots;
    /**
     * Never null once constructed; the constructor substitutes NONE, so the hit calls below need
     * no null check.
     */
    private final ModifiedDataPackageService.FaultInjector faultInjector;
    /**
     * The three suppliers are read on each call, not cached, so requireReady and the space check
     * see the current state.
     */
    private final BooleanSupplier gameplayActive;
    private final BooleanSupplier modifiedAllowed;
    private final LongSupplier availableBytes;

    ModifiedDataPackageTransitionService(
            ModifiedDataManager manager,
            ModifiedDataPackageRepository repository,
            BooleanSupplier gameplayActive,
            BooleanSupplier modifiedAllowed,
            LongSupplier availableBytes,
            ModifiedDataPackageService.FaultInjector faultInjector) {
        this.manager = manager;
        this.paths = manager.paths();
        this.repository = repository;
        this.gameplayActive = gameplayActive;
        this.modifiedAllowed = modifiedAllowed;
        this.availableBytes = availableBytes;
        this.faultInjector = faultInjector == null
                ? ModifiedDataPackageService.FaultInjector.NONE : faultInjector;
        // Built from the manager's paths, so snapshots live under the same managed root as backups
        // and the journal.
        this.snapshots = new ModifiedDataPackageSnapshotStore(paths);
    }

    /**
     * Builds a diff plan from the installed record, the prepared package and the current disk
     * contents, without writing anything; it throws unless exactly one installed, non-pending
     * record exists with a different hash and version.
     */
    ModifiedDataPackageDiffPlan preview(
            ModifiedDataPackageImporter.PreparedPackage prepared)
            throws IOException {
        if (prepared == null)
            throw new IOException("Package preview is unavailable");
        ModifiedDataPackageIndex.PackageRecord installed =
                repository.find(prepared.manifest.id);
        if (installed == null)
            throw new IOException("Installed package was not found");
        if (installed.state != ModifiedDataPackageState.INSTALLED)
            throw new IOException("Package has a pending recovery state");
        // An identical archive hash means there is nothing to change.
        if (prepared.packageSha256.equalsIgnoreCase(
                installed.packageSha256))
            throw new IOException("The same package is already installed");
        int compare;
        // The version comparison throws IllegalArgumentException on a version it cannot parse; it
        // is rethrown as IOException so callers handle a single failure type.
        try {
            compare = ModifiedDataSemanticVersion.compare(
                    prepared.manifest.version, installed.version);
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        // Equal versions with different content are refused, since neither UPDATE nor DOWNGRADE
        // would describe the change.
        if (compare == 0)
            throw new IOException("Package version is unchanged but SHA-256 differs");

        ModifiedDataPackageDiffPlan plan =
                new ModifiedDataPackageDiffPlan();
        plan.operation = compare > 0
                ? ModifiedDataPackageOperation.UPDATE
                : ModifiedDataPackageOperation.DOWNGRADE;
        plan.packageId = installed.id;
        plan.oldVersion = installed.version;
        plan.newVersion = prepared.manifest.version;
        // Space needed is the new package plus the installed files, which are snapshotted before
        // being replaced; for example 10 MB prepared plus 4 MB installed gives 14 MB, and the sum
        // saturates at Long.MAX_VALUE instead of overflowing.
        plan.requiredSpace = safeAdd(prepared.requiredSpace,
                packageBytes(installed));
        plan.requiresRestart = prepared.manifest.requiresRestart;
        plan.rollbackAvailable = true;

        // Keys are normalized, so "Data\Items.txt" in the record and "data/items.txt" in the
        // package are treated as the same target.
        Map<String, ModifiedDataPackageIndex.FileRecord> oldFiles =
                new LinkedHashMap<>();
        for (ModifiedDataPackageIndex.FileRecord file : installed.files)
            oldFiles.put(normalize(file.target), file);
        Map<String, ModifiedDataPackageImporter.PreparedFile> newFiles =
                preparedByTarget(prepared);
        for (Map.Entry<String, ModifiedDataPackageIndex.FileRecord> old
                : oldFiles.entrySet()) {
            ModifiedDataPackageIndex.FileRecord oldFile = old.getValue();
            // Removing the match here leaves only targets the installed version did not have,
            // which the second loop reports as additions.
            ModifiedDataPackageImporter.PreparedFile next =
                    newFiles.remove(old.getKey());
            ModifiedDataPackageDiffPlan.Entry item = entry(oldFile.target);
            item.oldSha256 = oldFile.installedSha256;
            item.existedBefore = oldFile.existedBefore;
            item.backupPath = oldFile.backupPath;
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, oldFile.target);
            // A target that is missing or whose disk hash differs from the recorded install hash
            // is USER_CHANGED whatever the new package holds; otherwise it is REMOVED when the new
            // package drops it, UNCHANGED when the new hash equals the old, and MODIFIED when it
            // differs.
            item.change = target.isFile() && oldFile.installedSha256
                    .equalsIgnoreCase(ModifiedDataFileOps.sha256(target))
                    ? (next == null
                    ? ModifiedDataPackageDiffPlan.Change.REMOVED
                    : oldFile.installedSha256.equalsIgnoreCase(
                    next.manifest.sha256)
                    ? ModifiedDataPackageDiffPlan.Change.UNCHANGED
                    : ModifiedDataPackageDiffPlan.Change.MODIFIED)
                    : ModifiedDataPackageDiffPlan.Change.USER_CHANGED;
            // For USER_CHANGED entries newSha256 stays unset, even when the new package still
            // ships that target.
            if (next != null
                    && item.change != ModifiedDataPackageDiffPlan.Change.USER_CHANGED)
                item.newSha256 = next.manifest.sha256;
            // A recorded backup of the pre-package original that no longer exists under the
            // managed root overrides whichever change was chosen above, because the original could
            // no longer be restored.
            if (oldFile.existedBefore
                    && oldFile.backupPath != null
                    && !oldFile.backupPath.isEmpty()
                    && !resolveManaged(oldFile.backupPath).isFile())
                item.change =
                        ModifiedDataPackageDiffPlan.Change.BACKUP_MISSING;
            plan.entries.add(item);
        }
        for (ModifiedDataPackageImporter.PreparedFile added
                : newFiles.values()) {
            ModifiedDataPackageDiffPlan.Entry item =
                    entry(added.manifest.target);
            item.newSha256 = added.manifest.sha256;
            ModifiedDataPackageIndex.PackageRecord owner =
                    repository.ownerOf(added.manifest.target);
            // An added target is a CONFLICT only when another package already owns it; targets
            // owned by nobody or by this same package count as ADDED.
            item.change = owner == null
                    || installed.id.equals(owner.id)
                    ? ModifiedDataPackageDiffPlan.Change.ADDED
                    : ModifiedDataPackageDiffPlan.Change.CONFLICT;
            plan.entries.add(item);
        }
        // Sorting by normalized path gives a stable, case-insensitive order regardless of record
        // or manifest order.
        plan.entries.sort((left, right) -> normalize(left.target)
                .compareTo(normalize(right.target)));
        return plan;
    }

    /**
     * Runs an update or downgrade end to end; confirmUserChanges lets files the user edited or
     * deleted be overwritten instead of refusing the transition.
     */
    ModifiedDataPackageIndex.PackageRecord transition(
            ModifiedDataPackageImporter.PreparedPackage prepared,
            boolean confirmUserChanges) throws IOException {
        requireReady();
        if (prepared == null || !prepared.installable())
            throw new IOException("Package has unresolved conflicts");
        manager.requireGameVersion(prepared.manifest.gameVersion);
        new ModifiedDataPackageValidator().validate(prepared.manifest,
                manager.manifest(), manager.policy());
        // The plan is recomputed here instead of trusting an earlier preview, so disk changes made
        // since then are seen.
        ModifiedDataPackageDiffPlan plan = preview(prepared);
        if (plan.requiredSpace > availableBytes.getAsLong())
            throw new IOException("Not enough free space for package transition");
        // Conflicts and missing backups always block; USER_CHANGED entries block only when the
        // caller has not confirmed them.
        if (plan.count(ModifiedDataPackageDiffPlan.Change.CONFLICT) > 0
                || plan.count(
                ModifiedDataPackageDiffPlan.Change.BACKUP_MISSING) > 0
                || (!confirmUserChanges
                && plan.count(ModifiedDataPackageDiffPlan.Change.USER_CHANGED)
                > 0))
            throw new IOException("Package transition has unresolved conflicts");
        // Confirms the selected archive and staged files still hash as they did during preview and
        // that no other package has claimed a target meanwhile.
        revalidatePrepared(prepared);
        paths.createManagedDirectories();
        ModifiedDataPackageIndex.PackageRecord existing =
                repository.find(prepared.manifest.id);
        String transactionId = UUID.randomUUID().toString();
        List<String> targets = unionTargets(existing, prepared);
        // The snapshot captures the current state of each target in both versions before any
        // write, and is what rollback restores.
        ModifiedDataPackageSnapshot snapshot = snapshots.create(
                existing, transactionId, targets);
        ModifiedDataPackageJournal journal = journal(plan, prepared,
                existing, snapshot, transactionId);
        // Once this journal is on disk, requireReady refuses other operations until it is cleared.
        ModifiedDataPackageJournal.write(paths, journal);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint.AFTER_SNAPSHOT);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint.AFTER_JOURNAL);
        // Backups can update entries' existedBefore, previousSha256 and backupPath, and newRecord
        // reads those fields, so this call must come first and the journal is rewritten after it.
        prepareBaselineBackups(journal, existing, prepared,
                confirmUserChanges);
        journal.newPackageRecord = newRecord(prepared, existing, journal);
        ModifiedDataPackageJournal.write(paths, journal);

        try {
            // Each stage is persisted before its work starts, so a journal found after a crash
            // shows how far the transition got.
            journal.stage = plan.operation
                    == ModifiedDataPackageOperation.UPDATE
                    ? "UPDATE_APPLYING" : "DOWNGRADE_APPLYING";
            ModifiedDataPackageJournal.write(paths, journal);
            apply(prepared, journal);
            journal.stage = plan.operation
                    == ModifiedDataPackageOperation.UPDATE
                    ? "UPDATE_INDEX_PENDING" : "DOWNGRADE_INDEX_PENDING";
            ModifiedDataPackageJournal.write(paths, journal);
            faultInjector.hit(journal.operation,
                    ModifiedDataPackageService.FaultPoint.BEFORE_INDEX);
            // The index is replaced only after every journal entry has been applied.
            repository.replace(journal.newPackageRecord);
            faultInjector.hit(journal.operation,
                    ModifiedDataPackageService.FaultPoint.AFTER_INDEX);
            journal.stage = plan.operation
                    == ModifiedDataPackageOperation.UPDATE
                    ? "UPDATE_VERIFYING" : "DOWNGRADE_VERIFYING";
            ModifiedDataPackageJournal.write(paths, journal);
            faultInjector.hit(journal.operation,
                    ModifiedDataPackageService.FaultPoint.DURING_SCAN);
            verifyRecord(journal.newPackageRecord);
            // A rescan runs with a fresh, unset cancellation flag; its third argument is passed as
            // true.
            manager.scanner().scan(new AtomicBoolean(), null, true);
            // COMPLETED is written before the journal is cleared, so a crash between the two
            // leaves a journal marked finished.
            journal.stage = "COMPLETED";
            ModifiedDataPackageJournal.write(paths, journal);
            ModifiedDataPackageJournal.clear(paths);
            ModifiedDataPackageImporter.deleteTree(prepared.stagingDirectory);
            return journal.newPackageRecord;
        } catch (IOException exception) {
            // Any IOException from applying, indexing, verifying or scanning restores the snapshot
            // and the old record, then the original exception is rethrown.
            rollback(journal);
            throw exception;
        }
    }

    /**
     * Returns a package to its most recent snapshot of a different version, taking a new snapshot
     * first so that this rollback can itself be undone.
     */
    ModifiedDataPackageIndex.PackageRecord rollbackLatest(String packageId)
            throws IOException {
        requireReady();
        ModifiedDataPackageIndex.PackageRecord current =
                repository.find(packageId);
        if (current == null)
            throw new IOException("Installed package was not found");
        // Refuses to proceed if installed files were edited since install, unless they match the
        // latest same-version snapshot.
        verifyRollbackSource(current);
        ModifiedDataPackageSnapshot snapshot =
                snapshots.latestDifferentVersion(packageId, current.version);
        if (snapshot == null)
            throw new IOException("No valid package snapshot is available");
        // A snapshot taken under another game version is never restored.
        if (!current.gameVersion.equals(snapshot.gameVersion))
            throw new IOException("Snapshot belongs to another game version");
        int order;
        try {
            order = ModifiedDataSemanticVersion.compare(
                    snapshot.packageVersion, current.version);
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        // A snapshot older than the current version means an update is being undone
        // (RECOVER_UPDATE); any other order is treated as RECOVER_DOWNGRADE.
        ModifiedDataPackageOperation operation = order < 0
                ? ModifiedDataPackageOperation.RECOVER_UPDATE
                : ModifiedDataPackageOperation.RECOVER_DOWNGRADE;
        String transactionId = UUID.randomUUID().toString();
        List<String> targets = unionTargets(current, snapshot);
        // Snapshots the current state of targets from both the current record and the source
        // snapshot, also passing the new and source transaction ids to the store.
        ModifiedDataPackageSnapshot rollbackSnapshot = snapshots.create(
                current, transactionId, targets,
                new HashSet<>(Arrays.asList(transactionId,
                        snapshot.transactionId)));
        // The snapshot's record is copied, so setting the fields below does not alter the
        // snapshot's own stored record.
        ModifiedDataPackageIndex.PackageRecord next =
                copyRecord(snapshot.packageRecord);
        next.previousVersion = current.version;
        next.lastOperation = operation.name();
        next.lastTransactionId = transactionId;
        next.rollbackAvailable = true;
        // The new record points at the snapshot just taken of the state it replaces, not at the
        // snapshot being restored.
        next.snapshotPath =
                snapshots.relativeDirectory(rollbackSnapshot);

        ModifiedDataPackageJournal journal =
                new ModifiedDataPackageJournal();
        journal.operation = toJournalOperation(operation);
        journal.transactionId = transactionId;
        journal.packageId = current.id;
        journal.gameVersion = current.gameVersion;
        journal.oldVersion = current.version;
        journal.newVersion = snapshot.packageVersion;
        journal.oldPackageSha256 = current.packageSha256;
        journal.newPackageSha256 = snapshot.packageSha256;
        journal.snapshotPath =
                snapshots.relativeDirectory(rollbackSnapshot);
        // The journal keeps the current record, so a failed rollback can be undone back to it.
        journal.packageRecord = current;
        journal.newPackageRecord = next;
        journal.startedAt = System.currentTimeMillis();
        // The stage starts as a rollback stage, because this operation is itself a restore.
        journal.stage = operation
                == ModifiedDataPackageOperation.RECOVER_UPDATE
                ? "UPDATE_ROLLBACK_PENDING"
                : "DOWNGRADE_ROLLBACK_PENDING";
        // One RESTORE entry per snapshot file, with empty hashes for targets absent at snapshot
        // time.
        journal.entries = snapshotEntries(snapshot);
        ModifiedDataPackageJournal.write(paths, journal);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint.AFTER_SNAPSHOT);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint.AFTER_JOURNAL);
        try {
            restoreSnapshot(snapshot, journal);
            faultInjector.hit(journal.operation,
                    ModifiedDataPackageService.FaultPoint.BEFORE_INDEX);
            repository.replace(next);
            faultInjector.hit(journal.operation,
                    ModifiedDataPackageService.FaultPoint.AFTER_INDEX);
            verifySnapshot(snapshot);
            manager.scanner().scan(new AtomicBoolean(), null, true);
            journal.stage = "COMPLETED";
            ModifiedDataPackageJournal.write(paths, journal);
            ModifiedDataPackageJournal.clear(paths);
            return next;
        } catch (IOException exception) {
            // On failure, rollback reads journal.snapshotPath, which names the snapshot taken just
            // above, so the package returns to its state before this call.
            rollback(journal);
            throw exception;
        }
    }

    /**
     * Returns false, and leaves the journal alone, when its operation is not one this service
     * handles; otherwise it rolls back whatever stage the journal records.
     */
    boolean recover(ModifiedDataPackageJournal journal)
            throws IOException {
        if (!ModifiedDataPackageJournal.isTransition(
                journal.operation))
            return false;
        rollback(journal);
        return true;
    }

    /**
     * Writes the new package's files in journal-entry order, which follows unionTargets: old
     * targets first, then added ones.
     */
    private void apply(
            ModifiedDataPackageImporter.PreparedPackage prepared,
            ModifiedDataPackageJournal journal)
            throws IOException {
        Map<String, ModifiedDataPackageImporter.PreparedFile> newFiles =
                preparedByTarget(prepared);
        boolean firstCandidate = true;
        boolean firstRemoval = true;
        boolean firstAdded = true;
        boolean firstReplaced = true;
        for (ModifiedDataPackageJournal.Entry entry
                : journal.entries) {
            ModifiedDataPackageImporter.PreparedFile replacement =
                    newFiles.get(normalize(entry.target));
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, entry.target);
            // Each target is checked against the baseline recorded for it before it is touched, so
            // a file changed since preparation stops the run.
            verifyApplyTarget(entry, target);
            // A target the new package does not ship is deleted; deleting one that is already gone
            // still counts as applied.
            if (replacement == null) {
                if (target.exists() && !target.delete())
                    throw new IOException(
                            "Could not remove obsolete package file");
                entry.applied = true;
                entry.action = "REMOVED";
                // The journal is rewritten after each applied entry, so recovery sees exactly
                // which targets were changed.
                ModifiedDataPackageJournal.write(paths, journal);
                if (firstRemoval) {
                    faultInjector.hit(journal.operation,
                            ModifiedDataPackageService.FaultPoint
                                    .AFTER_FIRST_REMOVED);
                    firstRemoval = false;
                }
                continue;
            }
            // New targets carry an empty installedSha256, so they never match here. A file the
            // user changed or deleted (previousSha256 differs) is written like a modified one.
            // Skipped entries are not marked applied and are not journaled.
            if (entry.installedSha256 != null
                    && entry.installedSha256.equalsIgnoreCase(
                    entry.newSha256)
                    && entry.installedSha256.equalsIgnoreCase(
                    entry.previousSha256)) {
                entry.action = "UNCHANGED";
                continue;
            }
            installCandidate(replacement.staged, entry.target,
                    entry.newSha256, journal, entry,
                    firstCandidate);
            entry.applied = true;
            // An entry with no recorded install hash is new to this package, so it is ADDED;
            // anything else written here is MODIFIED.
            entry.action = entry.installedSha256 == null
                    || entry.installedSha256.isEmpty()
                    ? "ADDED" : "MODIFIED";
            ModifiedDataPackageJournal.write(paths, journal);
            if ("ADDED".equals(entry.action) && firstAdded) {
                faultInjector.hit(journal.operation,
                        ModifiedDataPackageService.FaultPoint
                                .AFTER_FIRST_ADDED);
                firstAdded = false;
            } else if ("MODIFIED".equals(entry.action) && firstReplaced) {
                faultInjector.hit(journal.operation,
                        ModifiedDataPackageService.FaultPoint
                                .AFTER_FIRST_REPLACED);
                firstReplaced = false;
            }
            // Only a real install clears firstCandidate, so AFTER_FIRST_CANDIDATE fires on the
            // first file copied, not on removals or skipped entries.
            firstCandidate = false;
        }
    }

    /**
     * Restores the snapshot named by the journal and its stored index record, then clears the
     * journal; also used by recover for a journal left by an earlier run.
     */
    private void rollback(ModifiedDataPackageJournal journal)
            throws IOException {
        journal.rollbackStarted = true;
        // UPDATE and RECOVER_UPDATE share the update rollback stage; every other operation gets
        // the downgrade one.
        journal.stage = journal.operation
                == ModifiedDataPackageJournal.Operation.UPDATE
                || journal.operation
                == ModifiedDataPackageJournal.Operation
                .RECOVER_UPDATE
                ? "UPDATE_ROLLBACK_PENDING"
                : "DOWNGRADE_ROLLBACK_PENDING";
        // The rollback state is persisted before the fault point, so an interruption here still
        // leaves a journal that says rollback has started.
        ModifiedDataPackageJournal.write(paths, journal);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint
                        .DURING_ROLLBACK);
        ModifiedDataPackageSnapshot snapshot =
                snapshots.read(journal.snapshotPath);
        // The snapshot must belong to the same package and game version as the journal before any
        // file is overwritten.
        if (!journal.packageId.equals(snapshot.packageId)
                || !journal.gameVersion.equals(
                snapshot.gameVersion))
            throw new IOException(
                    "Package snapshot does not match pending transition");
        restoreSnapshot(snapshot, journal);
        // The index gets the record stored with the snapshot, which was taken before the
        // transition began.
        repository.replace(snapshot.packageRecord);
        verifySnapshot(snapshot);
        // restoreSnapshot already sets this flag in memory; it becomes durable only with the write
        // that follows.
        journal.rollbackCompleted = true;
        ModifiedDataPackageJournal.write(paths, journal);
        faultInjector.hit(journal.operation,
                ModifiedDataPackageService.FaultPoint
                        .AFTER_ROLLBACK_BEFORE_COMPLETE);
        ModifiedDataPackageJournal.clear(paths);
    }

    private void restoreSnapshot(
            ModifiedDataPackageSnapshot snapshot,
            ModifiedDataPackageJournal journal)
            throws IOException {
        // Walks the snapshot's files from last to first; targets absent at snapshot time are
        // deleted, and the rest are copied back from the snapshot payload.
        File snapshotDirectory = snapshots.directory(snapshot);
        List<ModifiedDataPackageSnapshot.FileState> reversed =
                new ArrayList<>(snapshot.files);
        Collections.reverse(reversed);
        for (ModifiedDataPackageSnapshot.FileState state
                : reversed) {
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, state.target);
            if (!state.existed) {
                if (target.exists() && !target.delete())
                    throw new IOException(
                            "Could not remove transition target");
                continue;
            }
            File payload = ModifiedDataFileOps.resolveInside(
                    snapshotDirectory, state.payloadPath);
            installCandidateForRecovery(payload, target,
                    state.sha256);
        }
        // Set in memory only; callers decide when the journal is written.
        journal.rollbackCompleted = true;
    }

    /**
     * Builds the initial journal: one entry per target in either version, with old and new hashes
     * and a provisional action that apply later overwrites.
     */
    private ModifiedDataPackageJournal journal(
            ModifiedDataPackageDiffPlan plan,
            ModifiedDataPackageImporter.PreparedPackage prepared,
            ModifiedDataPackageIndex.PackageRecord installed,
            ModifiedDataPackageSnapshot snapshot,
            String transactionId)
            throws IOException {
        ModifiedDataPackageJournal journal =
                new ModifiedDataPackageJournal();
        journal.operation = toJournalOperation(plan.operation);
        journal.transactionId = transactionId;
        journal.packageId = installed.id;
        journal.gameVersion = installed.gameVersion;
        journal.oldVersion = installed.version;
        journal.newVersion = prepared.manifest.version;
        journal.oldPackageSha256 = installed.packageSha256;
        journal.newPackageSha256 = prepared.packageSha256;
        journal.snapshotPath =
                snapshots.relativeDirectory(snapshot);
        journal.startedAt = System.currentTimeMillis();
        journal.stage = plan.operation
                == ModifiedDataPackageOperation.UPDATE
                ? "UPDATE_PENDING" : "DOWNGRADE_PENDING";
        // The old record is stored as a copy, so the journal keeps the pre-transition record even
        // if the index object changes.
        journal.packageRecord = copyRecord(installed);
        Map<String, ModifiedDataPackageImporter.PreparedFile> newFiles =
                preparedByTarget(prepared);
        Map<String, ModifiedDataPackageIndex.FileRecord> oldFiles =
                oldByTarget(installed);
        for (String target : unionTargets(installed, prepared)) {
            ModifiedDataPackageIndex.FileRecord old =
                    oldFiles.get(normalize(target));
            ModifiedDataPackageImporter.PreparedFile created =
                    newFiles.get(normalize(target));
            ModifiedDataPackageJournal.Entry entry =
                    new ModifiedDataPackageJournal.Entry();
            entry.target = target;
            entry.existedBefore = old != null;
            // previousSha256 and installedSha256 both start as the recorded install hash;
            // prepareBaselineBackups may move previousSha256 to the hash actually on disk. New
            // targets get empty strings.
            entry.previousSha256 =
                    old == null ? "" : old.installedSha256;
            entry.installedSha256 =
                    old == null ? "" : old.installedSha256;
            entry.newSha256 =
                    created == null ? "" : created.manifest.sha256;
            entry.backupPath =
                    old == null ? "" : old.backupPath;
            entry.action = created == null ? "REMOVED" : old == null
                    ? "ADDED"
                    : old.installedSha256.equalsIgnoreCase(
                    created.manifest.sha256)
                    ? "UNCHANGED"
                    : "MODIFIED";
            journal.entries.add(entry);
        }
        return journal;
    }

    /**
     * Records, for each journal entry, what actually sits on disk before apply overwrites it,
     * taking backups where needed and persisting the journal after each adjustment.
     */
    private void prepareBaselineBackups(
            ModifiedDataPackageJournal journal,
            ModifiedDataPackageIndex.PackageRecord installed,
            ModifiedDataPackageImporter.PreparedPackage prepared,
            boolean confirmUserChanges)
            throws IOException {
        Map<String, ModifiedDataPackageIndex.FileRecord> oldFiles =
                oldByTarget(installed);
        boolean firstBackup = true;
        for (ModifiedDataPackageJournal.Entry entry
                : journal.entries) {
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, entry.target);
            ModifiedDataPackageIndex.FileRecord old =
                    oldFiles.get(normalize(entry.target));
            // A target this package never owned but that exists on disk is treated as a
            // pre-existing original: it is hashed and backed up, and its backup path is stored
            // relative to the managed root.
            if (old == null && target.isFile()) {
                entry.existedBefore = true;
                entry.previousSha256 =
                        ModifiedDataFileOps.sha256(target);
                entry.backupPath =
                        relativeManaged(manager.backups()
                                .backup(entry.target).file);
                ModifiedDataPackageJournal.write(paths, journal);
            } else if (old != null && target.isFile()
                    && !old.installedSha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(target))) {
                if (!confirmUserChanges)
                    throw new IOException(
                            "Package file changed after installation");
                entry.previousSha256 =
                        ModifiedDataFileOps.sha256(target);
                manager.backups().backup(entry.target);
                ModifiedDataPackageJournal.write(paths, journal);
            } else if (old != null && !target.exists()
                    && confirmUserChanges) {
                entry.existedBefore = false;
                entry.previousSha256 = "";
                ModifiedDataPackageJournal.write(paths, journal);
            }
            // Fires after the first entry carrying any backup path, including one copied from the
            // old record, not only one created in this loop.
            if (firstBackup && entry.backupPath != null
                    && !entry.backupPath.isEmpty()) {
                faultInjector.hit(journal.operation,
                        ModifiedDataPackageService.FaultPoint
                                .AFTER_FIRST_BACKUP);
                firstBackup = false;
            }
        }
    }

    /**
     * Builds the index record for the new version from the prepared manifest, with one file record
     * per prepared file; targets the new version drops are left out.
     */
    private ModifiedDataPackageIndex.PackageRecord newRecord(
            ModifiedDataPackageImporter.PreparedPackage prepared,
            ModifiedDataPackageIndex.PackageRecord previous,
            ModifiedDataPackageJournal journal) {
        ModifiedDataPackageIndex.PackageRecord record =
                new ModifiedDataPackageIndex.PackageRecord();
        record.id = prepared.manifest.id;
        record.name = prepared.manifest.name;
        record.version = prepared.manifest.version;
        record.author = prepared.manifest.author;
        record.packageSha256 = prepared.packageSha256;
        record.gameVersion = prepared.manifest.gameVersion;
        record.installedAt = System.currentTimeMillis();
        record.requiresRestart =
                prepared.manifest.requiresRestart;
        record.state = ModifiedDataPackageState.INSTALLED;
        // previousVersion and snapshotPath let a later rollbackLatest find its way back to the
        // version being replaced.
        record.previousVersion = previous.version;
        record.lastOperation = journal.operation.name();
        record.lastTransactionId = journal.transactionId;
        record.rollbackAvailable = true;
        record.snapshotPath = journal.snapshotPath;
        if (prepared.manifest.conflicts != null)
            record.conflicts.addAll(
                    prepared.manifest.conflicts);
        Map<String, ModifiedDataPackageIndex.FileRecord> oldFiles =
                oldByTarget(previous);
        Map<String, ModifiedDataPackageJournal.Entry> entries =
                new HashMap<>();
        for (ModifiedDataPackageJournal.Entry entry
                : journal.entries)
            entries.put(normalize(entry.target), entry);
        for (ModifiedDataPackageImporter.PreparedFile preparedFile
                : prepared.files) {
            ModifiedDataPackageIndex.FileRecord old =
                    oldFiles.get(normalize(
                            preparedFile.manifest.target));
            ModifiedDataPackageJournal.Entry entry = entries.get(
                    normalize(preparedFile.manifest.target));
            ModifiedDataPackageIndex.FileRecord file =
                    new ModifiedDataPackageIndex.FileRecord();
            file.target = preparedFile.manifest.target;
            file.size = preparedFile.manifest.size;
            file.installedSha256 = preparedFile.manifest.sha256;
            // Files carried over from the old version keep their first baseline, so the original
            // backed up before the package first arrived survives repeated updates; new files take
            // the baseline prepareBaselineBackups stored in their journal entry, which
            // unionTargets guarantees exists.
            if (old != null) {
                file.existedBefore = old.existedBefore;
                file.previousSha256 = old.previousSha256;
                file.backupPath = old.backupPath;
            } else {
                file.existedBefore = entry.existedBefore;
                file.previousSha256 = entry.previousSha256;
                file.backupPath = entry.backupPath;
            }
            record.files.add(file);
        }
        return record;
    }

    /**
     * Every file in the record must exist with the recorded size and hash; files on disk that the
     * record does not list are not checked.
     */
    private void verifyRecord(
            ModifiedDataPackageIndex.PackageRecord record)
            throws IOException {
        for (ModifiedDataPackageIndex.FileRecord file
                : record.files) {
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, file.target);
            if (!target.isFile()
                    || target.length() != file.size
                    || !file.installedSha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(target)))
                throw new IOException(
                        "Package transition integrity check failed");
        }
    }

    /**
     * Targets absent at snapshot time must still be absent; the rest must match the snapshot's
     * size and hash.
     */
    private void verifySnapshot(
            ModifiedDataPackageSnapshot snapshot)
            throws IOException {
        for (ModifiedDataPackageSnapshot.FileState state
                : snapshot.files) {
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, state.target);
            if (!state.existed) {
                if (target.exists())
                    throw new IOException(
                            "Package transition integrity check failed");
                continue;
            }
            if (!target.isFile()
                    || target.length() != state.size
                    || !state.sha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(target)))
                throw new IOException(
                        "Package transition integrity check failed");
        }
    }

    /**
     * Throws unless each recorded file still matches its record, or else matches the latest
     * snapshot with the same version and package hash; for example, a file edited after install
     * and present in no such snapshot stops the rollback.
     */
    private void verifyRollbackSource(
            ModifiedDataPackageIndex.PackageRecord record)
            throws IOException {
        ModifiedDataPackageSnapshot sameVersion =
                snapshots.latestVersion(record.id, record.version,
                        record.packageSha256);
        Map<String, ModifiedDataPackageSnapshot.FileState>
                snapshotStates = new HashMap<>();
        if (sameVersion != null)
            for (ModifiedDataPackageSnapshot.FileState state
                    : sameVersion.files)
                snapshotStates.put(normalize(state.target),
                        state);
        for (ModifiedDataPackageIndex.FileRecord recordFile
                : record.files) {
            File target = ModifiedDataFileOps.resolveInside(
                    paths.gameRoot, recordFile.target);
            if (target.isFile()
                    && target.length() == recordFile.size
                    && recordFile.installedSha256
                    .equalsIgnoreCase(
                            ModifiedDataFileOps.sha256(target)))
                continue;
            ModifiedDataPackageSnapshot.FileState state =
                    snapshotStates.get(normalize(recordFile.target));
            if (state == null || !state.existed
                    || !target.isFile()
                    || target.length() != state.size
                    || !state.sha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(target)))
                throw new IOException(
                        "Package file changed after installation; back it up before rollback");
        }
    }

    /**
     * A target recorded as not existing must still be absent; one recorded as existing must be a
     * file whose hash equals previousSha256, so an empty baseline hash always fails.
     */
    private void verifyApplyTarget(
            ModifiedDataPackageJournal.Entry entry, File target)
            throws IOException {
        if (!entry.existedBefore) {
            if (target.exists())
                throw new IOException(
                        "Package target changed after transition preparation");
            return;
        }
        if (!target.isFile() || entry.previousSha256 == null
                || entry.previousSha256.isEmpty()
                || !entry.previousSha256.equalsIgnoreCase(
                ModifiedDataFileOps.sha256(target)))
            throw new IOException(
                    "Package target changed after transition preparation");
    }

    /**
     * Verifies the staged source, copies it to a hidden temporary file in the target's own
     * directory, checks the copy's hash, journals its path, then moves it over the target.
     */
    private void installCandidate(
            File staged, String relativeTarget,
            String expectedSha256,
            ModifiedDataPackageJournal journal,
            ModifiedDataPackageJournal.Entry entry,
            boolean firstCandidate)
            throws IOException {
        if (!staged.isFile() || !expectedSha256.equalsIgnoreCase(
                ModifiedDataFileOps.sha256(staged)))
            throw new IOException(
                    "Package transition source is invalid");
        File target = ModifiedDataFileOps.resolveInside(
                paths.gameRoot, relativeTarget);
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory()
                && !parent.mkdirs()))
            throw new IOException(
                    "Could not create package target directory");
        // The candidate sits beside the target, so the final move stays within one directory.
        File candidate = new File(parent,
                ".bpg-package-" + UUID.randomUUID()
                        + ".tmp");
        boolean complete = false;
        // A simulated interruption leaves the journaled candidate in place for recovery.
        boolean interrupted = false;
        try {
            ModifiedDataFileOps.copyAndSync(staged, candidate);
            if (!expectedSha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(candidate)))
                throw new IOException(
                        "Package transition candidate hash mismatch");
            // The candidate path is journaled before the move, so recovery can find a copy left
            // behind by an interruption.
            entry.candidatePath = relativeGame(candidate);
            ModifiedDataPackageJournal.write(paths, journal);
            if (firstCandidate) {
                faultInjector.hit(journal.operation,
                        ModifiedDataPackageService.FaultPoint
                                .AFTER_FIRST_CANDIDATE);
            }
            ModifiedDataFileOps.moveReplacingAtomic(candidate,
                    target);
            complete = true;
        } catch (ModifiedDataPackageService.SimulatedInterruption interruption) {
            interrupted = true;
            throw interruption;
        } finally {
            // Only a failed, uninterrupted copy is removed here.
            if (!complete && !interrupted && candidate.exists())
                candidate.delete();
        }
        // Removes any candidate still present after a completed move.
        if (candidate.exists()) candidate.delete();
    }

    /**
     * Restores one file from a snapshot payload through a temporary candidate; unlike
     * installCandidate, the hash is checked on the target after the move and the candidate is
     * never journaled.
     */
    private void installCandidateForRecovery(
            File payload, File target, String expectedSha256)
            throws IOException {
        if (!payload.isFile() || !expectedSha256.equalsIgnoreCase(
                ModifiedDataFileOps.sha256(payload)))
            throw new IOException(
                    "Snapshot payload is invalid");
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory()
                && !parent.mkdirs()))
            throw new IOException(
                    "Could not restore package target directory");
        File candidate = new File(parent,
                ".bpg-package-" + UUID.randomUUID()
                        + ".tmp");
        try {
            ModifiedDataFileOps.copyAndSync(payload, candidate);
            ModifiedDataFileOps.moveReplacingAtomic(candidate,
                    target);
            if (!expectedSha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(target)))
                throw new IOException(
                        "Snapshot restoration hash mismatch");
        } finally {
            // The temporary copy is removed whether or not the restore succeeded.
            if (candidate.exists()) candidate.delete();
        }
    }

    /**
     * Blocks package changes while the game runs, while modified data is disabled, or while any
     * journal is waiting for recovery.
     */
    private void requireReady() throws IOException {
        if (gameplayActive.getAsBoolean())
            throw new IOException("Close the game before changing data packages");
        if (!modifiedAllowed.getAsBoolean())
            throw new IOException("Modified data must be enabled before package transition");
        if (ModifiedDataPackageJournal.read(paths) != null)
            throw new IOException("Another package operation requires recovery");
    }

    /**
     * Guards against changes between preview and transition: the archive hash, each staged file's
     * size and hash, and each target's owner are checked again.
     */
    private void revalidatePrepared(
            ModifiedDataPackageImporter.PreparedPackage prepared)
            throws IOException {
        if (!prepared.selectedZip.isFile()
                || !prepared.packageSha256.equalsIgnoreCase(
                ModifiedDataFileOps.sha256(
                        prepared.selectedZip)))
            throw new IOException(
                    "Selected package changed after preview");
        for (ModifiedDataPackageImporter.PreparedFile file
                : prepared.files) {
            if (!file.staged.isFile()
                    || file.staged.length() != file.manifest.size
                    || !file.manifest.sha256.equalsIgnoreCase(
                    ModifiedDataFileOps.sha256(file.staged)))
                throw new IOException(
                        "Prepared package file changed after preview");
            ModifiedDataPackageIndex.PackageRecord owner =
                    repository.ownerOf(file.manifest.target);
            if (owner != null && !prepared.manifest.id.equals(owner.id))
                throw new IOException(
                        "Package ownership changed after preview");
        }
    }

    /**
     * Resolves a path relative to the managed root; the name resolveInside suggests it rejects
     * paths outside that root.
     */
    private File resolveManaged(String relative)
            throws IOException {
        return ModifiedDataFileOps.resolveInside(paths.root,
                relative);
    }

    /**
     * Returns a backup's path relative to the managed root, using forward slashes; for example,
     * root /data/mod and file /data/mod/backups/a.bin give "backups/a.bin".
     */
    private String relativeManaged(File file)
            throws IOException {
        File root = paths.root.getCanonicalFile();
        File canonical = file.getCanonicalFile();
        // Requiring the separator after the root keeps a sibling such as /data/mod2 from passing,
        // and rejects the root itself.
        if (!canonical.getPath().startsWith(
                root.getPath() + File.separator)) {
            throw new IOException(
                    "Backup escaped modified-data storage");
        }
        return root.toPath().relativize(canonical.toPath())
                .toString().replace('\\', '/');
    }

    /**
     * Same as relativeManaged but against the game root, for candidate files recorded in the
     * journal.
     */
    private String relativeGame(File file) throws IOException {
        File root = paths.gameRoot.getCanonicalFile();
        File canonical = file.getCanonicalFile();
        if (!canonical.getPath().startsWith(
                root.getPath() + File.separator))
            throw new IOException(
                    "Candidate escaped game storage");
        return root.toPath().relativize(canonical.toPath())
                .toString().replace('\\', '/');
    }

    /**
     * Turns snapshot file states into RESTORE journal entries; a target absent at snapshot time
     * gets empty hashes and existedBefore false.
     */
    private static List<ModifiedDataPackageJournal.Entry>
    snapshotEntries(
            ModifiedDataPackageSnapshot snapshot) {
        List<ModifiedDataPackageJournal.Entry> result =
                new ArrayList<>();
        for (ModifiedDataPackageSnapshot.FileState state
                : snapshot.files) {
            ModifiedDataPackageJournal.Entry entry =
                    new ModifiedDataPackageJournal.Entry();
            entry.target = state.target;
            entry.existedBefore = state.existed;
            entry.previousSha256 = state.existed
                    ? state.sha256 : "";
            entry.installedSha256 = state.existed
                    ? state.sha256 : "";
            entry.action = "RESTORE";
            result.add(entry);
        }
        return result;
    }

    /**
     * Maps by constant name, so the journal enum needs a constant named like each operation;
     * Enum.valueOf throws IllegalArgumentException otherwise.
     */
    private static ModifiedDataPackageJournal.Operation toJournalOperation(
            ModifiedDataPackageOperation operation) {
        return ModifiedDataPackageJournal.Operation.valueOf(
                operation.name());
    }

    private static ModifiedDataPackageDiffPlan.Entry entry(
            String target) {
        ModifiedDataPackageDiffPlan.Entry entry =
                new ModifiedDataPackageDiffPlan.Entry();
        entry.target = target;
        return entry;
    }

    /**
     * If two files normalize to the same key, the later one replaces the earlier.
     */
    private static Map<String,
            ModifiedDataPackageIndex.FileRecord> oldByTarget(
            ModifiedDataPackageIndex.PackageRecord record) {
        Map<String, ModifiedDataPackageIndex.FileRecord> result =
                new HashMap<>();
        for (ModifiedDataPackageIndex.FileRecord file
                : record.files)
            result.put(normalize(file.target), file);
        return result;
    }

    /**
     * Keeps the prepared file order; targets that normalize alike collapse to the last one.
     */
    private static Map<String,
            ModifiedDataPackageImporter.PreparedFile> preparedByTarget(
            ModifiedDataPackageImporter.PreparedPackage prepared) {
        Map<String, ModifiedDataPackageImporter.PreparedFile> result =
                new LinkedHashMap<>();
        for (ModifiedDataPackageImporter.PreparedFile file
                : prepared.files)
            result.put(normalize(file.manifest.target), file);
        return result;
    }

    /**
     * Order is old targets first, then new ones; for a target in both, the map keeps the old
     * position while the prepared spelling replaces the value, so "Data/A.txt" and "data/a.txt"
     * yield one entry, "data/a.txt", in the old slot.
     */
    private static List<String> unionTargets(
            ModifiedDataPackageIndex.PackageRecord record,
            ModifiedDataPackageImporter.PreparedPackage prepared) {
        LinkedHashMap<String, String> result =
                new LinkedHashMap<>();
        for (ModifiedDataPackageIndex.FileRecord file
                : record.files)
            result.put(normalize(file.target), file.target);
        for (ModifiedDataPackageImporter.PreparedFile file
                : prepared.files)
            result.put(normalize(file.manifest.target),
                    file.manifest.target);
        return new ArrayList<>(result.values());
    }

    /**
     * Same merge as above with the snapshot taking the place of the prepared package; the
     * snapshot's spelling wins for targets in both.
     */
    private static List<String> unionTargets(
            ModifiedDataPackageIndex.PackageRecord current,
            ModifiedDataPackageSnapshot snapshot) {
        LinkedHashMap<String, String> result =
                new LinkedHashMap<>();
        for (ModifiedDataPackageIndex.FileRecord file
                : current.files)
            result.put(normalize(file.target), file.target);
        for (ModifiedDataPackageSnapshot.FileState file
                : snapshot.files)
            result.put(normalize(file.target), file.target);
        return new ArrayList<>(result.values());
    }

    /**
     * Sums recorded file sizes, saturating at Long.MAX_VALUE instead of wrapping to a negative
     * total.
     */
    private static long packageBytes(
            ModifiedDataPackageIndex.PackageRecord record) {
        long total = 0L;
        for (ModifiedDataPackageIndex.FileRecord file
                : record.files)
            total = file.size > Long.MAX_VALUE - total
                    ? Long.MAX_VALUE
                    : total + file.size;
        return total;
    }

    /**
     * Folding with Locale.US keeps comparisons independent of the device's default locale; null
     * becomes an empty key.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.replace('\\', '/')
                .toLowerCase(Locale.US);
    }

    /**
     * Deep copy through Gson, so the result shares no nested lists or objects with the original.
     */
    private static ModifiedDataPackageIndex.PackageRecord copyRecord(
            ModifiedDataPackageIndex.PackageRecord record) {
        return GSON.fromJson(GSON.toJson(record),
                ModifiedDataPackageIndex.PackageRecord.class);
    }

    /**
     * A negative input or an overflowing sum returns Long.MAX_VALUE, which the free-space check in
     * transition then treats as too large; for example, safeAdd(-1, 5) gives Long.MAX_VALUE.
     */
    private static long safeAdd(long left, long right) {
        if (left < 0L || right < 0L
                || right > Long.MAX_VALUE - left)
            return Long.MAX_VALUE;
        return left + right;
    }
}
