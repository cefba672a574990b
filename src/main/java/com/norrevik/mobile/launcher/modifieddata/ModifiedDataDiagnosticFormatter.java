/*
 * Renders package and global diagnostics as export text. There are three forms: pretty-printed
 * JSON from one shared Gson instance with normalized line endings and a trailing newline, a keyed
 * English report of every package field in a fixed order, and a shorter summary with Portuguese
 * labels for display. Every method is static and works only on its argument, so callers can format
 * from any thread.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class ModifiedDataDiagnosticFormatter {

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private ModifiedDataDiagnosticFormatter() {
    }

    /**
     * Gson output goes through the store's normalizeLf first, and exactly one "\n" is then
     * appended, so every JSON file ends with a newline.
     */
    public static String json(Object value) {
        return ModifiedDataDiagnosticStore.normalizeLf(GSON.toJson(value)) + "\n";
    }

    /**
     * Writes one "key: value" line per field. A null field prints as "null", because
     * StringBuilder.append(Object) writes that word. Conflicts are reported only as a count, so
     * d.conflicts must not be null.
     */
    public static String packageText(ModifiedDataPackageDiagnostic d) {
        StringBuilder out = new StringBuilder();
        out.append("BPG PACKAGE DIAGNOSTIC\n");
        out.append("schema: ").append(d.diagnosticSchemaVersion).append('\n');
        out.append("package: ").append(d.packageName).append('\n');
        out.append("id: ").append(d.packageId).append('\n');
        out.append("version: ").append(d.packageVersion).append('\n');
        out.append("author: ").append(d.author).append('\n');
        // Only a short prefix of the package hash is shown, through shortHash.
        out.append("packageSha256: ").append(shortHash(d.packageSha256)).append('\n');
        out.append("state: ").append(d.state).append('\n');
        out.append("integrity: ").append(d.integrityState).append('\n');
        out.append("files: ").append(d.fileCount).append('\n');
        out.append("missing: ").append(d.missingFiles).append('\n');
        out.append("changed: ").append(d.changedAfterInstall).append('\n');
        out.append("missingBackups: ").append(d.missingBackups).append('\n');
        out.append("conflicts: ").append(d.conflicts.size()).append('\n');
        out.append("journalPending: ").append(d.journalPending).append('\n');
        out.append("recoveryPending: ").append(d.recoveryPending).append('\n');
        out.append("operation: ").append(d.operation).append('\n');
        out.append("oldVersion: ").append(d.oldVersion).append('\n');
        out.append("newVersion: ").append(d.newVersion).append('\n');
        out.append("transactionId: ").append(d.transactionId).append('\n');
        out.append("snapshot: ").append(d.snapshot).append('\n');
        out.append("snapshotBytes: ").append(d.snapshotBytes).append('\n');
        out.append("transactionStage: ").append(d.transactionStage).append('\n');
        out.append("rollbackAvailable: ").append(d.rollbackAvailable).append('\n');
        out.append("rollbackExecuted: ").append(d.rollbackExecuted).append('\n');
        out.append("addedFiles: ").append(d.addedFiles).append('\n');
        out.append("removedFiles: ").append(d.removedFiles).append('\n');
        out.append("modifiedFiles: ").append(d.modifiedFiles).append('\n');
        out.append("app: ").append(d.applicationVersion).append('\n');
        out.append("game: ").append(d.gameVersion).append('\n');
        out.append("android: ").append(d.androidVersion).append('\n');
        out.append("abi: ").append(d.deviceArchitecture).append('\n');
        out.append("amlAvailable: ").append(d.amlAvailable).append('\n');
        out.append("mode: ").append(d.modifiedDataMode).append('\n');
        // The package report has no error source of its own, so this line is a constant; failure
        // details are written by the service's writeFailure JSON instead.
        out.append("errorCode: none\n");
        // The advice depends only on the integrity string, through recommendedAction.
        out.append("recommendedAction: ").append(recommendedAction(d.integrityState)).append('\n');
        out.append("timestamp: ").append(d.reportTimestamp).append('\n');
        return out.toString();
    }

    /**
     * Display subset of the package report with Portuguese labels. Application and game versions
     * share one line, separated by " / ".
     */
    public static String packageSummary(ModifiedDataPackageDiagnostic d) {
        StringBuilder out = new StringBuilder();
        out.append("Pacote: ").append(d.packageName).append('\n');
        out.append("Versao: ").append(d.packageVersion).append('\n');
        out.append("Estado: ").append(d.state).append('\n');
        out.append("Arquivos: ").append(d.fileCount).append('\n');
        out.append("Conflitos: ").append(d.conflicts.size()).append('\n');
        out.append("Integridade: ").append(d.integrityState).append('\n');
        out.append("Operacao: ").append(d.operation).append('\n');
        out.append("Versao anterior: ").append(d.oldVersion).append('\n');
        out.append("Rollback disponivel: ").append(d.rollbackAvailable).append('\n');
        out.append("Ultimo scan: ").append(d.lastScan).append('\n');
        out.append("Aplicativo/jogo: ").append(d.applicationVersion).append(" / ").append(d.gameVersion).append('\n');
        out.append("Data: ").append(d.reportTimestamp).append('\n');
        return out.toString();
    }

    /**
     * A null or empty hash gives "-". Otherwise at most the first 12 characters are kept, so a
     * 64-character hex digest becomes its 12-character prefix and a 5-character string is kept
     * whole.
     */
    private static String shortHash(String sha) {
        return sha == null || sha.isEmpty() ? "-" : sha.substring(0, Math.min(12, sha.length()));
    }

    /**
     * Only the exact, case-sensitive "INTACT" gives the no-action text. Any other value, including
     * null, gives the review advice, and the literal on the left keeps null from throwing.
     */
    private static String recommendedAction(String integrity) {
        return "INTACT".equals(integrity) ? "Nenhuma acao necessaria." : "Revise a integridade antes de jogar.";
    }
}
