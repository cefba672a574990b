/*
 * Holds a whole-installation snapshot for a report: app and game versions, update status, package
 * list, per-category file counts, backup and storage sizes, recovery flags and device details. It
 * is plain public fields with no logic.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/** Aggregate diagnostic state of the modified-data installation. */
public final class ModifiedDataGlobalDiagnostic {
    /**
     * Every new instance starts at schema version 2.
     */
    public int diagnosticSchemaVersion = 2;
    public String reportTimestamp;
    public String applicationVersion;
    public long appVersionCode;
    public String appVersionName;
    public String gameVersion;
    public int officialManifestVersion;
    public String updateChannel;
    public long latestKnownVersionCode;
    public long minimumKnownVersionCode;
    public long lastUpdateCheck;
    public String updateStatus;
    public int installedPackages;
    /**
     * This starts as an empty list, not null, so callers can add ids directly.
     */
    public List<String> packageIds = new ArrayList<>();
    public int officialFileCount;
    public int modified;
    public int missing;
    public int additional;
    public int unknown;
    public int critical;
    public long backupBytes;
    public long snapshotBytes;
    public boolean recoveryPending;
    public boolean journalPending;
    public long availableBytes;
    public int brokenPackages;
    public String androidVersion;
    public String architecture;
    public boolean amlAvailable;
    public String mode;
}
