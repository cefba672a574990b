/*
 * Sorts launcher-relative game paths and manifest entries into allowed actions. It decides which
 * paths are ignored, which may be added as extra mod files, who is expected to change a path, and
 * what to do with a scanned file. All path checks go through normalize first, so backslashes and
 * letter case do not matter when a path is compared with the lowercase sets. decide holds the main
 * state-to-outcome rules. downloaderDecision feeds it a synthetic manifest entry in official-only
 * mode with a validated source, then folds the result into the smaller DownloadDecision set.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ModifiedDataPolicy {

    /**
     * Matched only against the first path segment, so "Cache/shaders/a.bin" is ignored because its
     * root is "cache".
     */
    private static final Set<String> IGNORED_ROOTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "mods", "modified-data", "cache", "caches", "logs", ".launcher", ".staging", "monetloader")));
    /**
     * Matched against the whole normalized path, which is why some entries contain a slash.
     */
    private static final Set<String> RUNTIME_FILES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "multiplayer.log", "samp_log.txt", "crashbuffer",
            "multiplayer/process_alive.marker", "anim/anim.img.temp", "samp/svlog.txt")));
    /**
     * Extensions are stored without the dot and compared with the text after the last dot of the
     * path.
     */
    private static final Set<String> ADDITIONAL_EXTENSIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "dff", "txd", "png", "webp", "jpg", "jpeg", "wav", "ogg", "mp3",
            "ifp", "img", "dat")));
    private static final Set<String> ADDITIONAL_ROOTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "texdb", "models", "audio", "anim", "data")));

    public enum DownloadDecision {KEEP, REPAIR, REQUIRE_CONFIRMATION, BLOCK_AND_REPAIR, IGNORE_ALLOWED_ADDITIONAL}
    /**
     * canModify, requiresBackup and requiresRestart all come from the same test: modifiable and
     * not PROTECTED_CRITICAL. canAdd is always false and canRestore copies restorable. A critical
     * entry is blocked even when its modifiable flag is set.
     */
    public Decision decisionFor(ModifiedDataManifest.FileEntry entry) {
        boolean critical = entry.category == ModifiedDataFileCategory.PROTECTED_CRITICAL;
        return new Decision(
                entry.modifiable && !critical,
                false,
                entry.restorable,
                entry.modifiable && !critical,
                entry.modifiable && !critical,
                critical);
    }

    public boolean canAdd(String relativePath) {
        String path = normalize(relativePath);
        // The ignore check runs first, so a path under "mods" or ".staging" is refused before its
        // root and extension are examined.
        if (isIgnored(path)) {
            return false;
        }
        int slash = path.indexOf('/');
        // The last dot of the whole path is used, so "data/file" has extension "" and is refused.
        // For example, "Models\\Car.DFF" becomes "models/car.dff", with root "models" and
        // extension "dff", so it is accepted. A top-level "car.dff" has the full name as its root
        // and is refused.
        int dot = path.lastIndexOf('.');
        String root = slash < 0 ? path : path.substring(0, slash);
        String extension = dot < 0 ? "" : path.substring(dot + 1);
        return ADDITIONAL_ROOTS.contains(root) && ADDITIONAL_EXTENSIONS.contains(extension);
    }

    public boolean isIgnored(String relativePath) {
        String path = normalize(relativePath);
        int slash = path.indexOf('/');
        String root = slash < 0 ? path : path.substring(0, slash);
        // The substring test matches "crashbuffer" at any depth or as part of any name. A null
        // path becomes "" and is not ignored.
        return IGNORED_ROOTS.contains(root) || RUNTIME_FILES.contains(path) || path.contains("crashbuffer");
    }

    public String modificationSource(String relativePath) {
        String path = normalize(relativePath);
        // Because the path is normalized, "SAMP\\Settings.ini" also matches here. Any path not
        // named below counts as external or user.
        if (path.equals("samp/settings.ini")) return "launcher-managed";
        if (path.equals("adjustable.cfg") || path.equals("gta_sa.set")
                || path.equals("gtasatelem.set")) return "runtime-managed";
        return "external-or-user";
    }

    /**
     * The order of checks matters. The additional, unknown and backup states are answered before
     * the null-entry check, so they need no manifest entry. For a modified official file, a
     * critical or non-modifiable entry is blocked only when the source is validated; otherwise the
     * source is reported unavailable. Any remaining state, such as unchanged, is allowed as it is.
     */
    public ModifiedDataDecision decide(ModifiedDataMode mode, ModifiedDataManifest.FileEntry entry,
                                       ModifiedDataFileCategory state, boolean validatedOfficialSource) {
        if (state == ModifiedDataFileCategory.ADDITIONAL_MOD_FILE) {
            return ModifiedDataDecision.IGNORE_ADDITIONAL_ALLOWED;
        }
        if (state == ModifiedDataFileCategory.UNKNOWN) return ModifiedDataDecision.FLAG_UNKNOWN;
        if (state == ModifiedDataFileCategory.BACKUP_AVAILABLE) {
            return ModifiedDataDecision.RESTORE_AVAILABLE;
        }
        if (entry == null) return ModifiedDataDecision.FLAG_UNKNOWN;
        if (state == ModifiedDataFileCategory.OFFICIAL_MISSING) {
            return validatedOfficialSource ? ModifiedDataDecision.REPAIR_MISSING : ModifiedDataDecision.SOURCE_UNAVAILABLE;
        }
        if (state == ModifiedDataFileCategory.OFFICIAL_MODIFIED) {
            if (entry.category == ModifiedDataFileCategory.PROTECTED_CRITICAL || !entry.modifiable) {
                return validatedOfficialSource ? ModifiedDataDecision.BLOCK_CRITICAL_MODIFIED
                        : ModifiedDataDecision.SOURCE_UNAVAILABLE;
            }
            if (mode == ModifiedDataMode.MODIFIED_ALLOWED) return ModifiedDataDecision.PRESERVE_MODIFIED;
            return validatedOfficialSource ? ModifiedDataDecision.PROMPT_REPAIR_MODIFIED : ModifiedDataDecision.SOURCE_UNAVAILABLE;
        }
        return ModifiedDataDecision.ALLOW_CURRENT;
    }

    /**
     * With mode fixed to OFFICIAL_ONLY and the source fixed to validated, PRESERVE_MODIFIED and
     * SOURCE_UNAVAILABLE cannot come back. For example, a protected-critical entry in state
     * OFFICIAL_MODIFIED yields BLOCK_CRITICAL_MODIFIED, which becomes BLOCK_AND_REPAIR, while a
     * non-critical one becomes REQUIRE_CONFIRMATION.
     */
    public DownloadDecision downloaderDecision(ModifiedDataScanEntry entry) {
        ModifiedDataManifest.FileEntry synthetic = new ModifiedDataManifest.FileEntry();
        synthetic.modifiable = !entry.protectedCritical;
        synthetic.category = entry.protectedCritical
                ? ModifiedDataFileCategory.PROTECTED_CRITICAL
                : ModifiedDataFileCategory.OFFICIAL_UNCHANGED;
        ModifiedDataDecision decision = decide(ModifiedDataMode.OFFICIAL_ONLY, synthetic, entry.state, true);
        switch (decision) {
            case REPAIR_MISSING:
                return DownloadDecision.REPAIR;
            case PROMPT_REPAIR_MODIFIED:
                return DownloadDecision.REQUIRE_CONFIRMATION;
            case BLOCK_CRITICAL_MODIFIED:
                return DownloadDecision.BLOCK_AND_REPAIR;
            case IGNORE_ADDITIONAL_ALLOWED:
                return DownloadDecision.IGNORE_ALLOWED_ADDITIONAL;
            // FLAG_UNKNOWN, RESTORE_AVAILABLE and ALLOW_CURRENT all collapse to KEEP.
            default:
                return DownloadDecision.KEEP;
        }
    }

    /**
     * Immutable set of permission flags, built by decisionFor through the package-private
     * constructor.
     */
    public static final class Decision {
        public final boolean canModify;
        public final boolean canAdd;
        public final boolean canRestore;
        public final boolean requiresBackup;
        public final boolean requiresRestart;
        public final boolean blocked;

        Decision(boolean canModify, boolean canAdd, boolean canRestore,
                 boolean requiresBackup, boolean requiresRestart, boolean blocked) {
            this.canModify = canModify;
            this.canAdd = canAdd;
            this.canRestore = canRestore;
            this.requiresBackup = requiresBackup;
            this.requiresRestart = requiresRestart;
            this.blocked = blocked;
        }
    }

    /**
     * Null is treated as "". Locale.US keeps the lowercasing the same on every device locale, so
     * that letters such as "I" map the same way everywhere.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.replace('\\', '/').toLowerCase(Locale.US);
    }
}
