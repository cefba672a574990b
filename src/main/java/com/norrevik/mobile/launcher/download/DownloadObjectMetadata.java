/*
 * Holds the mutable per-object download bookkeeping as plain fields with no behavior.
 */
package com.norrevik.mobile.launcher.download;

/**
 * Metadados de cada objeto baixado.
 */
final class DownloadObjectMetadata {
    String url;
    String etag;
    String lastModified;
    String sha256;
    long expectedSize;
    long downloadedBytes;
    long updatedAt;
}
