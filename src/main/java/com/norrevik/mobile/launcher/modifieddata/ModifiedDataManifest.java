/*
 * Data object that Gson fills from the manifest JSON, with field names matching the JSON keys. It
 * checks nothing itself; the loader validates every value after parsing.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataManifest {
    public int manifestVersion;
    public String gameVersion;
    public String basePath;
    public String generatedAt;
    public List<FileEntry> files = new ArrayList<>();

    /**
     * After validation, path is a safe relative path unique within the manifest, and sha256 is 64
     * hex characters.
     */
    public static final class FileEntry {
        public String path;
        public List<String> aliases = new ArrayList<>();
        public long size;
        public String sha256;
        public ModifiedDataFileCategory category;
        public ModifiedDataIntegrityMode integrityMode;
        public boolean required;
        public boolean restorable;
        public boolean modifiable;
        public String source;
    }
}
