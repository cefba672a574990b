/*
 * Manifest record for one package: hash, sizes, file count, install root, group and download
 * location.
 */
package com.norrevik.mobile.launcher.download.model;

public final class GamePackage {
    public String id;
    public String type;
    public long size;
    public String sha256;
    public long installedSize;
    public int fileCount;
    public String installRoot;
    public String group;
    public String url;
    public String relativeUrl;
}
