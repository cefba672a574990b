/*
 * Reduces a scan result to one overall state, counts and a critical-file total for display;
 * pending supplies the placeholder used before any scan has run.
 */
package com.norrevik.mobile.launcher.modifieddata;

/** UI-facing summary derived only from scanner data. */
public final class ModifiedDataUiState {

  public enum OverallState {
    ORIGINAL,
    MODIFIED,
    MISSING_FILES,
    VERIFICATION_REQUIRED
  }

  public final OverallState state;

  public final int modified;

  public final int missing;

  public final int additional;

  public final int critical;

  public final long backupBytes;

  private ModifiedDataUiState(OverallState state, int modified, int missing,
      int additional, int critical, long backupBytes) {
    this.state = state;
    this.modified = modified;
    this.missing = missing;
    this.additional = additional;
    this.critical = critical;
    this.backupBytes = backupBytes;
  }

  public static ModifiedDataUiState pending() {
    return new ModifiedDataUiState(
        OverallState.VERIFICATION_REQUIRED, 0, 0, 0, 0, 0L);
  }

  /** Maps a scan result to a UI summary. */
  public static ModifiedDataUiState from(ModifiedDataScanResult result, long backupBytes) {
    // Missing files outrank everything else; otherwise any modified, additional or unknown entry
    // gives MODIFIED. For example, 0 missing, 0 modified and 2 additional gives MODIFIED.
    OverallState state = result.missing > 0 ? OverallState.MISSING_FILES
        : result.modified > 0 || result.additional > 0 || result.unknown > 0
        ? OverallState.MODIFIED : OverallState.ORIGINAL;
    // Counts protected entries that are modified or missing. Entries in the PROTECTED_CRITICAL
    // state, meaning sane managed files, are not counted.
    int critical = 0;
    for (ModifiedDataScanEntry entry : result.entries) {
      if (entry.protectedCritical && (entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
          || entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING)) {
        critical++;
      }
    }
    return new ModifiedDataUiState(state, result.modified, result.missing, result.additional,
        critical, backupBytes);
  }
}
