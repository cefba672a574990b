/*
 * Manifest record for a file assembled from GameChunk pieces, with its hash.
 */
package com.norrevik.mobile.launcher.download.model;

import java.util.List;

public final class ChunkedGameFile {
    public String path;
    public long size;
    public long totalSize;
    public String sha256;
    public List<GameChunk> chunks;
}
