/*
 * Loads and saves the installation journal as installation-journal.json inside the given metadata
 * directory, using atomic JSON writes.
 */
package com.norrevik.mobile.launcher.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class InstallationJournalStore {
    private final File file;

    InstallationJournalStore(File metadataDir) {
        this.file = new File(metadataDir, "installation-journal.json");
    }

    /**
     * Keeps a stored journal only when both releaseId and filesVersion match. Otherwise it starts
     * a fresh INITIALIZING journal and saves it right away, so progress from another release is
     * never reused.
     */
    InstallationJournal loadOrCreate(String releaseId, String filesVersion) throws IOException {
        InstallationJournal journal = AtomicFileStore.readJson(file, InstallationJournal.class);
        if (journal == null
                || !releaseId.equals(journal.releaseId)
                || !filesVersion.equals(journal.filesVersion)) {
            journal = new InstallationJournal();
            journal.releaseId = releaseId;
            journal.filesVersion = filesVersion;
            // The stage is stored as the enum constant's name, so renaming a LauncherState
            // constant changes how stored journals read.
            journal.stage = LauncherState.INITIALIZING.name();
            save(journal);
        }
        // Gson can leave these lists null when the JSON lacks them, so they are replaced with
        // empty lists before returning.
        if (journal.packages == null) journal.packages = new ArrayList<>();
        if (journal.chunks == null) journal.chunks = new ArrayList<>();
        if (journal.assembledFiles == null) journal.assembledFiles = new ArrayList<>();
        return journal;
    }

    void save(InstallationJournal journal) throws IOException {
        journal.updatedAt = System.currentTimeMillis();
        AtomicFileStore.writeJson(file, journal);
    }

    void delete() {
        file.delete();
    }
}
