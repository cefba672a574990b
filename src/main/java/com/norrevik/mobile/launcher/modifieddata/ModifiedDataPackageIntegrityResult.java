/*
 * Mutable holder for the result of an integrity check on an installed package. It keeps an overall
 * state, counters by kind, and a FileStatus for each file that compares the expected and current
 * hashes and records whether the file and its backup exist.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/** Integrity state of an installed Modified Data package. */
public final class ModifiedDataPackageIntegrityResult {
    public enum State { INTACT, CHANGED_AFTER_INSTALL, FILE_MISSING, BACKUP_MISSING, CONFLICT, RECOVERY_PENDING }

    public State state = State.INTACT;
    public boolean recoveryPending;
    public int changed;
    public int missing;
    public int missingBackups;
    public int conflicts;
    public List<FileStatus> files = new ArrayList<>();

    public static final class FileStatus {
        public String target;
        public String expectedSha256;
        public String currentSha256;
        public boolean exists;
        public boolean backupAvailable;
        public State state;
    }
}
