/*
 * Mutable data holders for the persisted list of installed packages. Each PackageRecord carries
 * its files as FileRecords, with the hashes and backup paths for each target. The importer reads
 * records through the repository: it checks state for dependencies, compares id with the manifest,
 * and reads conflicts for reverse conflict declarations.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/** Persisted state of installed Modified Data packages. */
public final class ModifiedDataPackageIndex {
    public int schemaVersion = 1;
    public List<PackageRecord> packages = new ArrayList<>();

    public static final class PackageRecord {
        public String id;
        public String name;
        public String version;
        public String gameVersion;
        public String author;
        public String packageSha256;
        public ModifiedDataPackageState state;
        public long installedAt;
        public boolean requiresRestart;
        public boolean rollbackAvailable;
        public String snapshotPath;
        public String previousVersion;
        public String lastTransactionId;
        public String lastOperation;
        /**
         * The importer searches this list for a new package's id to report conflicts that an
         * existing package declares.
         */
        public List<String> conflicts = new ArrayList<>();
        public List<FileRecord> files = new ArrayList<>();
    }

    public static final class FileRecord {
        public String target;
        public long size;
        public String installedSha256;
        public String previousSha256;
        public boolean existedBefore;
        public String backupPath;
    }
}
