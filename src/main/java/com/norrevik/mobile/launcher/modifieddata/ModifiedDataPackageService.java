/*
 * Installs and removes data packages in the game directory as journaled transactions that can be
 * rolled back after a failure or a restart. Install and removal each write a journal of per-file
 * entries before any file changes. They then back up the affected files into managed storage,
 * replace each target through a hash-checked temporary candidate that is moved over it, update the
 * repository, rescan, and clear the journal. If a step throws IOException, the journal drives a
 * reverse-order rollback, and a failed rollback leaves the record in RESTORE_PENDING with the
 * journal kept for recoverPending. Transitions of an already installed package go to a transition
 * service built with the same dependencies and fault hook.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;
import android.os.StatFs;

import com.norrevik.mobile.launcher.modifieddata.ModifiedDataBackupManager.BackupRecord;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIndex.FileRecord;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIndex.PackageRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

public final class ModifiedDataPackageService {

    /**
     * Named steps at which the fault hook is called. This class hits AFTER_JOURNAL,
     * AFTER_FIRST_BACKUP, AFTER_FIRST_CANDIDATE, AFTER_FIRST_APPLY, BEFORE_INDEX and AFTER_INDEX,
     * and passes the hook on to the transition service.
     */
    enum FaultPoint {
        AFTER_SNAPSHOT, AFTER_JOURNAL, AFTER_FIRST_BACKUP,
        AFTER_FIRST_CANDIDATE, AFTER_FIRST_APPLY, AFTER_FIRST_REPLACED,
        AFTER_FIRST_ADDED, AFTER_FIRST_REMOVED, BEFORE_INDEX, AFTER_INDEX,
        DURING_SCAN, DURING_ROLLBACK, AFTER_ROLLBACK_BEFORE_COMPLETE
    }

    /**
     * Called with the running operation and the step reached. An implementation may throw to stop
     * the sequence at that step, and NONE does nothing.
     */
    interface FaultInjector {
        FaultInjector NONE = (operation, point) -> {};

        void hit(ModifiedDataPackageJournal.Operation operation, FaultPoint point);
    }

    /**
     * Matches the temporary names built in installCandidate and installCandidateForRecovery: the
     * prefix, a 36-character UUID string and the .tmp suffix. Only files with such names are
     * deleted by the orphan sweep.
     */
    private static final Pattern CANDIDATE_NAME = Pattern.compile("\\.bpg-package-[0-9a-fA-F-]{36}\\.tmp");
    private final Context context; private final ModifiedDataManager manager;
    private final ModifiedDataPaths paths; private final ModifiedDataPackageRepository repository;
    private final BooleanSupplier gameplayActive; private final BooleanSupplier modifiedAllowed;
    private final LongSupplier availableBytes; private final FaultInjector faults;

    /**
     * The suppliers are evaluated on every call, so each check reads the live foreground state,
     * the current preference mode and the current free space on the filesystem holding gameRoot.
     * The application context is kept rather than the caller's context.
     */
    public ModifiedDataPackageService(Context context, ModifiedDataManager manager) {
        this.context = context.getApplicationContext(); this.manager = manager; paths = manager.paths();
        repository = new ModifiedDataPackageRepository(paths);
        gameplayActive = () -> ModifiedDataGameplayState.isGameplayForeground(this.context);
        modifiedAllowed = () -> new ModifiedDataPreferences(this.context).mode() == ModifiedDataMode.MODIFIED_ALLOWED;
        availableBytes = () -> new StatFs(paths.gameRoot.getAbsolutePath()).getAvailableBytes();
        faults = FaultInjector.NONE;
    }

    /**
     * Lets the repository and the three checks be supplied directly, with the no-op fault hook.
     */
    ModifiedDataPackageService(ModifiedDataManager manager, ModifiedDataPackageRepository repository,
                               BooleanSupplier gameplayActive, BooleanSupplier modifiedAllowed,
                               LongSupplier availableBytes) {
        this(manager, repository, gameplayActive, modifiedAllowed, availableBytes, FaultInjector.NONE);
    }
    /**
     * Context stays null here, which is only possible because context is read solely by the
     * suppliers created in the public constructor. A null fault hook is replaced with NONE.
     */
    ModifiedDataPackageService(ModifiedDataManager manager, ModifiedDataPackageRepository repository,
                               BooleanSupplier gameplayActive, BooleanSupplier modifiedAllowed,
                               LongSupplier availableBytes, FaultInjector faults) {
        this.context = null; this.manager = manager; paths = manager.paths(); this.repository = repository;
        this.gameplayActive = gameplayActive; this.modifiedAllowed = modifiedAllowed;
        this.availableBytes = availableBytes;
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    /**
     * Runs every check before touching a file: the game is closed, the preview is installable,
     * modified mode is on, the game version and manifest are valid, the id is new, there is enough
     * free space, and no journal is pending. The zip and staged files are then hashed again so
     * that anything changed since the preview is rejected.
     */
    public ModifiedDataPackageIndex.PackageRecord install(ModifiedDataPackageImporter.PreparedPackage prepared) throws IOException {
        requireGameClosed();
        if (prepared == null || !prepared.installable()) throw new IOException("Package has unresolved conflicts");
        if (!modifiedAllowed.getAsBoolean()) throw new IOException("Modified data must be enabled before installation");
        manager.requireGameVersion(prepared.manifest.gameVersion);
        new ModifiedDataPackageValidator().validate(prepared.manifest, manager.manifest(), manager.policy());
        if (repository.find(prepared.manifest.id) != null) throw new IOException("A package with this id is already installed");
        if (prepared.requiredSpace > availableBytes.getAsLong()) throw new IOException("Not enough free space for package, backups and staging");
        requireNoPendingOperation(); revalidatePrepared(prepared); paths.createManagedDirectories();
        ModifiedDataPackageJournal journal = new ModifiedDataPackageJournal();
        journal.operation = ModifiedDataPackageJournal.Operation.INSTALL;
        journal.packageId = prepared.manifest.id; journal.gameVersion = prepared.manifest.gameVersion;
        journal.startedAt = System.currentTimeMillis();
        // Entries are added in the same order as prepared.files, and applyPrepared and
        // packageRecord pair them by index. The previous hash is empty for targets that did not
        // exist.
        for (ModifiedDataPackageImporter.PreparedFile file : prepared.files) {
            ModifiedDataPackageJournal.Entry entry = new ModifiedDataPackageJournal.Entry();
            entry.target = file.manifest.target; entry.installedSha256 = file.manifest.sha256;
            File current = ModifiedDataFileOps.resolveInside(paths.gameRoot, entry.target);
            entry.existedBefore = current.isFile();
            entry.previousSha256 = entry.existedBefore ? ModifiedDataFileOps.sha256(current) : "";
            journal.entries.add(entry);
        }
        // The journal reaches disk before any backup or replacement, so a crash from here on
        // leaves enough state for recoverPending to undo the work.
        ModifiedDataPackageJournal.write(paths, journal); faults.hit(journal.operation, FaultPoint.AFTER_JOURNAL);
        // Built early so the catch block always has a record to mark RESTORE_PENDING. It is
        // rebuilt after the files are applied so that it carries the backup paths filled in by
        // backupInstallTargets.
        PackageRecord record = packageRecord(prepared, journal);
        try {
            // This write persists the journal even when no entry needed a backup, because
            // backupInstallTargets writes only after each backup it makes.
            backupInstallTargets(journal); ModifiedDataPackageJournal.write(paths, journal);
            applyPrepared(prepared, journal); record = packageRecord(prepared, journal);
            faults.hit(journal.operation, FaultPoint.BEFORE_INDEX); repository.replace(record);
            faults.hit(journal.operation, FaultPoint.AFTER_INDEX);
            manager.scanner().scan(new AtomicBoolean(), null, true);
            // The journal is cleared only after the index update and rescan succeed, so a crash
            // before this point is still recovered as an unfinished install.
            ModifiedDataPackageJournal.clear(paths); ModifiedDataPackageImporter.deleteTree(prepared.stagingDirectory);
            return record;
        } catch (IOException error) {
            // The package id is removed on a successful rollback whether or not repository.replace
            // was reached. If rollback fails, the journal stays on disk and the record is stored
            // as RESTORE_PENDING. The original error is rethrown in both cases.
            if (rollbackInstall(journal)) { ModifiedDataPackageJournal.clear(paths); repository.remove(prepared.manifest.id); }
            else { record.state = ModifiedDataPackageState.RESTORE_PENDING; repository.replace(record); }
            throw error;
        }
    }

    public ModifiedDataPackageDiffPlan previewTransition(ModifiedDataPackageImporter.PreparedPackage prepared) throws IOException {
        return transitions().preview(prepared);
    }
    /**
     * An id that is not yet installed goes through install. A null argument also reaches install,
     * which rejects it as having unresolved conflicts. An installed id becomes a transition that
     * does not keep user edits.
     */
    public PackageRecord apply(ModifiedDataPackageImporter.PreparedPackage prepared) throws IOException {
        PackageRecord installed = prepared == null ? null : repository.find(prepared.manifest.id);
        if (installed == null) return install(prepared);
        return transitions().transition(prepared, false);
    }
    public PackageRecord applyPreservingUserChanges(ModifiedDataPackageImporter.PreparedPackage prepared) throws IOException {
        return transitions().transition(prepared, true);
    }
    public PackageRecord rollbackToPrevious(String packageId) throws IOException {
        return transitions().rollbackLatest(packageId);
    }
    /**
     * Sorts each file of an INSTALLED package by checking in order: missing target, content
     * differing from the installed hash, file added by the package, then the state of its backup.
     * A file that changed after install counts its current size toward requiredBackupBytes. For
     * example, two changed files of 100 and 250 bytes give 350.
     */
    public RemovalPreview previewRemoval(String packageId) throws IOException {
        PackageRecord record = requireRecord(packageId); RemovalPreview preview = new RemovalPreview(record, availableBytes.getAsLong());
        for (FileRecord file : record.files) {
            File target = ModifiedDataFileOps.resolveInside(paths.gameRoot, file.target);
            if (!target.isFile()) { preview.missingFiles.add(file.target); continue; }
            String current = ModifiedDataFileOps.sha256(target);
            if (!file.installedSha256.equalsIgnoreCase(current)) {
                preview.changedAfterInstall.add(file.target); preview.changedSha256.put(file.target, current);
                preview.changedSizes.put(file.target, target.length());
                preview.requiredBackupBytes = safeAdd(preview.requiredBackupBytes, target.length()); continue;
            }
            if (!file.existedBefore) { preview.filesToDelete.add(file.target); continue; }
            // install skips the backup when the previous content already equalled the package
            // content, so such a file needs neither restoring nor deleting.
            if (file.backupPath == null || file.backupPath.isEmpty()) continue;
            File backup = resolveManaged(file.backupPath);
            if (backup.isFile() && file.previousSha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(backup))) preview.filesToRestore.add(file.target);
            else preview.missingBackups.add(file.target);
        } return preview;
    }
    /**
     * Strict removal: any file edited after installation blocks it.
     */
    public RemovalResult remove(String packageId) throws IOException { return removeInternal(packageId, false, null); }
    /**
     * The caller passes the preview it showed, so the removal goes ahead only if the user-changed
     * files still match that preview exactly.
     */
    public RemovalResult removePreservingUserChanges(String packageId, RemovalPreview preview) throws IOException {
        return removeInternal(packageId, true, preview);
    }

    private RemovalResult removeInternal(String packageId, boolean preserve, RemovalPreview approval) throws IOException {
        requireGameClosed(); requireNoPendingOperation(); RemovalPreview preview = previewRemoval(packageId);
        // The && binds tighter than ||. Missing files or backups always block, while changed files
        // block only when user changes are not being preserved.
        if (!preview.missingFiles.isEmpty() || !preview.missingBackups.isEmpty() || !preserve && !preview.changedAfterInstall.isEmpty())
            throw new IOException("Package removal has unresolved file conflicts");
        // Preserving needs at least one changed file, enough space for their backups, and hashes
        // and sizes equal to the approved preview. An edit made between the preview and this call
        // therefore aborts the removal.
        if (preserve && (!preview.canPreserveUserChanges() || !preview.matches(approval)))
            throw new IOException("Package file changed after removal preview");
        PackageRecord record = preview.record; ModifiedDataPackageJournal journal = new ModifiedDataPackageJournal();
        journal.operation = ModifiedDataPackageJournal.Operation.REMOVE; journal.packageId = record.id;
        // A copy of the record goes into the journal, so recovery can restore it even if the
        // repository no longer has it.
        journal.gameVersion = record.gameVersion; journal.startedAt = System.currentTimeMillis(); journal.packageRecord = record;
        for (FileRecord file : record.files) {
            ModifiedDataPackageJournal.Entry entry = new ModifiedDataPackageJournal.Entry();
            entry.target = file.target; entry.existedBefore = file.existedBefore; entry.previousSha256 = file.previousSha256;
            entry.installedSha256 = file.installedSha256; entry.backupPath = file.backupPath;
            String userChange = preview.changedSha256.get(file.target);
            // Only edited files get a user hash and size. backupRemovalTargets then saves them as
            // user-change backups, which are reported in the result.
            if (preserve && userChange != null) { entry.userChangedSha256 = userChange; entry.userChangedSize = preview.changedSizes.get(file.target); }
            journal.entries.add(entry);
        }
        ModifiedDataPackageJournal.write(paths, journal); faults.hit(journal.operation, FaultPoint.AFTER_JOURNAL);
        // Marking the record REMOVAL_PENDING before files change makes requireRecord reject any
        // other operation on this package until it is resolved.
        record.state = ModifiedDataPackageState.REMOVAL_PENDING; repository.replace(record);
        try {
            List<RemovalResult.PreservedBackup> preserved = new ArrayList<>(); backupRemovalTargets(journal, preserved);
            ModifiedDataPackageJournal.write(paths, journal); applyRemoval(journal);
            faults.hit(journal.operation, FaultPoint.BEFORE_INDEX); repository.remove(record.id);
            faults.hit(journal.operation, FaultPoint.AFTER_INDEX); manager.scanner().scan(new AtomicBoolean(), null, true);
            ModifiedDataPackageJournal.clear(paths); return new RemovalResult(record, preserved);
        } catch (IOException error) {
            // A successful rollback returns the record to INSTALLED and clears the journal.
            // Otherwise the journal is left for recoverPending.
            if (rollbackRemoval(journal)) { record.state = ModifiedDataPackageState.INSTALLED; repository.replace(record); ModifiedDataPackageJournal.clear(paths); }
            else { record.state = ModifiedDataPackageState.RESTORE_PENDING; repository.replace(record); }
            throw error;
        }
    }

    /**
     * With no journal, it only sweeps leftover temporary candidates, without checking whether the
     * game is running, and returns false. A journal for a failed install or removal is always
     * rolled back rather than finished. If that rollback fails, this method throws and leaves the
     * journal on disk.
     */
    public boolean recoverPending() throws IOException {
        ModifiedDataPackageJournal journal = ModifiedDataPackageJournal.read(paths);
        if (journal == null) { cleanupOrphanCandidates(paths.gameRoot); return false; }
        requireGameClosed();
        if (ModifiedDataPackageJournal.isTransition(journal.operation)) return transitions().recover(journal);
        boolean restored = journal.operation == ModifiedDataPackageJournal.Operation.INSTALL ? rollbackInstall(journal) : rollbackRemoval(journal);
        if (!restored) throw new IOException("Pending package operation requires repair");
        if (journal.operation == ModifiedDataPackageJournal.Operation.INSTALL) repository.remove(journal.packageId);
        else { PackageRecord record = repository.find(journal.packageId); if (record == null) record = journal.packageRecord;
            if (record != null) { record.state = ModifiedDataPackageState.INSTALLED; repository.replace(record); } }
        // Candidates named in the journal are deleted first. A full sweep then catches any
        // candidate whose path was never written to the journal.
        cleanupCandidates(journal); ModifiedDataPackageJournal.clear(paths); cleanupOrphanCandidates(paths.gameRoot); return true;
    }

    /**
     * New files and files already equal to the package content need no backup. The backup's hash
     * must equal the previous hash recorded in the journal, so a file edited after the journal was
     * written aborts the install. The journal is rewritten after each backup so that recovery
     * knows which backups exist.
     */
    private void backupInstallTargets(ModifiedDataPackageJournal journal) throws IOException {
        boolean first = true;
        for (ModifiedDataPackageJournal.Entry entry : journal.entries) {
            if (!entry.existedBefore || entry.previousSha256.equalsIgnoreCase(entry.installedSha256)) continue;
            BackupRecord backup = manager.backups().backup(entry.target); if (!entry.previousSha256.equalsIgnoreCase(backup.sha256)) throw new IOException("Backup hash changed before package installation");
            entry.backupPath = relativeManaged(backup.file); ModifiedDataPackageJournal.write(paths, journal);
            if (first) { faults.hit(journal.operation, FaultPoint.AFTER_FIRST_BACKUP); first = false; } }
    }
    /**
     * Every entry is backed up, because removal overwrites or deletes each target. The expected
     * content is the user's edited hash when one was approved, otherwise the installed hash. An
     * edited file must also keep its approved size, and its backup hash must match the approved
     * hash.
     */
    private void backupRemovalTargets(ModifiedDataPackageJournal journal, List<RemovalResult.PreservedBackup> preserved) throws IOException {
        boolean first=true;
        for (ModifiedDataPackageJournal.Entry entry : journal.entries) {
            File target=ModifiedDataFileOps.resolveInside(paths.gameRoot,entry.target); String expected=entry.userChangedSha256!=null && !entry.userChangedSha256.isEmpty()?entry.userChangedSha256:entry.installedSha256;
            if(!target.isFile()||!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))||(entry.userChangedSha256!=null && !entry.userChangedSha256.isEmpty() && entry.userChangedSize!=target.length())) throw new IOException("Package file changed before removal");
            boolean user=entry.userChangedSha256!=null && !entry.userChangedSha256.isEmpty(); BackupRecord backup=user?manager.backups().backupUserChanged(entry.target):manager.backups().backup(entry.target);
            entry.rollbackPath=relativeManaged(backup.file); if(user){ if(!entry.userChangedSha256.equalsIgnoreCase(backup.sha256)) throw new IOException("User change backup hash mismatch"); entry.userChangedBackupPath=entry.rollbackPath; entry.userChangedCreatedAt=backup.createdAt; preserved.add(new RemovalResult.PreservedBackup(entry.target,backup.sha256,backup.size,backup.createdAt)); }
            ModifiedDataPackageJournal.write(paths,journal); if(first){faults.hit(journal.operation,FaultPoint.AFTER_FIRST_BACKUP);first=false;} }
    }
    /**
     * Entry i belongs to file i. IDENTICAL files are skipped and stay not applied. The candidate
     * path is cleared once the move has succeeded, so recovery will not look for a temp file that
     * no longer exists.
     */
    private void applyPrepared(ModifiedDataPackageImporter.PreparedPackage prepared, ModifiedDataPackageJournal journal) throws IOException {
        boolean first = true;
        for (int i = 0; i < prepared.files.size(); i++) {
            ModifiedDataPackageImporter.PreparedFile file = prepared.files.get(i); ModifiedDataPackageJournal.Entry entry = journal.entries.get(i);
            if (file.action == ModifiedDataPackageImporter.FileAction.IDENTICAL) continue;
            installCandidate(file.staged, journal, entry, entry.installedSha256, first); entry.applied = true; entry.candidatePath = null;
            ModifiedDataPackageJournal.write(paths, journal); if (first) { faults.hit(journal.operation, FaultPoint.AFTER_FIRST_APPLY); first = false; } }
    }
    /**
     * A target that existed before is restored from its backup, checked against the previous hash.
     * A target the package added is deleted. An existing target without a backup is skipped
     * without being marked applied.
     */
    private void applyRemoval(ModifiedDataPackageJournal journal) throws IOException {
        boolean first = true;
        for (ModifiedDataPackageJournal.Entry entry : journal.entries) {
            File target = ModifiedDataFileOps.resolveInside(paths.gameRoot, entry.target);
            if (entry.existedBefore) { if (entry.backupPath == null || entry.backupPath.isEmpty()) continue;
                installCandidate(resolveManaged(entry.backupPath), journal, entry, entry.previousSha256, first); }
            else if (target.exists() && !target.delete()) throw new IOException("Could not remove package file: " + entry.target);
            entry.applied = true; entry.candidatePath = null; ModifiedDataPackageJournal.write(paths, journal);
            if (first) { faults.hit(journal.operation, FaultPoint.AFTER_FIRST_APPLY); first = false; } }
    }

    /**
     * Walks the entries in reverse and only touches targets that still hold the installed hash.
     * Targets never applied, or edited since, are left alone. For example, with previous hash A
     * and installed hash B, a target holding B is restored from backup and checked against A,
     * while a target holding A is skipped. Any IOException, including a missing backup path, makes
     * the result false.
     */
    private boolean rollbackInstall(ModifiedDataPackageJournal journal) {
        List<ModifiedDataPackageJournal.Entry> entries = new ArrayList<>(journal.entries); Collections.reverse(entries);
        try { for (ModifiedDataPackageJournal.Entry entry : entries) {
                File target = ModifiedDataFileOps.resolveInside(paths.gameRoot, entry.target); if (!target.isFile() || !entry.installedSha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))) continue;
                // Files identical to the package content were never backed up and need no restore.
                if (entry.existedBefore) { if (!entry.previousSha256.equalsIgnoreCase(entry.installedSha256)) installCandidateForRecovery(resolveManaged(entry.backupPath), entry.target, entry.previousSha256); }
                else if (target.exists() && !target.delete()) return false; } return true;
        } catch (IOException error) { return false; }
    }
    /**
     * A target holding either the installed content or the approved user edit is already intact
     * and is skipped. Otherwise it is restored from rollbackPath. That restore is checked against
     * the user hash when one exists, else against the installed hash. An entry with no rollback
     * backup cannot be restored, so the result is false.
     */
    private boolean rollbackRemoval(ModifiedDataPackageJournal journal) {
        List<ModifiedDataPackageJournal.Entry> entries = new ArrayList<>(journal.entries); Collections.reverse(entries);
        try { for (ModifiedDataPackageJournal.Entry entry : entries) {
                File target=ModifiedDataFileOps.resolveInside(paths.gameRoot,entry.target); boolean installedIntact=target.isFile()&&entry.installedSha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(target));
                boolean userChangeIntact=entry.userChangedSha256!=null&&!entry.userChangedSha256.isEmpty()&&target.isFile()&&entry.userChangedSha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(target));
                if(installedIntact||userChangeIntact)continue;if(entry.rollbackPath==null||entry.rollbackPath.isEmpty())return false;installCandidateForRecovery(resolveManaged(entry.rollbackPath),entry.target,entry.userChangedSha256!=null&&!entry.userChangedSha256.isEmpty()?entry.userChangedSha256:entry.installedSha256);
            } return true; } catch (IOException error) { return false; }
    }
    /**
     * The source hash is checked before copying. The copy is made next to the target under a
     * unique temporary name and checked again. Its path is saved in the journal before the move,
     * so a crash between copy and move leaves a candidate that recovery can find and delete. The
     * target hash is checked once more after the move.
     */
    private void installCandidate(File source, ModifiedDataPackageJournal journal, ModifiedDataPackageJournal.Entry entry, String expected, boolean first) throws IOException {
        boolean interrupted = false; if(source==null||!source.isFile()||!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(source))) throw new IOException("Package source is unavailable or invalid");
        File target=ModifiedDataFileOps.resolveInside(paths.gameRoot,entry.target), parent=target.getParentFile(); if(parent==null||!parent.isDirectory()&&!parent.mkdirs()) throw new IOException("Could not create package target directory");
        File candidate=new File(parent,".bpg-package-"+UUID.randomUUID()+".tmp");
        // A simulated interruption leaves the candidate in place so recovery can be exercised.
        try { ModifiedDataFileOps.copyAndSync(source,candidate); if(!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(candidate))) throw new IOException("Package candidate hash mismatch");
            entry.candidatePath=relativeGame(candidate); ModifiedDataPackageJournal.write(paths,journal); if(first)faults.hit(journal.operation,FaultPoint.AFTER_FIRST_CANDIDATE);
            ModifiedDataFileOps.moveReplacingAtomic(candidate,target); if(!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))) throw new IOException("Installed package hash mismatch");
        } catch (SimulatedInterruption interruption) { interrupted=true; throw interruption;
        } finally { if(!interrupted&&candidate.exists()) candidate.delete(); }
    }
    /**
     * Same copy, move and hash check as installCandidate, but without journal writes or fault
     * hooks. The temporary file is always deleted, because no journal points to it.
     */
    private void installCandidateForRecovery(File source,String targetPath,String expected) throws IOException {
        if(source==null||!source.isFile()||!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(source))) throw new IOException("Package source is unavailable or invalid");
        File target=ModifiedDataFileOps.resolveInside(paths.gameRoot,targetPath),parent=target.getParentFile(); if(parent==null||!parent.isDirectory()&&!parent.mkdirs()) throw new IOException("Could not create package target directory");
        File candidate=new File(parent,".bpg-package-"+UUID.randomUUID()+".tmp"); try{ModifiedDataFileOps.copyAndSync(source,candidate);ModifiedDataFileOps.moveReplacingAtomic(candidate,target);if(!expected.equalsIgnoreCase(ModifiedDataFileOps.sha256(target)))throw new IOException("Recovered package hash mismatch");}
        finally{if(candidate.exists())candidate.delete();}
    }

    /**
     * candidatePath is relative to gameRoot. A candidate that cannot be deleted makes recovery
     * fail before the journal is cleared.
     */
    private void cleanupCandidates(ModifiedDataPackageJournal journal) throws IOException {
        for (ModifiedDataPackageJournal.Entry entry : journal.entries) { if (entry.candidatePath == null || entry.candidatePath.isEmpty()) continue;
            File candidate = ModifiedDataFileOps.resolveInside(paths.gameRoot, entry.candidatePath); if (candidate.exists() && !candidate.delete()) throw new IOException("Could not clean package transaction candidate"); }
    }
    /**
     * Recursively walks the game tree, skipping the managed storage root when it lies inside it,
     * and deletes only files whose names match CANDIDATE_NAME. Unreadable directories, where
     * listFiles returns null, are skipped.
     */
    private void cleanupOrphanCandidates(File directory) throws IOException {
        if (directory.equals(paths.root)) return; File[] children = directory.listFiles(); if (children == null) return;
        for (File child : children) { if (child.isDirectory()) cleanupOrphanCandidates(child); else if (CANDIDATE_NAME.matcher(child.getName()).matches() && !child.delete()) throw new IOException("Could not clean orphan package candidate"); }
    }
    /**
     * The separator appended to the root path stops a sibling folder such as game2 from passing as
     * being inside game. For example, root /data/game and file /data/game/a/x.tmp give a/x.tmp,
     * with forward slashes.
     */
    private String relativeGame(File file) throws IOException { File root=paths.gameRoot.getCanonicalFile(), canonical=file.getCanonicalFile(); if(!canonical.getPath().startsWith(root.getPath()+File.separator)) throw new IOException("Candidate escaped game storage"); return root.toPath().relativize(canonical.toPath()).toString().replace('\\','/'); }

    /**
     * Hashes the zip and every staged file again, and checks each size. It also rejects a target
     * that another package has come to own since the preview.
     */
    private void revalidatePrepared(ModifiedDataPackageImporter.PreparedPackage prepared) throws IOException {
        if (!prepared.selectedZip.isFile() || !prepared.packageSha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(prepared.selectedZip))) throw new IOException("Selected package changed after preview");
        for (ModifiedDataPackageImporter.PreparedFile file : prepared.files) {
            if (!file.staged.isFile() || file.staged.length() != file.manifest.size || !file.manifest.sha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(file.staged))) throw new IOException("Prepared package file changed after preview");
            PackageRecord owner = repository.ownerOf(file.manifest.target); if (owner != null && !prepared.manifest.id.equals(owner.id)) throw new IOException("Package conflict changed after preview"); }
    }
    /**
     * Pairs each prepared file with the journal entry at the same index, to copy whether the file
     * existed before, its previous hash and its backup path. installedAt is the time the record is
     * built.
     */
    private PackageRecord packageRecord(ModifiedDataPackageImporter.PreparedPackage prepared, ModifiedDataPackageJournal journal) {
        PackageRecord record = new PackageRecord(); record.id = prepared.manifest.id; record.name = prepared.manifest.name; record.version = prepared.manifest.version;
        record.author = prepared.manifest.author; record.packageSha256 = prepared.packageSha256; record.gameVersion = prepared.manifest.gameVersion;
        record.installedAt = System.currentTimeMillis(); record.requiresRestart = prepared.manifest.requiresRestart; record.state = ModifiedDataPackageState.INSTALLED;
        if (prepared.manifest.conflicts != null) record.conflicts.addAll(prepared.manifest.conflicts);
        for (int i=0;i<prepared.files.size();i++) { ModifiedDataPackageImporter.PreparedFile file=prepared.files.get(i); ModifiedDataPackageJournal.Entry entry=journal.entries.get(i);
            FileRecord item=new FileRecord(); item.target=file.manifest.target; item.size=file.manifest.size; item.installedSha256=file.manifest.sha256; item.existedBefore=entry.existedBefore;
            item.previousSha256=entry.previousSha256; item.backupPath=entry.backupPath; record.files.add(item); }
        return record;
    }
    /**
     * Only INSTALLED records are accepted. Records left REMOVAL_PENDING or RESTORE_PENDING are
     * refused until recovery resolves them.
     */
    private PackageRecord requireRecord(String packageId) throws IOException {
        PackageRecord record = repository.find(packageId); if (record == null) throw new IOException("Installed package was not found");
        if (record.state != ModifiedDataPackageState.INSTALLED) throw new IOException("Package has a pending recovery state"); return record;
    }
    /**
     * Any journal on disk, of any operation, blocks a new install or removal.
     */
    private void requireNoPendingOperation() throws IOException { if (ModifiedDataPackageJournal.read(paths) != null) throw new IOException("Another package operation requires recovery"); }
    private void requireGameClosed() throws IOException { if (gameplayActive.getAsBoolean()) throw new IOException("Close the game before changing data packages"); }
    /**
     * Built fresh on each call from the same fields, so it sees the same repository, checks and
     * fault hook.
     */
    private ModifiedDataPackageTransitionService transitions() {
        return new ModifiedDataPackageTransitionService(manager,repository,gameplayActive,modifiedAllowed,availableBytes,faults);
    }

    /**
     * The managed-storage counterpart of relativeGame. It stores backup paths relative to
     * paths.root so that resolveManaged can resolve them later.
     */
    private String relativeManaged(File file) throws IOException { File root=paths.root.getCanonicalFile(),canonical=file.getCanonicalFile(); if(!canonical.getPath().startsWith(root.getPath()+File.separator)) throw new IOException("Backup escaped modified-data storage"); return root.toPath().relativize(canonical.toPath()).toString().replace('\\','/'); }
    /**
     * An empty or null path becomes an IOException. The rollback methods catch it and report
     * false.
     */
    private File resolveManaged(String path) throws IOException { if(path==null||path.isEmpty())throw new IOException("Required package backup is unavailable"); return ModifiedDataFileOps.resolveInside(paths.root,path); }
    /**
     * Rejects negative values and sums above Long.MAX_VALUE. For example, left = Long.MAX_VALUE -
     * 5 and right = 10 throws instead of wrapping to a negative number.
     */
    private static long safeAdd(long left,long right) throws IOException { if(left<0||right<0||right>Long.MAX_VALUE-left) throw new IOException("Package size overflow"); return left+right; }

    /**
     * Per-file classification produced by previewRemoval, plus the hashes and sizes of edited
     * files that approval is later checked against.
     */
    public static final class RemovalPreview {
        public final PackageRecord record; public final List<String> filesToRestore=new ArrayList<>(); public final List<String> filesToDelete=new ArrayList<>();
        public final List<String> changedAfterInstall=new ArrayList<>(); public final List<String> missingFiles=new ArrayList<>(); public final List<String> missingBackups=new ArrayList<>();
        public long requiredBackupBytes; public final long availableBytes; public final Map<String,String> changedSha256=new LinkedHashMap<>(); public final Map<String,Long> changedSizes=new LinkedHashMap<>();
        /**
         * Negative free space is clamped to zero. removable means no file is edited, missing or
         * without a usable backup.
         */
        RemovalPreview(PackageRecord record,long available){this.record=record;availableBytes=Math.max(0,available);} public boolean removable(){return changedAfterInstall.isEmpty()&&missingFiles.isEmpty()&&missingBackups.isEmpty();}
        /**
         * Needs at least one edited file, no missing files or backups, a recorded hash for every
         * edited file, and backup bytes within the free space.
         */
        public boolean canPreserveUserChanges(){return !changedAfterInstall.isEmpty()&&missingFiles.isEmpty()&&missingBackups.isEmpty()&&changedSha256.size()==changedAfterInstall.size()&&requiredBackupBytes<=availableBytes;}
        /**
         * Map equality ignores insertion order, so only the edited targets with their hashes and
         * sizes must match.
         */
        boolean matches(RemovalPreview other){return other!=null&&changedSha256.equals(other.changedSha256)&&changedSizes.equals(other.changedSizes);}
    }
    public static final class RemovalResult {
        public static final class PreservedBackup{public final String target,sha256;public final long size,createdAt;PreservedBackup(String target,String sha256,long size,long createdAt){this.target=target;this.sha256=sha256;this.size=size;this.createdAt=createdAt;}}
        public final PackageRecord record; public final List<PreservedBackup> preservedBackups;
        /**
         * The backups are copied into an unmodifiable list, so later changes to the caller's list
         * do not show here.
         */
        RemovalResult(PackageRecord record,List<PreservedBackup> backups){this.record=record;preservedBackups=Collections.unmodifiableList(new ArrayList<>(backups));}
    }
    /**
     * Unchecked, so it passes through the IOException handlers in install and removeInternal
     * without any rollback, leaving the journal for recoverPending.
     */
    static final class SimulatedInterruption extends RuntimeException {}
}
