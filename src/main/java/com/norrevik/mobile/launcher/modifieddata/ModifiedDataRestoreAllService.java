/*
 * Turns a scan into a ModifiedDataRestorePlan and counts what restoring it would change. Every
 * count except the two preserved sizes walks only the plan's official files. confirm then wraps a
 * non-null preview with the user's choice about removing additional files.
 */
package com.norrevik.mobile.launcher.modifieddata;

/**
 * Builds the restore-all preview from a scan and wraps the user's explicit
 * {@link Confirmation} of it.
 */
public final class ModifiedDataRestoreAllService {

    public Preview preview(ModifiedDataScanResult scan) {
        ModifiedDataRestorePlan plan = ModifiedDataRestorePlan.create(scan);
        // The counters are independent, so one entry can add to several. A critical missing file
        // with a blank source counts once each in missing, critical and noSource.
        int modified = 0, missing = 0, critical = 0, noSource = 0;
        for (ModifiedDataScanEntry entry : plan.officialFiles) {
            if (entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED) modified++;
            if (entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING) missing++;
            if (entry.protectedCritical) critical++;
            // A source made only of whitespace counts as unavailable, the same as null.
            if (entry.officialSource == null || entry.officialSource.trim().isEmpty()) noSource++;
        }
        return new Preview(plan, plan.officialFiles.size(),
                plan.preservedPersonalFiles.size(), plan.preservedAdditionalFiles.size(),
                modified, missing, critical, noSource);
    }

    public Confirmation confirm(Preview preview, boolean removeAdditionalFiles) {
        // Only a null preview is rejected; its counts are not checked again here.
        if (preview == null) throw new IllegalArgumentException("Preview is required");
        return new Confirmation(preview, removeAdditionalFiles);
    }

    public static final class Preview {
        public final ModifiedDataRestorePlan plan;
        public final int officialFilesToRestore, personalFilesPreserved, additionalFilesPreserved;
        public final int modifiedFilesToReplace, missingFilesToDownload;
        public final int criticalFiles, sourceUnavailableFiles;

        Preview(ModifiedDataRestorePlan plan, int officialFilesToRestore,
                int personalFilesPreserved, int additionalFilesPreserved,
                int modifiedFilesToReplace, int missingFilesToDownload,
                int criticalFiles, int sourceUnavailableFiles) {
            this.plan = plan;
            this.officialFilesToRestore = officialFilesToRestore;
            this.personalFilesPreserved = personalFilesPreserved;
            this.additionalFilesPreserved = additionalFilesPreserved;
            this.modifiedFilesToReplace = modifiedFilesToReplace;
            this.missingFilesToDownload = missingFilesToDownload;
            this.criticalFiles = criticalFiles;
            this.sourceUnavailableFiles = sourceUnavailableFiles;
        }
    }

    public static final class Confirmation {
        public final Preview preview;
        public final boolean removeAdditionalFiles;
        public final boolean executionEnabled;

        Confirmation(Preview preview, boolean removeAdditionalFiles) {
            // The only constructor always sets this to true.
            this.executionEnabled = true;
            this.preview = preview;
            this.removeAdditionalFiles = removeAdditionalFiles;
        }
    }
}
