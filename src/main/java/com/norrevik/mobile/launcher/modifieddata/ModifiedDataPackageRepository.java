/*
 * Keeps installed package records in installed-packages.json in the state directory. Every method
 * except the private helpers is synchronized and rereads the file through read, which checks the
 * schema and uniqueness. replace and remove read, edit and atomically rewrite the whole index.
 * Duplicate checks and ownerOf compare normalized ids and targets, while find matches ids exactly.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ModifiedDataPackageRepository {
    private final ModifiedDataPaths paths;
    private final File indexFile;

    public ModifiedDataPackageRepository(ModifiedDataPaths paths) {
        this.paths = paths;
        this.indexFile = new File(paths.state, "installed-packages.json");
    }

    /**
     * Returns a new list, so callers can add or remove entries without changing the stored index.
     */
    public synchronized List<ModifiedDataPackageIndex.PackageRecord> list() throws IOException {
        return new ArrayList<>(read().packages);
    }

    /**
     * Matching is exact and case-sensitive, even though read treats "Pack" and "pack" as the same
     * id.
     */
    public synchronized ModifiedDataPackageIndex.PackageRecord find(String id) throws IOException {
        if (id == null) return null;
        for (ModifiedDataPackageIndex.PackageRecord record : read().packages) {
            if (id.equals(record.id)) return record;
        }
        return null;
    }

    /**
     * read allows each normalized target in only one record, so at most one package can match.
     * When that package is BROKEN, the result is null.
     */
    synchronized ModifiedDataPackageIndex.PackageRecord ownerOf(String target) throws IOException {
        String normalized = normalize(target);
        for (ModifiedDataPackageIndex.PackageRecord record : read().packages) {
            if (record.state == ModifiedDataPackageState.BROKEN) continue;
            for (ModifiedDataPackageIndex.FileRecord file : record.files) {
                if (normalized.equals(normalize(file.target))) return record;
            }
        }
        return null;
    }

    /**
     * The new record is appended after the old one is removed, so it moves to the end of the list.
     * write does not validate, so a record that shares a target with another package is saved, and
     * the next read throws.
     */
    synchronized void replace(ModifiedDataPackageIndex.PackageRecord record) throws IOException {
        ModifiedDataPackageIndex index = read();
        index.packages.removeIf(entry -> record.id.equals(entry.id));
        index.packages.add(record);
        write(index);
    }

    synchronized void remove(String id) throws IOException {
        ModifiedDataPackageIndex index = read();
        index.packages.removeIf(entry -> id.equals(entry.id));
        write(index);
    }

    synchronized ModifiedDataPackageIndex read() throws IOException {
        ModifiedDataPackageIndex index =
                ModifiedDataJsonStore.read(indexFile, ModifiedDataPackageIndex.class);
        // When the store yields null, read returns a new empty index, so list, find and ownerOf
        // work before anything is installed.
        if (index == null) return new ModifiedDataPackageIndex();
        if (index.schemaVersion != 1 || index.packages == null) {
            throw new IOException("Installed package index is incompatible");
        }
        Set<String> ids = new HashSet<>();
        Set<String> targets = new HashSet<>();
        for (ModifiedDataPackageIndex.PackageRecord record : index.packages) {
            // Ids are compared after normalize, so "Pack" and "pack" in one index make it invalid.
            if (record == null || record.id == null || record.files == null ||
                    record.state == null || !ids.add(normalize(record.id))) {
                throw new IOException("Installed package index is invalid");
            }
            for (ModifiedDataPackageIndex.FileRecord file : record.files) {
                // Targets must be unique across all packages, BROKEN ones included. For example,
                // "Data\\a.txt" and "data/A.TXT" collide.
                if (file == null || file.target == null ||
                        !targets.add(normalize(file.target))) {
                    throw new IOException("Installed package index contains conflicts");
                }
            }
        }
        return index;
    }

    private void write(ModifiedDataPackageIndex index) throws IOException {
        // Creating the managed directories first lets the first write succeed when the state
        // directory does not exist yet.
        paths.createManagedDirectories();
        ModifiedDataJsonStore.writeStrictAtomic(indexFile, index);
    }

    private static String normalize(String relativePath) {
        // A null path becomes "", which equals only another null or empty path. Locale.US keeps
        // the lowercasing independent of the device locale, for example the Turkish dotless i.
        return relativePath == null ? "" : relativePath.replace('\\', '/').toLowerCase(Locale.US);
    }
}
