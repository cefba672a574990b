/*
 * Carries one file's scan outcome: its state category, manifest flags, current against official
 * size and hash, scan time, backup availability and diagnostic text. The public no-argument
 * constructor leaves every field at its default, while the package constructor sets only path and
 * state.
 */
package com.norrevik.mobile.launcher.modifieddata;

public final class ModifiedDataScanEntry {
    public String path;
    public ModifiedDataFileCategory state;
    public boolean required;
    public boolean protectedCritical;
    public boolean restorable;
    public boolean modifiable;
    public boolean restartRequired;
    public long currentSize;
    public String currentHash;
    public long officialSize;
    public String officialHash;
    public String officialSource;
    public long scannedAt;
    public boolean backupAvailable;
    public String diagnostic;

    public ModifiedDataScanEntry() {}

    ModifiedDataScanEntry(String path, ModifiedDataFileCategory state) {
        this.path = path;
        this.state = state;
    }
}
