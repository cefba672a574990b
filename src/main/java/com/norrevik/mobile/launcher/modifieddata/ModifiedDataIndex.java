/*
 * Persists scan results as a list of per-path records, each with its file category, size,
 * timestamps, official and current hashes, pending action and backup flag.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataIndex {
    public int manifestVersion;
    public long lastScanAt;
    /**
     * The list starts empty, not null, on a newly built index.
     */
    public List<Record> records = new ArrayList<>();

    public static final class Record {
        public String path;
        public ModifiedDataFileCategory state;
        public long size;
        public long lastModified;
        public String officialHash;
        public String currentHash;
        public String pendingAction;
        public String modificationSource;
        public boolean backupAvailable;
    }
}
