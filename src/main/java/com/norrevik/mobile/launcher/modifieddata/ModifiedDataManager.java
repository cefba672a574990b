/*
 * Wraps one validated file manifest and one game root, and hands out scanners, backup helpers and
 * restore services that share the same paths and policy objects. The quick scan is a lighter check
 * than a full scan: it only hashes entries that are protected critical and in SHA256 mode. It
 * takes its count of already-modified files from the stored index rather than hashing, and it
 * reports pending restore, repair and package operations by looking for their journal or marker
 * files under the state directory.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;

import com.norrevik.mobile.launcher.GameRootProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ModifiedDataManager {
    /**
     * Opened from the app's bundled assets when the manager is built from a Context.
     */
    public static final String MANIFEST_ASSET = "game-files-manifest.json";

    private final ModifiedDataManifest manifest;
    private final ModifiedDataPolicy policy = new ModifiedDataPolicy();
    private final ModifiedDataPaths paths;

    /**
     * The loader parses and validates the manifest, so a missing asset or a manifest that breaks a
     * rule ends construction with an IOException. The try-with-resources closes the asset stream
     * either way.
     */
    public ModifiedDataManager(Context context, File gameRoot) throws IOException {
        paths = new ModifiedDataPaths(gameRoot);
        try (InputStream stream = context.getAssets().open(MANIFEST_ASSET)) {
            manifest = new ModifiedDataManifestLoader().load(stream);
        }
    }

    /**
     * Takes a manifest that is already loaded and runs no validation on it, so the caller must
     * pass one that meets the loader's rules.
     */
    ModifiedDataManager(File gameRoot, ModifiedDataManifest loadedManifest) throws IOException {
        paths = new ModifiedDataPaths(gameRoot);
        manifest = loadedManifest;
    }

    public ModifiedDataManager(Context context) throws IOException {
        // Resolves the game root through GameRootProvider and then loads the bundled manifest, as
        // the two-argument constructor does.
        this(context, GameRootProvider.get(context));
    }

    /**
     * Builds a new scanner on every call. Its cache and index files sit under the state directory,
     * and that index file is the same one readIndex reads.
     */
    public ModifiedDataScanner scanner() throws IOException {
        return new ModifiedDataScanner(paths.gameRoot, manifest, policy,
                new File(paths.state, "scan-cache.json"), new File(paths.state, "index.json"));
    }

    public ModifiedDataScanResult scanReadOnly() throws IOException {
        // A fresh AtomicBoolean is created per call, so no flag is shared between scans.
        return scanner().scan(new AtomicBoolean(), null, false);
    }

    public ModifiedDataQuickScanResult quickScan() throws IOException {
        ModifiedDataQuickScanResult result = new ModifiedDataQuickScanResult();
        Map<String, ModifiedDataIndex.Record> records = readIndex();
        for (ModifiedDataManifest.FileEntry entry : manifest.files) {
            File file = ModifiedDataFileOps.resolveInside(paths.gameRoot, entry.path);
            // An absent file is recorded only when the entry is required. An absent optional file
            // is skipped silently, and neither case goes on to the integrity or index checks.
            if (!file.isFile()) {
                if (entry.required) result.missingRequired.add(entry.path);
                continue;
            }
            if (entry.category == ModifiedDataFileCategory.PROTECTED_CRITICAL) {
                // With && the hash runs only when the size already matches, so a file of the wrong
                // length fails without being read. Other integrity modes defer to the scanner's
                // sanity check.
                boolean valid = entry.integrityMode == ModifiedDataIntegrityMode.SHA256
                        ? file.length() == entry.size && entry.sha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(file))
                        : ModifiedDataScanner.isSaneManagedFile(file, entry.integrityMode);
                if (!valid) result.invalidCritical.add(entry.path);
            }
            ModifiedDataIndex.Record record = records.get(entry.path);
            // A file counts as known-modified only while its size and modification time still
            // match the index. A file touched since it was indexed is not counted, even if its
            // record says OFFICIAL_MODIFIED.
            if (record != null
                    && record.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
                    && record.size == file.length()
                    && record.lastModified == file.lastModified()) {
                result.knownModified++;
            }
        }
        // Each pending flag only checks that a journal or marker exists; it does not check what is
        // inside.
        result.restorePending = ModifiedDataRestoreJournal.read(paths) != null;
        result.repairPending = new File(paths.state, "repair-pending.json").isFile();
        result.packageOperationPending = ModifiedDataPackageJournal.read(paths) != null;
        return result;
    }

    public ModifiedDataBackupManager backups() {
        return new ModifiedDataBackupManager(paths);
    }

    public ModifiedDataRestoreService restoreService() {
        return new ModifiedDataRestoreService(paths, manifest);
    }

    public ModifiedDataManifest manifest() { return manifest; }

    public void requireGameVersion(String gameVersion) throws IOException {
        if (gameVersion == null || !gameVersion.equals(manifest.gameVersion)) {
            throw new IOException("Modified-data manifest does not match game files version");
        }
    }

    public ModifiedDataPolicy policy() { return policy; }
    public ModifiedDataPaths paths() { return paths; }

    /**
     * Finds the entry by exact, case-sensitive path; aliases are not searched. Returns the first
     * backup in list order whose hash matches the manifest hash. Returns null when the entry is
     * absent, not restorable, or when no backup matches.
     */
    public File officialBackupSource(String path) throws IOException {
        ModifiedDataManifest.FileEntry entry = null;
        for (ModifiedDataManifest.FileEntry candidate : manifest.files) {
            if (candidate.path.equals(path)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null || !entry.restorable) return null;
        for (ModifiedDataBackupManager.BackupRecord backup : backups().list(path)) {
            if (entry.sha256.equalsIgnoreCase(backup.sha256)) return backup.file;
        }
        return null;
    }

    /**
     * Gives an empty map when the index is absent, unreadable (the IOException is swallowed) or
     * written for another manifest version. If two records share a path, the later one wins.
     */
    private Map<String, ModifiedDataIndex.Record> readIndex() {
        Map<String, ModifiedDataIndex.Record> result = new HashMap<>();
        try {
            ModifiedDataIndex index = ModifiedDataJsonStore.read(new File(paths.state, "index.json"), ModifiedDataIndex.class);
            if (index != null && index.manifestVersion == manifest.manifestVersion && index.records != null) {
                for (ModifiedDataIndex.Record record : index.records) result.put(record.path, record);
            }
        } catch (IOException ignored) {}
        return result;
    }
}
