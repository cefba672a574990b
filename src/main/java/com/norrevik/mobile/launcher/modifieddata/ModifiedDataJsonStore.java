/*
 * Stores state objects as UTF-8 JSON through Gson. read returns null when the file is absent and
 * turns parse errors into IOException. Both write variants serialize, write and sync a temporary
 * file next to the target, then move it into place. The strict variant requires an atomic move,
 * while the default one falls back to a plain replacing move when an atomic one fails.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** JSON persistence for state files, written through a temporary file and a move. */
final class ModifiedDataJsonStore {
    private static final Gson GSON = new Gson();

    private ModifiedDataJsonStore() { }

    static <T> T read(File file, Class<T> type) throws IOException {
        // A missing file, a null argument or a non-regular path gives null, so callers must treat
        // null as having no state yet.
        if (file == null || !file.isFile()) return null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Gson returns null for empty input instead of throwing, so an empty file also reads
            // as null.
            return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
        } catch (JsonParseException error) {
            // Only JSON parse errors are wrapped here. Read errors from readAllBytes propagate
            // unchanged.
            throw new IOException("Invalid JSON state: " + file.getName(), error);
        }
    }

    static void write(File file, Object value) throws IOException {
        write(file, value, false);
    }

    static void writeStrictAtomic(File file, Object value) throws IOException {
        write(file, value, true);
    }

    private static void write(File file, Object value, boolean strictAtomic) throws IOException {
        byte[] bytes = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Could not create state directory");
        }
        // The temporary file sits in the target's own directory, so the move stays on one
        // filesystem.
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        try {
            if (strictAtomic) {
                Files.move(
                        temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                moveReplacing(temp, file);
            }
        } finally {
            // After a successful move the temporary file is gone. This branch only removes a
            // leftover when writing or moving failed.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    static void moveReplacing(File source, File target) throws IOException {
        try {
            Files.move(
                    source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(
                    source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
