/*
 * Flat report of one package's state: its identity, mode, transaction stage, snapshot, recovery
 * flags and integrity counts, plus one entry per target file and a list of conflict strings. It
 * holds data only and has no behaviour.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/** Versioned package diagnostic report. */
public final class ModifiedDataPackageDiagnostic {
  /**
   * Every new report starts with schema version 2 unless a caller overwrites it.
   */
  public int diagnosticSchemaVersion = 2;
  public String reportTimestamp, applicationVersion, androidVersion, deviceArchitecture;
  public String gameVersion, packageId, packageName, packageVersion, author, packageSha256;
  public String modifiedDataMode, state;
  public int fileCount;
  public long totalBytes;
  public boolean requiresRestart, rollbackAvailable;
  public long installedAt;
  public String operation, transactionStage, transactionId;
  public String oldVersion, newVersion;
  public int addedFiles, modifiedFiles, removedFiles;
  public long snapshotBytes;
  public String snapshot;
  public boolean journalPending, recoveryPending, rollbackExecuted;
  public String integrityState, lastScan;
  public int missingFiles, changedAfterInstall, missingBackups;
  public boolean amlAvailable;
  public List<FileDiagnostic> targets = new ArrayList<>();
  public List<String> conflicts = new ArrayList<>();

  /**
   * One target's state, comparing the hash expected from the package with the hash currently on
   * disk.
   */
  public static final class FileDiagnostic {
    public String target, state, expectedSha256, currentSha256;
    public long size;
    public boolean backupAvailable;
  }
}
