/*
 * Release summary with totals, package, chunked-file and chunk counts, and a manifest reference
 * with its SHA-256 and size.
 */
package com.norrevik.mobile.launcher.download.model;

public final class ReleaseInfo {
    public int schemaVersion;
    public String releaseId;
    public String generatedAt;
    public long totalDownloadSize;
    public long totalInstalledSize;
    public int packageCount;
    public String filesVersion;
    public int chunkedFileCount;
    public int chunkCount;
    public String manifest;
    public String manifestSha256;
    public long manifestSize;
    public String validation;
}
