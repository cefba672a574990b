/*
 * Lists the six kinds of package operation.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataPackageOperation {
    INSTALL,
    UPDATE,
    DOWNGRADE,
    REMOVE,
    RECOVER_UPDATE,
    RECOVER_DOWNGRADE
}
