/*
 * Builds diagnostic reports about modified game data and installed packages and writes them as
 * files through a store under the cache directory. A package report joins the stored package
 * record with a fresh integrity check, app and device details, the latest scan index, and any
 * snapshot or pending journal. The global report counts scan-index categories and package states
 * and adds quick-scan, backup, snapshot and free-space figures. The write methods format the
 * report, pass the text through the sanitizer and save it under a UTC-timestamped name.
 * writeFailure sanitizes only the error message field.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.norrevik.mobile.launcher.update.AppUpdateDiagnosticSnapshot;
import com.norrevik.mobile.launcher.update.AppUpdateLocalVersion;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModifiedDataDiagnosticService {

    /**
     * Locale.US and UTC keep file names in ASCII digits whatever the device locale or zone. The
     * 15-character stamp has a resolution of one second.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)
            .withZone(ZoneOffset.UTC);

    private final Context context;
    private final ModifiedDataManager manager;
    private final ModifiedDataPackageRepository repository;
    private final ModifiedDataDiagnosticStore store;
    private final ModifiedDataDiagnosticSanitizer sanitizer = new ModifiedDataDiagnosticSanitizer();

    /**
     * Keeping the application context means the service does not hold the caller's Activity. Store
     * cleanup runs on every construction, before any report is written.
     */
    public ModifiedDataDiagnosticService(Context context, ModifiedDataManager manager) throws IOException {
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.repository = new ModifiedDataPackageRepository(manager.paths());
        this.store = new ModifiedDataDiagnosticStore(context.getCacheDir());
        this.store.cleanup();
    }

    /**
     * The integrity check runs again on every call, so each report reflects current disk state.
     * record.files must not be null.
     */
    public ModifiedDataPackageDiagnostic packageDiagnostic(
            ModifiedDataPackageIndex.PackageRecord record
    ) throws IOException {
        ModifiedDataPackageIntegrityResult integrity = new ModifiedDataPackageIntegrityVerifier(manager)
                .verify(record);
        ModifiedDataPackageDiagnostic out = new ModifiedDataPackageDiagnostic();
        out.applicationVersion = applicationVersion();
        out.gameVersion = manager.manifest().gameVersion;
        out.packageId = record.id;
        out.packageName = record.name;
        out.packageVersion = record.version;
        out.author = record.author;
        out.packageSha256 = record.packageSha256;
        out.state = String.valueOf(record.state);
        out.installedAt = record.installedAt;
        out.requiresRestart = record.requiresRestart;
        out.fileCount = record.files.size();
        // The list is copied before sorting so the record's own conflict list is never reordered.
        // If record.conflicts is null, this field is left as the diagnostic object sets it.
        if (record.conflicts != null) {
            out.conflicts = new ArrayList<>(record.conflicts);
            out.conflicts.sort(String.CASE_INSENSITIVE_ORDER);
        }
        out.missingFiles = integrity.missing;
        out.changedAfterInstall = integrity.changed;
        out.missingBackups = integrity.missingBackups;
        out.integrityState = String.valueOf(integrity.state);
        // This is true when any package journal file exists, whether or not it belongs to this
        // package.
        out.journalPending = packageJournalExists();
        out.recoveryPending = integrity.recoveryPending;
        out.deviceArchitecture = architectures();
        out.androidVersion = androidVersion();
        out.amlAvailable = amlAvailable();
        out.modifiedDataMode = String.valueOf(new ModifiedDataPreferences(context).mode());
        out.reportTimestamp = Instant.now().toString();
        out.lastScan = lastScanSummary();
        // Runs after the basic fields because it may overwrite operation, version and stage values
        // from a pending journal.
        populateTransition(out, record);
        // Statuses are paired with files by index, which relies on the verifier returning one
        // status per file in the same order. A shorter status list would throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < record.files.size(); i++) {
            ModifiedDataPackageIndex.FileRecord file = record.files.get(i);
            ModifiedDataPackageIntegrityResult.FileStatus status = integrity.files.get(i);
            ModifiedDataPackageDiagnostic.FileDiagnostic item =
                    new ModifiedDataPackageDiagnostic.FileDiagnostic();
            item.target = file.target;
            item.size = file.size;
            item.expectedSha256 = file.installedSha256;
            item.currentSha256 = status.currentSha256;
            item.backupAvailable = status.backupAvailable;
            item.state = String.valueOf(status.state);
            // Negative sizes count as zero, and the total saturates at Long.MAX_VALUE instead of
            // wrapping.
            out.totalBytes = safeAdd(out.totalBytes, Math.max(0L, file.size));
            out.targets.add(item);
        }
        // Targets are sorted case-insensitively for a stable order, and null targets sort first as
        // empty strings.
        out.targets.sort(Comparator.comparing(
                item -> item.target == null ? "" : item.target, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * When the scan index is missing or belongs to another manifest version, the four category
     * counts stay at whatever the object starts with.
     */
    public ModifiedDataGlobalDiagnostic globalDiagnostic() throws IOException {
        ModifiedDataGlobalDiagnostic out = new ModifiedDataGlobalDiagnostic();
        out.applicationVersion = applicationVersion();
        AppUpdateLocalVersion local = AppUpdateLocalVersion.read(context);
        AppUpdateDiagnosticSnapshot update = AppUpdateDiagnosticSnapshot.read(context);
        out.appVersionName = local.versionName;
        out.appVersionCode = local.versionCode;
        out.updateChannel = update.updateChannel;
        out.latestKnownVersionCode = update.latestKnownVersionCode;
        out.minimumKnownVersionCode = update.minimumKnownVersionCode;
        out.updateStatus = update.updateStatus;
        out.lastUpdateCheck = update.lastUpdateCheck;
        out.gameVersion = manager.manifest().gameVersion;
        out.officialManifestVersion = manager.manifest().manifestVersion;
        out.officialFileCount = manager.manifest().files.size();
        out.mode = String.valueOf(new ModifiedDataPreferences(context).mode());
        ModifiedDataIndex index = readScanIndex();
        if (index != null && index.records != null) {
            for (ModifiedDataIndex.Record record : index.records) {
                // Only these four categories are counted, and any other category is skipped.
                if (record.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED) out.modified++;
                else if (record.state == ModifiedDataFileCategory.OFFICIAL_MISSING) out.missing++;
                else if (record.state == ModifiedDataFileCategory.ADDITIONAL_MOD_FILE) out.additional++;
                else if (record.state == ModifiedDataFileCategory.UNKNOWN) out.unknown++;
            }
        }
        List<ModifiedDataPackageIndex.PackageRecord> packages = repository.list();
        out.installedPackages = packages.size();
        for (ModifiedDataPackageIndex.PackageRecord item : packages) {
            out.packageIds.add(item.id);
            // Any state other than INSTALLED counts as broken. For example, three packages with
            // one in a non-INSTALLED state give installedPackages 3 and brokenPackages 1.
            if (item.state != ModifiedDataPackageState.INSTALLED) out.brokenPackages++;
        }
        out.packageIds.sort(String.CASE_INSENSITIVE_ORDER);
        out.journalPending = packageJournalExists();
        ModifiedDataQuickScanResult quick = manager.quickScan();
        // Recovery counts as pending if any one of the restore, repair or package-operation flags
        // is set.
        out.recoveryPending = quick.restorePending || quick.repairPending || quick.packageOperationPending;
        out.critical = quick.invalidCritical.size() + quick.missingRequired.size();
        out.backupBytes = manager.backups().totalBytes();
        out.snapshotBytes = new ModifiedDataPackageSnapshotStore(manager.paths()).totalBytes();
        // File.getUsableSpace returns 0 when the path names no partition, such as a game root that
        // does not exist.
        out.availableBytes = manager.paths().gameRoot.getUsableSpace();
        out.amlAvailable = amlAvailable();
        out.architecture = architectures();
        out.androidVersion = androidVersion();
        out.reportTimestamp = Instant.now().toString();
        return out;
    }

    /**
     * Each write builds a fresh diagnostic, so a JSON and a text file written one after the other
     * can differ in timestamps and scan results.
     */
    public File writePackageJson(ModifiedDataPackageIndex.PackageRecord record) throws IOException {
        ModifiedDataPackageDiagnostic diagnostic = packageDiagnostic(record);
        return store.write(packageFileName(record.id, "json"),
                sanitizer.sanitize(ModifiedDataDiagnosticFormatter.json(diagnostic)));
    }

    public File writePackageText(ModifiedDataPackageIndex.PackageRecord record) throws IOException {
        ModifiedDataPackageDiagnostic diagnostic = packageDiagnostic(record);
        return store.write(packageFileName(record.id, "txt"),
                sanitizer.sanitize(ModifiedDataDiagnosticFormatter.packageText(diagnostic)));
    }

    public File writeGlobalJson() throws IOException {
        ModifiedDataGlobalDiagnostic diagnostic = globalDiagnostic();
        return store.write("bpg-global-diagnostic-" + FILE_TIME.format(Instant.now()) + ".json",
                sanitizer.sanitize(ModifiedDataDiagnosticFormatter.json(diagnostic)));
    }

    /**
     * A null error is treated as an empty message, both for classification and for the stored
     * message. Classification uses the operation together with that message.
     */
    public File writeFailure(
            String operation,
            String packageId,
            String stage,
            Throwable error,
            int processedFiles,
            boolean rollbackStarted,
            boolean rollbackCompleted
    ) throws IOException {
        ModifiedDataErrorCode classified = ModifiedDataErrorCode.classify(
                operation, error == null ? "" : error.getMessage());
        ModifiedDataFailureDiagnostic diagnostic = new ModifiedDataFailureDiagnostic();
        diagnostic.applicationVersion = applicationVersion();
        diagnostic.gameVersion = manager.manifest().gameVersion;
        diagnostic.packageId = packageId;
        diagnostic.operation = operation;
        diagnostic.transactionStage = stage;
        diagnostic.errorCode = classified.code;
        diagnostic.severity = String.valueOf(classified.severity);
        diagnostic.sanitizedMessage = sanitizer.sanitize(error == null ? "" : error.getMessage());
        diagnostic.processedFiles = processedFiles;
        // The caller's rollbackStarted flag becomes rollbackExecuted, and rollbackCompleted
        // becomes rollbackComplete.
        diagnostic.rollbackExecuted = rollbackStarted;
        diagnostic.rollbackComplete = rollbackCompleted;
        diagnostic.journalPending = packageJournalExists();
        diagnostic.nextStep = classified.recommendation;
        diagnostic.reportTimestamp = Instant.now().toString();
        // packageId must not be null whenever a journal file exists, because it is compared with
        // equals against the journal.
        populateFailureTransition(diagnostic, packageId);
        return store.write("bpg-package-failure-" + FILE_TIME.format(Instant.now()) + ".json",
                ModifiedDataDiagnosticFormatter.json(diagnostic));
    }

    /**
     * Returns the sanitized summary text without writing any file.
     */
    public String packageSummary(ModifiedDataPackageIndex.PackageRecord record) throws IOException {
        return sanitizer.sanitize(ModifiedDataDiagnosticFormatter.packageSummary(packageDiagnostic(record)));
    }

    public ModifiedDataDiagnosticStore store() {
        return store;
    }

    /**
     * The id goes into the name unchanged. For an id "abc" the name is
     * "bpg-package-diagnostic-abc-" plus the UTC stamp and extension.
     */
    private String packageFileName(String id, String extension) {
        return "bpg-package-diagnostic-" + id + "-" + FILE_TIME.format(Instant.now()) + "." + extension;
    }

    /**
     * A lookup failure and a null versionName both give "unknown", so reports never hold null
     * here.
     */
    private String applicationVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "unknown" : info.versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Only checks that libAML.so exists as a regular file in the app's native library directory;
     * nothing is loaded.
     */
    private boolean amlAvailable() {
        File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
        return new File(nativeDir, "libAML.so").isFile();
    }

    private boolean packageJournalExists() {
        return ModifiedDataPackageJournal.file(manager.paths()).isFile();
    }

    /**
     * Fills fields in three layers: defaults from the stored record, then snapshot size and diff
     * counts, then overrides from a journal belonging to this package. The journal comes last so
     * an unfinished transaction wins over the record's last completed state.
     */
    private void populateTransition(
            ModifiedDataPackageDiagnostic out,
            ModifiedDataPackageIndex.PackageRecord record
    ) {
        out.operation = nullToEmpty(record.lastOperation);
        out.oldVersion = nullToEmpty(record.previousVersion);
        out.newVersion = nullToEmpty(record.version);
        out.transactionId = transactionId(record.lastTransactionId);
        out.snapshot = record.rollbackAvailable ? "available" : "unavailable";
        out.rollbackAvailable = record.rollbackAvailable;
        // Rollback is inferred only from the operation name starting with "RECOVER_".
        out.rollbackExecuted = out.operation.startsWith("RECOVER_");
        out.transactionStage = "COMPLETED";
        // The snapshot is read only when a path is recorded. If reading fails, the report says
        // "invalid" and marks rollback unavailable, whatever the record claimed.
        if (record.snapshotPath != null && !record.snapshotPath.isEmpty()) {
            try {
                ModifiedDataPackageSnapshotStore snapshotStore =
                        new ModifiedDataPackageSnapshotStore(manager.paths());
                ModifiedDataPackageSnapshot snapshot = snapshotStore.read(record.snapshotPath);
                out.snapshotBytes = directoryBytes(snapshotStore.directory(snapshot));
                // Diff counts compare the snapshot's copy of the record (before) with the current
                // record (after).
                populateDiffCounts(out, snapshot.packageRecord, record);
            } catch (IOException ignored) {
                out.snapshot = "invalid";
                out.rollbackAvailable = false;
            }
        }
        try {
            ModifiedDataPackageJournal journal = ModifiedDataPackageJournal.read(manager.paths());
            // A journal for another package is ignored, and a missing journal returns null, which
            // is checked here.
            if (journal != null && record.id.equals(journal.packageId)) {
                out.operation = journal.operation.name();
                out.oldVersion = nullToEmpty(journal.oldVersion);
                out.newVersion = nullToEmpty(journal.newVersion);
                out.transactionId = transactionId(journal.transactionId);
                out.transactionStage = nullToEmpty(journal.stage);
                out.rollbackExecuted = journal.rollbackStarted;
                // "pending" replaces any earlier snapshot value while this package's transaction
                // is open.
                out.snapshot = "pending";
            }
        } catch (IOException ignored) {
            // An unreadable journal changes only the stage; the other fields keep their record or
            // snapshot values.
            out.transactionStage = "INVALID_JOURNAL";
        }
    }

    /**
     * Without a matching journal, transaction fields stay unset. A journal that cannot be read
     * sets only snapshot to "invalid".
     */
    private void populateFailureTransition(
            ModifiedDataFailureDiagnostic out,
            String packageId
    ) {
        try {
            ModifiedDataPackageJournal journal = ModifiedDataPackageJournal.read(manager.paths());
            if (journal == null || !packageId.equals(journal.packageId)) return;
            out.transactionId = transactionId(journal.transactionId);
            out.oldVersion = nullToEmpty(journal.oldVersion);
            out.newVersion = nullToEmpty(journal.newVersion);
            out.snapshot = journal.snapshotPath == null ? "unavailable" : "pending";
        } catch (IOException ignored) {
            out.snapshot = "invalid";
        }
    }

    /**
     * Old entries are matched by normalized path, and each match is removed from the new map, so
     * what is left over is the added files. For example, old {a,b,c} against new {b,c',d}: a
     * counts as removed, c as modified, b is unchanged, and d remains, giving added 1. The old
     * installedSha256 must be non-null.
     */
    private static void populateDiffCounts(
            ModifiedDataPackageDiagnostic out,
            ModifiedDataPackageIndex.PackageRecord before,
            ModifiedDataPackageIndex.PackageRecord after
    ) {
        Map<String, ModifiedDataPackageIndex.FileRecord> old = files(before);
        Map<String, ModifiedDataPackageIndex.FileRecord> next = files(after);
        for (Map.Entry<String, ModifiedDataPackageIndex.FileRecord> entry : old.entrySet()) {
            ModifiedDataPackageIndex.FileRecord current = next.remove(entry.getKey());
            if (current == null) {
                out.removedFiles++;
            } else if (!entry.getValue().installedSha256.equalsIgnoreCase(current.installedSha256)) {
                out.modifiedFiles++;
            }
        }
        out.addedFiles = next.size();
    }

    /**
     * Keys swap backslashes for slashes and lowercase with Locale.US, so "Data\Models\Car.TXD"
     * becomes "data/models/car.txd". When two files share a key, the later one wins. A null record
     * or file list gives an empty map.
     */
    private static Map<String, ModifiedDataPackageIndex.FileRecord> files(
            ModifiedDataPackageIndex.PackageRecord record
    ) {
        Map<String, ModifiedDataPackageIndex.FileRecord> out = new HashMap<>();
        if (record == null || record.files == null) return out;
        for (ModifiedDataPackageIndex.FileRecord file : record.files) {
            out.put(file.target.replace('\\', '/').toLowerCase(Locale.US), file);
        }
        return out;
    }

    /**
     * Keeps at most the first 8 characters. A null or empty id gives "".
     */
    private static String transactionId(String value) {
        return value == null || value.isEmpty() ? "" : value.substring(0, Math.min(8, value.length()));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Sums file lengths recursively. A missing path, or a directory that cannot be listed, counts
     * as 0, and the sum saturates through safeAdd.
     */
    private static long directoryBytes(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        long total = 0L;
        File[] children = file.listFiles();
        if (children == null) return 0L;
        for (File child : children) total = safeAdd(total, directoryBytes(child));
        return total;
    }

    /**
     * There are three outcomes: "not-available" when there is no usable index, "unavailable" when
     * reading fails, or a string such as "lastScanAt=<value>;records=3".
     */
    private String lastScanSummary() {
        try {
            ModifiedDataIndex index = readScanIndex();
            if (index == null) return "not-available";
            return "lastScanAt=" + index.lastScanAt + ";records=" + (index.records == null ? 0 : index.records.size());
        } catch (IOException ignored) {
            return "unavailable";
        }
    }

    /**
     * An index written for a different manifest version is treated as absent, so its counts are
     * never reported against the current manifest.
     */
    private ModifiedDataIndex readScanIndex() throws IOException {
        File indexFile = new File(manager.paths().state, "index.json");
        ModifiedDataIndex index = ModifiedDataJsonStore.read(indexFile, ModifiedDataIndex.class);
        return index != null && index.manifestVersion == manager.manifest().manifestVersion
                ? index : null;
    }

    /**
     * Lists supported ABIs comma-separated in the platform's preference order.
     */
    private static String architectures() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * Formatted as "<release> (SDK <level>)".
     */
    private static String androidVersion() {
        return Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Saturating addition for non-negative values. For a = Long.MAX_VALUE - 5 and b = 10, the
     * check is true and the result is Long.MAX_VALUE.
     */
    private static long safeAdd(long a, long b) {
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }
}
