/*
 * Collects every compatibility issue for a prepared package before it is installed. It compares
 * the package against the installed game version, the launcher version, the data mode and the
 * running game. It also checks for a pending package journal, free space, blocked files, conflicts
 * and an installed package with the same id. All checks run; none stops the others, so several
 * issues can be returned together. Each issue carries a status, a severity, user-facing text and a
 * blocking flag. analyzeFailure turns an import exception into a single critical, blocking issue
 * instead.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ModifiedDataPackageCompatibilityAnalyzer {
    /**
     * 512 MiB, which is 536,870,912 bytes. The check uses >=, so a package of exactly this size
     * already warns.
     */
    private static final long LARGE_PACKAGE_WARNING = 512L * 1024L * 1024L;
    /**
     * Inclusive threshold: 100 replaced files is enough to warn.
     */
    private static final int MANY_REPLACEMENTS_WARNING = 100;
    private final ModifiedDataManager manager;
    private final ModifiedDataPackageRepository repository;

    public ModifiedDataPackageCompatibilityAnalyzer(ModifiedDataManager manager) {
        this.manager = manager;
        repository = new ModifiedDataPackageRepository(manager.paths());
    }

    public ModifiedDataCompatibilityResult analyze(ModifiedDataPackageImporter.PreparedPackage prepared,
            ModifiedDataMode mode, boolean gameRunning) throws IOException {
        ModifiedDataCompatibilityResult result = new ModifiedDataCompatibilityResult();
        ModifiedDataPackageManifest manifest = prepared.manifest;
        // Exact, case-sensitive match against the bundled manifest's game version. A null package
        // version also fails the match and appears as "null" in the message.
        if (!manager.manifest().gameVersion.equals(manifest.gameVersion)) {
            result.add(issue(ModifiedDataCompatibilityStatus.INCOMPATIBLE_GAME_VERSION,
                    ModifiedDataDiagnosticSeverity.ERROR, "Versao do jogo incompativel",
                    "O pacote foi criado para " + manifest.gameVersion + ", mas a data instalada e "
                            + manager.manifest().gameVersion + ".", "Use um pacote da versao atual.", true));
        }
        // A blank or absent minimum is skipped. A negative comparison means the current launcher
        // is older than the package requires.
        if (manifest.minimumLauncherVersion != null && !manifest.minimumLauncherVersion.trim().isEmpty()
                && compareVersions(ModifiedDataPackageValidator.CURRENT_LAUNCHER_VERSION,
                        manifest.minimumLauncherVersion) < 0) {
            result.add(issue(ModifiedDataCompatibilityStatus.INCOMPATIBLE_LAUNCHER_VERSION,
                    ModifiedDataDiagnosticSeverity.ERROR, "Launcher incompativel",
                    "O pacote exige launcher " + manifest.minimumLauncherVersion + ".",
                    "Atualize o aplicativo.", true));
        }
        // The issue is not blocking, so OFFICIAL_ONLY alone yields a warning that asks for consent
        // rather than a refusal.
        if (mode == ModifiedDataMode.OFFICIAL_ONLY) {
            result.add(issue(ModifiedDataCompatibilityStatus.REQUIRES_MODIFIED_MODE,
                    ModifiedDataDiagnosticSeverity.WARNING, "Data modificada desativada",
                    "A instalacao exige consentimento para data modificada.",
                    "Ative somente se deseja instalar.", false));
        }
        if (gameRunning) result.add(issue(ModifiedDataCompatibilityStatus.GAME_RUNNING,
                ModifiedDataDiagnosticSeverity.ERROR, "Jogo aberto",
                "Arquivos nao podem ser alterados durante o jogo.", "Feche o jogo.", true));
        // Any unfinished package journal blocks with critical severity, whatever package the
        // journal belongs to.
        if (ModifiedDataPackageJournal.read(manager.paths()) != null) {
            result.add(issue(ModifiedDataCompatibilityStatus.RECOVERY_PENDING,
                    ModifiedDataDiagnosticSeverity.CRITICAL, "Recuperacao pendente",
                    "Existe uma operacao de pacote incompleta.", "Reabra o launcher para recuperar.", true));
        }
        // Measured against usable space on the game root's volume at the moment of analysis.
        if (prepared.requiredSpace > manager.paths().gameRoot.getUsableSpace()) {
            result.add(issue(ModifiedDataCompatibilityStatus.INSUFFICIENT_SPACE,
                    ModifiedDataDiagnosticSeverity.ERROR, "Espaco insuficiente",
                    "O pacote requer mais espaco do que esta disponivel.", "Libere espaco no dispositivo.", true));
        }
        for (String blocked : prepared.blockedFiles) {
            // Blocked entries are sorted by their text alone. Lower-casing with Locale.US keeps
            // the match stable in every device locale. For example, an entry containing "Proibido"
            // becomes a critical PROTECTED_FILE, and any entry with neither word becomes an
            // error-level UNKNOWN_TARGET.
            boolean protectedTarget = blocked.toLowerCase(Locale.US).contains("protegido")
                    || blocked.toLowerCase(Locale.US).contains("proibido");
            result.add(issue(protectedTarget ? ModifiedDataCompatibilityStatus.PROTECTED_FILE
                            : ModifiedDataCompatibilityStatus.UNKNOWN_TARGET,
                    protectedTarget ? ModifiedDataDiagnosticSeverity.CRITICAL
                            : ModifiedDataDiagnosticSeverity.ERROR,
                    protectedTarget ? "Arquivo protegido" : "Destino desconhecido",
                    blocked, "Corrija o manifesto do pacote.", true));
        }
        for (String conflict : prepared.conflicts) result.add(issue(
                ModifiedDataCompatibilityStatus.PACKAGE_CONFLICT, ModifiedDataDiagnosticSeverity.ERROR,
                "Conflito de pacote", conflict, "Remova o pacote conflitante.", true));
        // An earlier install is found by package id only; the hash and version checks follow in
        // addInstalledIssue.
        ModifiedDataPackageIndex.PackageRecord installed = repository.find(manifest.id);
        if (installed != null) addInstalledIssue(result, prepared, installed);
        if (prepared.totalUncompressed >= LARGE_PACKAGE_WARNING) result.add(issue(
                ModifiedDataCompatibilityStatus.COMPATIBLE_WITH_WARNINGS,
                ModifiedDataDiagnosticSeverity.WARNING, "Pacote grande",
                "O pacote exige processamento prolongado.", "Mantenha o aplicativo aberto.", false));
        if (prepared.replacedFiles >= MANY_REPLACEMENTS_WARNING) result.add(issue(
                ModifiedDataCompatibilityStatus.COMPATIBLE_WITH_WARNINGS,
                ModifiedDataDiagnosticSeverity.WARNING, "Muitos arquivos substituidos",
                "O pacote substitui " + prepared.replacedFiles + " arquivos.",
                "Revise o pacote antes de instalar.", false));
        // This info issue is added before the empty check below. A package that needs a restart
        // therefore never gets the generic compatible issue.
        if (manifest.requiresRestart) result.add(issue(ModifiedDataCompatibilityStatus.COMPATIBLE,
                ModifiedDataDiagnosticSeverity.INFO, "Reinicio necessario",
                "O jogo deve ser reiniciado depois da operacao.", "", false));
        // Reached only when no issue of any severity was added, warnings and info included.
        if (result.issues().isEmpty()) result.add(issue(ModifiedDataCompatibilityStatus.COMPATIBLE,
                ModifiedDataDiagnosticSeverity.INFO, "Pacote compativel",
                "Nenhum bloqueio conhecido foi encontrado.",
                "A analise estatica nao garante o comportamento do pacote.", false));
        return result;
    }

    /**
     * A null exception is classified with an empty message. MANIFEST and POLICY get their own
     * statuses, and every other code is reported as an invalid archive. The detail and
     * recommendation come from the error code rather than from the exception text.
     */
    public ModifiedDataCompatibilityResult analyzeFailure(IOException exception) {
        ModifiedDataErrorCode code = ModifiedDataErrorCode.classify("import",
                exception == null ? "" : exception.getMessage());
        ModifiedDataCompatibilityStatus status;
        String title;
        if (code == ModifiedDataErrorCode.MANIFEST) {
            status = ModifiedDataCompatibilityStatus.INVALID_MANIFEST;
            title = "Manifesto invalido";
        } else if (code == ModifiedDataErrorCode.POLICY) {
            status = ModifiedDataCompatibilityStatus.PROTECTED_FILE;
            title = "Pacote bloqueado por seguranca";
        } else {
            status = ModifiedDataCompatibilityStatus.INVALID_ARCHIVE;
            title = "Arquivo de pacote invalido";
        }
        ModifiedDataCompatibilityResult result = new ModifiedDataCompatibilityResult();
        result.add(issue(status, ModifiedDataDiagnosticSeverity.CRITICAL, title,
                code.meaning, code.recommendation, true));
        return result;
    }

    private static void addInstalledIssue(ModifiedDataCompatibilityResult result,
            ModifiedDataPackageImporter.PreparedPackage prepared, ModifiedDataPackageIndex.PackageRecord installed) {
        // The same hash means the same package, so no version comparison is needed and the method
        // returns early.
        if (prepared.packageSha256.equalsIgnoreCase(installed.packageSha256)) {
            result.add(issue(ModifiedDataCompatibilityStatus.PACKAGE_ALREADY_INSTALLED,
                    ModifiedDataDiagnosticSeverity.ERROR, "Pacote ja instalado",
                    "O mesmo pacote e SHA-256 ja estao instalados.", "Nenhuma reinstalacao e necessaria.", true));
            return;
        }
        int comparison;
        // A version that fails to parse is reported as a critical inconsistency, using the
        // exception's message as the detail.
        try { comparison = compareVersions(prepared.manifest.version, installed.version); }
        catch (IllegalArgumentException exception) {
            result.add(issue(ModifiedDataCompatibilityStatus.PACKAGE_INCONSISTENT,
                    ModifiedDataDiagnosticSeverity.CRITICAL, "Versao invalida",
                    exception.getMessage(), "Corrija a versao SemVer do pacote.", true));
            return;
        }
        // Equal versions with different hashes block as inconsistent. A newer version gives a
        // non-blocking INFO update, and an older one gives a non-blocking WARNING downgrade; both
        // include the file change counts.
        if (comparison == 0) result.add(issue(ModifiedDataCompatibilityStatus.PACKAGE_INCONSISTENT,
                ModifiedDataDiagnosticSeverity.CRITICAL, "Pacote inconsistente",
                "O ID e a versao sao iguais, mas o SHA-256 e diferente.",
                "Remova a versao instalada antes de continuar.", true));
        else if (comparison > 0) {
            int[] changes = packageChanges(prepared, installed);
            result.add(issue(ModifiedDataCompatibilityStatus.UPDATE_AVAILABLE,
                    ModifiedDataDiagnosticSeverity.INFO, "Atualizacao disponivel",
                    "Instalada: " + installed.version + "; nova: " + prepared.manifest.version
                            + ". Mantidos: " + changes[0] + "; alterados: " + changes[1]
                            + "; adicionados: " + changes[2] + "; removidos: " + changes[3] + ".",
                    "Revise o plano e atualize o pacote.", false));
        } else {
            int[] changes = packageChanges(prepared, installed);
            result.add(issue(ModifiedDataCompatibilityStatus.DOWNGRADE_AVAILABLE,
                    ModifiedDataDiagnosticSeverity.WARNING, "Downgrade disponivel",
                    "Instalada: " + installed.version + "; selecionada: "
                            + prepared.manifest.version + ". Mantidos: " + changes[0]
                            + "; alterados: " + changes[1] + "; adicionados: " + changes[2]
                            + "; removidos: " + changes[3] + ".",
                    "Revise as perdas possiveis e confirme o downgrade.", false));
        }
    }

    /**
     * Returns counts in the order unchanged, changed, added, removed; the update and downgrade
     * messages read them by these indices.
     */
    private static int[] packageChanges(ModifiedDataPackageImporter.PreparedPackage prepared,
            ModifiedDataPackageIndex.PackageRecord installed) {
        Map<String, String> old = new HashMap<>();
        for (ModifiedDataPackageIndex.FileRecord record : installed.files) {
            // Keys are lower-cased, so targets that differ only in letter case count as the same
            // file.
            old.put(record.target.toLowerCase(Locale.US), record.installedSha256);
        }
        int unchanged = 0, changed = 0, added = 0, removed;
        for (ModifiedDataPackageManifest.FileEntry entry : prepared.manifest.files) {
            // Removing each match leaves only targets that the new package drops. For example,
            // installed {a, b, c} and new {a with the same hash, b with a new hash, d} gives
            // unchanged 1, changed 1, added 1, removed 1 (c).
            String previousHash = old.remove(entry.target.toLowerCase(Locale.US));
            if (previousHash == null) {
                added++;
            } else if (entry.sha256.equalsIgnoreCase(previousHash)) {
                unchanged++;
            } else {
                changed++;
            }
        }
        removed = old.size();
        return new int[] { unchanged, changed, added, removed };
    }

    /**
     * Package-visible so that callers and tests share the same semantic-version ordering used
     * here.
     */
    static int compareVersions(String left, String right) {
        return ModifiedDataSemanticVersion.compare(left, right);
    }

    private static ModifiedDataCompatibilityIssue issue(ModifiedDataCompatibilityStatus status,
            ModifiedDataDiagnosticSeverity severity, String title, String detail,
            String recommendation, boolean blocking) {
        return new ModifiedDataCompatibilityIssue(status, severity, title, detail, recommendation, blocking);
    }
}
