/*
 * Reads and writes one JSON value per file with Gson. Writes go through a synced temporary file
 * that is then renamed over the target, so readers see either the old or the new content when the
 * atomic rename is supported. Parse errors from read surface as Gson runtime exceptions, which the
 * repositories wrap or catch.
 */
package com.norrevik.mobile.launcher.server;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class AtomicJsonStore {
    private static final Gson GSON = new Gson();

    private AtomicJsonStore() { }

    @Nullable
    static <T> T read(@NonNull File file, @NonNull Class<T> type) throws IOException {
        // A missing file yields null, and callers decide what an absent document means.
        if (!file.isFile()) return null;
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
    }

    static void write(@NonNull File destination, @NonNull Object value) throws IOException {
        File parent = destination.getParentFile();
        // mkdirs() also returns false for a directory that already exists, hence the isDirectory()
        // recheck.
        if (parent == null || !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create server storage directory");
        }
        // Kept beside the target so that the rename stays within one directory.
        File temporary = new File(parent, destination.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        try {
            // If the platform refuses an atomic move, the fallback still replaces the file, but
            // without the all-or-nothing guarantee.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
