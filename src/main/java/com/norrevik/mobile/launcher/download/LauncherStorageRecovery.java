/*
 * Removes launcher-owned temporary artifacts from the ".launcher" directory under the game root.
 * The Context entry point looks up the game root and hands it to the File overload. That overload
 * canonicalizes the root and the launcher directory and requires both to be readable, writable,
 * listable directories; only the launcher directory may be created if absent. It then deletes each
 * fixed temporary entry after confining it inside the launcher directory. An unusable directory or
 * a failed deletion is raised as GameStorageAccessException, while an entry that does not exist is
 * skipped.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;

import com.norrevik.mobile.launcher.GameRootProvider;

import java.io.File;
import java.io.IOException;

/** Startup hygiene for launcher-created temporary artifacts. */
public final class LauncherStorageRecovery {
    private static final String LAUNCHER_DIRECTORY = ".launcher";
    /**
     * Each entry is resolved against the launcher directory; a directory is removed with its whole
     * subtree.
     */
    private static final String[] TEMPORARY_PATHS = {
            ".downloads",
            ".staging",
            "installation-journal.json"
    };

    private LauncherStorageRecovery() {
    }

    public static void resetTemporaryFiles(Context context) throws IOException {
        resetTemporaryFiles(GameRootProvider.get(context));
    }

    static void prepareManagedRoot(File root, File launcherDirectory) throws GameStorageAccessException {
        // The root must already exist, because only the launcher directory is allowed to be
        // created.
        requireAccessibleDirectory(root, false);
        requireAccessibleDirectory(launcherDirectory, true);
    }

    static void resetTemporaryFiles(File root) throws IOException {
        // Canonicalizing resolves links and dot segments first, so the access checks and the
        // confinement check compare real paths.
        File launcherDirectory = new File(root, LAUNCHER_DIRECTORY).getCanonicalFile();
        prepareManagedRoot(root.getCanonicalFile(), launcherDirectory);
        for (String relative : TEMPORARY_PATHS) {
            deleteRecursively(PathSafety.resolveInside(launcherDirectory, relative));
        }
    }

    private static void requireAccessibleDirectory(File directory, boolean create)
            throws GameStorageAccessException {
        if (directory == null) {
            throw new GameStorageAccessException("Managed storage directory is unavailable");
        }
        // A missing path fails unless creation is allowed and mkdirs succeeds, so a regular file
        // named ".launcher" is rejected here.
        if (!directory.isDirectory() && (!create || !directory.mkdirs())) {
            throw inaccessible(directory);
        }
        // A null listing counts as inaccessible even when the read and write checks pass.
        if (!directory.canRead() || !directory.canWrite() || directory.listFiles() == null) {
            throw inaccessible(directory);
        }
    }

    private static void deleteRecursively(File file) throws IOException {
        // A missing entry is not an error, so running the reset repeatedly is harmless.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // An unlistable directory cannot be emptied, so it is reported before any delete is
            // attempted.
            if (children == null) {
                throw inaccessible(file);
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (!file.delete()) {
            throw inaccessible(file);
        }
    }

    private static GameStorageAccessException inaccessible(File file) {
        return new GameStorageAccessException(
                "Managed launcher storage is inaccessible: " + file.getAbsolutePath());
    }
}
