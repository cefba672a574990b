/*
 * Reports whether the app's own external files directory is usable and how much space it has. It
 * checks the mount state, creates the directory if needed, and writes then deletes a one-byte
 * probe file before reading the free space. Any failing step returns an unavailable result.
 */
package com.norrevik.mobile.launcher.permission;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Checks that the app-owned external storage can be created and written. */
public final class AppStorageAccess {
    private AppStorageAccess() { }

    /**
     * When available is false, availableBytes is always 0.
     */
    public static final class Result {
        public final boolean available;
        public final long availableBytes;

        Result(boolean available, long availableBytes) {
            this.available = available;
            this.availableBytes = availableBytes;
        }
    }

    @NonNull
    public static Result inspect(@NonNull Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new Result(false, 0L);
        }
        File directory = context.getExternalFilesDir(null);
        // && binds before ||, so this fails on a null directory, or when the path is not a
        // directory and mkdirs() cannot create it.
        if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
            return new Result(false, 0L);
        }
        if (!probe(directory)) return new Result(false, 0L);
        return new Result(true, new StatFs(directory.getAbsolutePath()).getAvailableBytes());
    }

    static boolean probe(@NonNull File directory) {
        File probe = new File(directory, ".bpg-storage-probe.tmp");
        boolean verified = false;
        // With overwrite mode and a fixed name, a probe left behind by an earlier run is simply
        // replaced.
        try (FileOutputStream out = new FileOutputStream(probe, false)) {
            out.write(1);
            out.flush();
            // Forces the byte to storage so that the length check below reflects a real write
            // rather than a buffered one.
            out.getFD().sync();
            verified = probe.isFile() && probe.canRead() && probe.length() == 1L;
        } catch (IOException ignored) {
            return false;
        } finally {
            // Runs on both the success path and the IOException path; if deletion fails, removal
            // is deferred to VM exit.
            if (probe.exists() && !probe.delete()) probe.deleteOnExit();
        }
        return verified;
    }
}
