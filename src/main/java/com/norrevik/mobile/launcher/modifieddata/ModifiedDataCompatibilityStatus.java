/*
 * Seventeen status codes carried by ModifiedDataCompatibilityIssue. Category and installability
 * come from severity and the blocking flag, not from these values.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataCompatibilityStatus {
    COMPATIBLE,
    COMPATIBLE_WITH_WARNINGS,
    INCOMPATIBLE_GAME_VERSION,
    INCOMPATIBLE_LAUNCHER_VERSION,
    PROTECTED_FILE,
    PACKAGE_CONFLICT,
    INSUFFICIENT_SPACE,
    INVALID_MANIFEST,
    INVALID_ARCHIVE,
    UNKNOWN_TARGET,
    REQUIRES_MODIFIED_MODE,
    GAME_RUNNING,
    RECOVERY_PENDING,
    PACKAGE_ALREADY_INSTALLED,
    PACKAGE_INCONSISTENT,
    UPDATE_AVAILABLE,
    DOWNGRADE_AVAILABLE
}
