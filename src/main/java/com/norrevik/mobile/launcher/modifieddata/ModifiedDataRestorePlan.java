/*
 * Sorts every scan entry into one of three lists, or leaves it out, according to its state.
 * Modified or missing official files are to be restored, except four personal settings files,
 * which are preserved. Additional and unknown files are always preserved. Entries in any other
 * state, such as unchanged or backup available, are left out of the plan.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

/**
 * Official manifest files that Restore All is permitted to replace, plus
 * user/additional files that must always be preserved.
 */
public final class ModifiedDataRestorePlan {
    public final List<ModifiedDataScanEntry> officialFiles = new ArrayList<>();
    public final List<ModifiedDataScanEntry> preservedPersonalFiles = new ArrayList<>();
    public final List<ModifiedDataScanEntry> preservedAdditionalFiles = new ArrayList<>();

    public static ModifiedDataRestorePlan create(ModifiedDataScanResult scan) {
        ModifiedDataRestorePlan plan = new ModifiedDataRestorePlan();
        for (ModifiedDataScanEntry entry : scan.entries) {
            if (entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
                    || entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING) {
                // These comparisons are exact and case-sensitive, unlike ModifiedDataPolicy's
                // normalized checks, so "samp/settings.ini" in lower case would land in
                // officialFiles.
                if (entry.path.equals("SAMP/settings.ini")
                        || entry.path.equals("Adjustable.cfg")
                        || entry.path.equals("gta_sa.set")
                        || entry.path.equals("gtasatelem.set")) {
                    plan.preservedPersonalFiles.add(entry);
                } else {
                    plan.officialFiles.add(entry);
                }
            } else if (entry.state == ModifiedDataFileCategory.ADDITIONAL_MOD_FILE
                    || entry.state == ModifiedDataFileCategory.UNKNOWN) {
                plan.preservedAdditionalFiles.add(entry);
            }
        }
        return plan;
    }
}
