/*
 * Saves the set of paths waiting for repair, with their manifest and game versions, as
 * repair-pending.json in the state directory. write creates the managed directories before
 * writing. clear treats an absent file as already cleared and throws only when an existing file
 * cannot be deleted.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ModifiedDataRepairJournal {
    public List<String> paths = new ArrayList<>();
    public int manifestVersion;
    public String gameVersion;

    static File file(ModifiedDataPaths paths) {
        return new File(paths.state, "repair-pending.json");
    }

    static void write(ModifiedDataPaths paths, ModifiedDataRepairJournal journal)
            throws IOException {
        paths.createManagedDirectories();
        ModifiedDataJsonStore.write(file(paths), journal);
    }

    public static void clear(ModifiedDataPaths paths) throws IOException {
        File journal = file(paths);
        if (journal.exists() && !journal.delete()) {
            throw new IOException("Could not clear repair journal");
        }
    }
}
