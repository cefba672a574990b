/*
 * Records one pending restore as restore-pending.json in the state directory. The record holds the
 * target path, the expected hash, the names of the staged rollback and candidate files, and
 * whether a previous file existed with its hash. read and write go through ModifiedDataJsonStore.
 * pendingPaths and stagingFiles derive small sets from the stored record and return empty sets
 * when read yields null.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ModifiedDataRestoreJournal {
    private static final String FILE_NAME = "restore-pending.json";
    String path;
    int manifestVersion;
    String gameVersion;
    String expectedHash;
    String rollbackName;
    String candidateName;
    boolean hadPrevious;
    String rollbackHash;

    static File file(ModifiedDataPaths paths) {
        return new File(paths.state, FILE_NAME);
    }

    static ModifiedDataRestoreJournal read(ModifiedDataPaths paths) throws IOException {
        return ModifiedDataJsonStore.read(file(paths), ModifiedDataRestoreJournal.class);
    }

    static void write(ModifiedDataPaths paths, ModifiedDataRestoreJournal journal)
            throws IOException {
        ModifiedDataJsonStore.write(file(paths), journal);
    }

    static Set<String> pendingPaths(ModifiedDataPaths paths) throws IOException {
        ModifiedDataRestoreJournal journal = read(paths);
        // Holds at most one path, since the journal describes a single restore.
        return journal == null || journal.path == null ? Collections.emptySet()
                : Collections.singleton(journal.path);
    }

    /**
     * Null names are skipped, so the result has zero to two names, and only one if both names are
     * equal.
     */
    static Set<String> stagingFiles(ModifiedDataPaths paths) throws IOException {
        ModifiedDataRestoreJournal journal = read(paths);
        if (journal == null) {
            return Collections.emptySet();
        }
        Set<String> files = new HashSet<>();
        if (journal.rollbackName != null) {
            files.add(journal.rollbackName);
        }
        if (journal.candidateName != null) {
            files.add(journal.candidateName);
        }
        return files;
    }
}
