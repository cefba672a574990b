/*
 * Severity levels for diagnostics, declared from informational to critical.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataDiagnosticSeverity {
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
