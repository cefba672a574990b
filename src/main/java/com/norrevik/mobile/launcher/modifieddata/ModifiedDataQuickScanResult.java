/*
 * Holds the outcome of a quick scan. blocksGame is true when any pending flag is set or either
 * path list is non-empty; knownModified alone never blocks.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataQuickScanResult {
    public final List<String> missingRequired = new ArrayList<>();
    public final List<String> invalidCritical = new ArrayList<>();
    public int knownModified;
    public boolean restorePending;
    public boolean repairPending;
    public boolean packageOperationPending;

    public boolean blocksGame() {
        return restorePending || repairPending || packageOperationPending
                || !missingRequired.isEmpty() || !invalidCritical.isEmpty();
    }
}
