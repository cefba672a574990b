/*
 * Data holder for the state captured in one transaction: package identity, version and hashes, the
 * package record, and for each target whether it existed, its hash, its size and where its saved
 * payload lies.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataPackageSnapshot {
    public int schemaVersion = 1;
    public String transactionId;
    public long createdAt;
    public String packageId;
    public String packageVersion;
    public String packageSha256;
    public String gameVersion;
    public String snapshotSha256;
    public ModifiedDataPackageIndex.PackageRecord packageRecord;
    public List<FileState> files = new ArrayList<>();

    public static final class FileState {
        public String target;
        public boolean existed;
        public String sha256;
        public long size;
        public String payloadPath;
    }
}
