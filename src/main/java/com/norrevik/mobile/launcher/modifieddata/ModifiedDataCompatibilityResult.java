/*
 * Collects compatibility issues and derives from them an install decision, an overall category and
 * a text summary. installable looks only at each issue's blocking flag, and category looks only at
 * severities. As a result, an INCOMPATIBLE result can still be installable, and a COMPATIBLE one
 * can be blocked.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Aggregate compatibility assessment built from individual issues. */
public final class ModifiedDataCompatibilityResult {
    public enum Category {
        COMPATIBLE,
        COMPATIBLE_WITH_WARNINGS,
        INCOMPATIBLE,
        BLOCKED_BY_SECURITY
    }

    private final List<ModifiedDataCompatibilityIssue> issues =
            new ArrayList<>();

    public void add(ModifiedDataCompatibilityIssue issue) {
        // Null is ignored, so issues() never contains null.
        if (issue != null) issues.add(issue);
    }

    public List<ModifiedDataCompatibilityIssue> issues() {
        // The read-only view shows issues added later.
        return Collections.unmodifiableList(issues);
    }

    /**
     * With no issues, the result is installable.
     */
    public boolean installable() {
        for (ModifiedDataCompatibilityIssue issue : issues) {
            if (issue.blocksInstallation) return false;
        }
        return true;
    }

    /**
     * Any CRITICAL issue blocks by security, whatever comes before it; then any ERROR makes the
     * result INCOMPATIBLE. With no issues the result is COMPATIBLE.
     */
    public Category category() {
        boolean warning = false;
        boolean error = false;
        for (ModifiedDataCompatibilityIssue issue : issues) {
            if (issue.severity == ModifiedDataDiagnosticSeverity.CRITICAL) {
                return Category.BLOCKED_BY_SECURITY;
            }
            if (issue.severity == ModifiedDataDiagnosticSeverity.ERROR) {
                error = true;
            }
            if (issue.severity == ModifiedDataDiagnosticSeverity.WARNING) {
                warning = true;
            }
        }
        return error ? Category.INCOMPATIBLE
                : warning ? Category.COMPATIBLE_WITH_WARNINGS : Category.COMPATIBLE;
    }

    /**
     * Builds the category label, then one line per issue in the form "- title: explanation",
     * adding " Acao: action" when an action is given. For example: "Incompativel\n- X: Y Acao: Z".
     */
    public String summary() {
        StringBuilder text = new StringBuilder();
        text.append(categoryLabel(category()));
        for (ModifiedDataCompatibilityIssue issue : issues) {
            text.append("\n- ").append(issue.title).append(": ")
                    .append(issue.explanation);
            if (issue.action != null && !issue.action.isEmpty()) {
                text.append(" Acao: ").append(issue.action);
            }
        }
        return text.toString();
    }

    private static String categoryLabel(Category category) {
        switch (category) {
            case COMPATIBLE: return "Compativel";
            case COMPATIBLE_WITH_WARNINGS: return "Compativel com avisos";
            case BLOCKED_BY_SECURITY: return "Bloqueado por seguranca";
            // The default branch covers INCOMPATIBLE.
            default: return "Incompativel";
        }
    }
}
