/*
 * Lists one entry per target with its kind of change, backup path and old and new hashes. Counts
 * are computed on demand by scanning the entries, and the plan is blocked when any entry
 * conflicts, was changed by the user or lacks a backup.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/** Pre-apply diff plan with rollback availability and a blocking check. */
public final class ModifiedDataPackageDiffPlan {
  public enum Change { UNCHANGED, MODIFIED, ADDED, REMOVED, RENAMED, CONFLICT, USER_CHANGED, BACKUP_MISSING }

  public static final class Entry {
    public String target, backupPath, oldSha256, newSha256;
    public Change change;
    public boolean existedBefore;
  }

  public String packageId, oldVersion, newVersion;
  public ModifiedDataPackageOperation operation;
  public long requiredSpace;
  public boolean rollbackAvailable, requiresRestart;
  public final List<Entry> entries = new ArrayList<>();

  /**
   * Scans every entry on each call. count(null) counts entries whose change has not been set.
   */
  public int count(Change type) {
    int count = 0;
    for (Entry entry : entries) if (entry.change == type) count++;
    return count;
  }

  public boolean blocked() {
    // Entries that are REMOVED, RENAMED, ADDED, MODIFIED or UNCHANGED never block. Each call walks
    // the entries up to three times.
    return count(Change.CONFLICT) > 0 || count(Change.USER_CHANGED) > 0 || count(Change.BACKUP_MISSING) > 0;
  }
}
