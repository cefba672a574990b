/*
 * Release manifest data holder: release identity, download and installed size totals, the package
 * list, and the critical and chunked file lists.
 */
package com.norrevik.mobile.launcher.download.model;

import java.util.List;

public final class GameManifest {
    public int schemaVersion;
    public String releaseId;
    public String generatedAt;
    public String baseUrl;
    public long totalDownloadSize;
    public long totalInstalledSize;
    public List<GamePackage> packages;
    public String filesVersion;
    public List<CriticalFile> criticalFiles;
    public List<ChunkedGameFile> chunkedFiles;
}
