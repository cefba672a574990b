/*
 * Defines the failure codes shown to users, each with a severity and a short Portuguese meaning
 * and recommendation. classify turns a failure message, and then the name of the operation, into
 * one of these codes by keyword. The checks run in a fixed order and the first match wins. When
 * nothing matches, the result is IMPORT.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.Locale;

public enum ModifiedDataErrorCode {
    IMPORT("MDP-IMPORT-001", ModifiedDataDiagnosticSeverity.ERROR, "Falha ao importar", "Verifique o pacote e tente novamente."),
    MANIFEST("MDP-MANIFEST-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Manifesto invalido", "Use um pacote BPG valido."),
    ZIP("MDP-ZIP-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Arquivo ZIP invalido", "Baixe novamente o pacote."),
    POLICY("MDP-POLICY-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Arquivo bloqueado", "Remova o arquivo proibido do pacote."),
    SPACE("MDP-SPACE-001", ModifiedDataDiagnosticSeverity.ERROR, "Espaco insuficiente", "Libere espaco e tente novamente."),
    BACKUP("MDP-BACKUP-001", ModifiedDataDiagnosticSeverity.ERROR, "Backup indisponivel", "Nao remova arquivos manualmente."),
    APPLY("MDP-APPLY-001", ModifiedDataDiagnosticSeverity.ERROR, "Falha ao aplicar", "Reabra o launcher para recuperar."),
    ROLLBACK("MDP-ROLLBACK-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Rollback incompleto", "Reabra o launcher antes de jogar."),
    REMOVE("MDP-REMOVE-001", ModifiedDataDiagnosticSeverity.ERROR, "Falha ao remover", "Verifique o pacote e tente novamente."),
    REMOVE_USER_CHANGED("MDP-REMOVE-USER-CHANGED-001", ModifiedDataDiagnosticSeverity.ERROR, "Arquivo alterado depois da instalacao", "Confirme novamente a criacao do backup antes de remover."),
    RECOVERY("MDP-RECOVERY-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Recuperacao pendente", "Reabra o launcher antes de continuar."),
    UPDATE("MDP-UPDATE-001", ModifiedDataDiagnosticSeverity.ERROR, "Atualizacao incompleta", "Reabra o launcher para recuperar a versao anterior."),
    DOWNGRADE("MDP-DOWNGRADE-001", ModifiedDataDiagnosticSeverity.ERROR, "Downgrade incompleto", "Reabra o launcher para recuperar a versao anterior."),
    SNAPSHOT("MDP-SNAPSHOT-001", ModifiedDataDiagnosticSeverity.CRITICAL, "Snapshot invalido", "Preserve os dados e gere um diagnostico antes de tentar novamente."),
    VERSION("MDP-VERSION-001", ModifiedDataDiagnosticSeverity.ERROR, "Versao invalida", "Use uma versao SemVer valida no pacote.");

    /**
     * Public final fields set once per constant. code is the stable identifier, while meaning and
     * recommendation are user-facing text.
     */
    public final String code; public final ModifiedDataDiagnosticSeverity severity; public final String meaning; public final String recommendation;
    ModifiedDataErrorCode(String code, ModifiedDataDiagnosticSeverity severity, String meaning, String recommendation) {
        this.code = code; this.severity = severity; this.meaning = meaning; this.recommendation = recommendation;
    }

    public static ModifiedDataErrorCode classify(String operation, String message) {
        // Lowercasing with Locale.US keeps keyword matching independent of the device locale. A
        // null message is treated as empty, so only the operation can decide the code.
        String value = message == null ? "" : message.toLowerCase(Locale.US);
        // Message keywords are checked before the operation. For example, "backup snapshot failed"
        // gives BACKUP, because "backup" is tested before "snapshot".
        if (value.contains("manifest")) return MANIFEST;
        if (value.contains("zip") || value.contains("archive")) return ZIP;
        if (value.contains("proibido") || value.contains("protected") || value.contains("policy")) return POLICY;
        if (value.contains("space") || value.contains("espaco")) return SPACE;
        if (value.contains("backup")) return BACKUP;
        // This runs before the snapshot and version checks, so a message about a changed file maps
        // here even if it also mentions a version.
        if (value.contains("changed after") || value.contains("changed before removal")
                || value.contains("removal preview")) return REMOVE_USER_CHANGED;
        if (value.contains("snapshot")) return SNAPSHOT;
        // "version" matches any message containing the word, unless an earlier keyword such as
        // "snapshot" or "backup" already matched.
        if (value.contains("semver") || value.contains("version") || value.contains("versao")) return VERSION;
        if (value.contains("rollback")) return ROLLBACK;
        if (value.contains("recover") || value.contains("journal")) return RECOVERY;
        // Operation names compare case-insensitively. A null operation matches none of them and
        // falls through to IMPORT.
        if ("recovery".equalsIgnoreCase(operation)) return RECOVERY;
        if ("rollback".equalsIgnoreCase(operation)) return ROLLBACK;
        if ("backup".equalsIgnoreCase(operation)) return BACKUP;
        if ("remove".equalsIgnoreCase(operation)) return REMOVE;
        if ("update".equalsIgnoreCase(operation)) return UPDATE;
        if ("downgrade".equalsIgnoreCase(operation)) return DOWNGRADE;
        if ("install".equalsIgnoreCase(operation)) return APPLY;
        return IMPORT;
    }
}
