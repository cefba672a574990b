/*
 * Data holder for a package manifest: identity and descriptive metadata, game and launcher version
 * fields, conflict and dependency id lists, and per-file source, target, hash and size. The lists
 * start empty rather than null, and requiresRestart defaults to true.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataPackageManifest {

    public int schemaVersion;
    public String id;
    public String name;
    public String version;
    public String author;
    public String description;
    public String website;
    public String license;
    public String gameVersion;
    public String minimumLauncherVersion;
    public boolean requiresRestart = true;
    public List<String> conflicts = new ArrayList<>();
    public List<String> dependencies = new ArrayList<>();
    public List<FileEntry> files = new ArrayList<>();

    public static final class FileEntry {
        public String source;
        public String target;
        public String sha256;
        public long size;
    }
}
