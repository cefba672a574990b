/*
 * One piece of a chunked file, with index, size, hash and location.
 */
package com.norrevik.mobile.launcher.download.model;

public final class GameChunk {
    public int index;
    public long size;
    public String sha256;
    public String url;
    public String relativeUrl;
}
