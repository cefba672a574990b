/*
 * Manifest record of a file identified by path, size and SHA-256.
 */
package com.norrevik.mobile.launcher.download.model;

public final class CriticalFile {
    public String path;
    public long size;
    public String sha256;
}
