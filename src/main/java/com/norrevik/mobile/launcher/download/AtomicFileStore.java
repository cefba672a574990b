/*
 * Loads and saves files, mostly JSON through one shared Gson instance. Writes go to a sibling temp
 * file that is flushed and synced to storage, then moved over the destination. The move is atomic
 * where the file system supports it.
 */
package com.norrevik.mobile.launcher.download;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Escrita segura por arquivo temporário, fsync e move atômico com fallback.
 */
final class AtomicFileStore {
    private static final Gson GSON = new Gson();

    private AtomicFileStore() {
    }

    static <T> T readJson(File file, Class<T> type) throws IOException {
        // A missing path or a directory returns null instead of throwing, so callers must handle
        // null.
        if (!file.isFile()) return null;
        byte[] bytes = Files.readAllBytes(file.toPath());
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    static void writeJson(File file, Object value) throws IOException {
        writeBytes(file, GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void writeBytes(File destination, byte[] bytes) throws IOException {
        File parent = destination.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure. A destination with no parent is refused.
        if (parent == null || (!parent.mkdirs() && !parent.isDirectory())) {
            throw new IOException("Could not create directory for " + destination);
        }
        // The temp file sits in the destination's directory, so the move never crosses file
        // systems.
        File temp = new File(parent, destination.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(bytes);
            output.flush();
            // sync forces the bytes to storage before the move, so the renamed file does not point
            // at data still in buffers.
            output.getFD().sync();
        }
        try {
            Files.move(temp.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // If the atomic move throws, a plain replacing move is tried, and any failure from it
            // propagates to the caller.
            Files.move(temp.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
