/*
 * Collects scan entries together with per-category counts, hashing and cache statistics, elapsed
 * time, estimated working bytes and a cancellation flag.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataScanResult {
    public List<ModifiedDataScanEntry> entries = new ArrayList<>();
    public int recognized;
    public int modified;
    public int missing;
    public int additional;
    public int unknown;
    public int protectedFiles;
    public int scanErrors;
    public int hashesCalculated;
    public int cacheHits;
    public long elapsedMs;
    public long estimatedWorkingBytes;
    public boolean cancelled;

    /**
     * Ignores additional, protectedFiles and scanErrors, so zero modified, missing and unknown
     * with three additional files still counts as original.
     */
    public boolean isOriginal() {
        return modified == 0 && missing == 0 && unknown == 0;
    }
}
