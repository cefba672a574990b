/*
 * Fixed set of nine decision values, from ALLOW_CURRENT to SOURCE_UNAVAILABLE, with no data or
 * behavior attached.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataDecision {
    ALLOW_CURRENT,
    PRESERVE_MODIFIED,
    REPAIR_MISSING,
    PROMPT_REPAIR_MODIFIED,
    BLOCK_CRITICAL_MODIFIED,
    IGNORE_ADDITIONAL_ALLOWED,
    FLAG_UNKNOWN,
    RESTORE_AVAILABLE,
    SOURCE_UNAVAILABLE
}
