/*
 * Holds one failed operation's report as plain public fields, with no behavior.
 */
package com.norrevik.mobile.launcher.modifieddata;

public final class ModifiedDataFailureDiagnostic {
    /**
     * Every new instance starts at schema version 2. The other fields stay null, false or zero
     * until set.
     */
    public int diagnosticSchemaVersion = 2;
    public String reportTimestamp;
    public String applicationVersion;
    public String operation;
    public String errorCode;
    public String severity;
    public String transactionId;
    public String transactionStage;
    public String gameVersion;
    public String oldVersion;
    public String newVersion;
    public boolean journalPending;
    public String snapshot;
    public boolean rollbackExecuted;
    public boolean rollbackComplete;
    public String packageId;
    public int processedFiles;
    public String sanitizedMessage;
    public String nextStep;
}
