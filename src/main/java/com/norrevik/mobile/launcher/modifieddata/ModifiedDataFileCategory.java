/*
 * Lists the states a game file can have in scan entries and index records.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataFileCategory {
    OFFICIAL_UNCHANGED,
    OFFICIAL_MODIFIED,
    OFFICIAL_MISSING,
    ADDITIONAL_MOD_FILE,
    PROTECTED_CRITICAL,
    UNKNOWN,
    BACKUP_AVAILABLE,
    RESTORE_PENDING
}
