/*
 * Immutable description of one compatibility finding: its status and severity, a user-facing
 * title, explanation and suggested action, and whether it alone forbids installation.
 */
package com.norrevik.mobile.launcher.modifieddata;

public final class ModifiedDataCompatibilityIssue {
    public final ModifiedDataCompatibilityStatus status;
    public final ModifiedDataDiagnosticSeverity severity;
    public final String title;
    public final String explanation;
    public final String action;
    /**
     * installable() checks this flag without regard to severity, so even a warning can block.
     */
    public final boolean blocksInstallation;

    public ModifiedDataCompatibilityIssue(
            ModifiedDataCompatibilityStatus status,
            ModifiedDataDiagnosticSeverity severity, String title,
            String explanation, String action, boolean blocksInstallation) {
        this.status = status;
        this.severity = severity;
        this.title = title;
        this.explanation = explanation;
        this.action = action;
        this.blocksInstallation = blocksInstallation;
    }
}
