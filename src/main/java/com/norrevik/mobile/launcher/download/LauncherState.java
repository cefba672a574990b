/*
 * Lists the launcher's progress stages, ending in READY, followed by its error states. The
 * installation journal stores a stage as the constant's name, so existing names have to stay
 * stable.
 */
package com.norrevik.mobile.launcher.download;

/** Estados do launcher. */
public enum LauncherState {
    INITIALIZING,
    FETCHING_MANIFEST,
    CHECKING_FILES,
    ADOPTING_EXISTING_INSTALLATION,
    DOWNLOAD_REQUIRED,
    WAITING_CONFIRMATION,
    DOWNLOADING,
    VERIFYING_OBJECT,
    EXTRACTING_PACKAGE,
    ASSEMBLING_FILE,
    VALIDATING_INSTALLATION,
    FINALIZING,
    READY,
    NO_CONNECTION,
    STORAGE_ACCESS_ERROR,
    INSUFFICIENT_SPACE,
    MANIFEST_ERROR,
    DOWNLOAD_ERROR,
    HASH_ERROR,
    EXTRACTION_ERROR,
    INSTALL_ERROR
}
