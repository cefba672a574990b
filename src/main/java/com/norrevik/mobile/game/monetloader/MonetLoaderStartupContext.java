/*
 * Keeps a small JSON record of one Lua startup attempt so that a later launch can tell whether
 * that attempt finished. The constructor loads any existing record from the "state" directory
 * under the given internal root. begin replaces it with a fresh record of the script ids about to
 * load, and markRuntimeReady, markCompleted and markFailure then update that record. Each of these
 * rewrites the whole file through a synced temporary file and a rename. hasIncomplete opens the
 * record through a fresh instance and reports an attempt that started but was never marked
 * completed.
 */
package com.norrevik.mobile.game.monetloader;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Crash-safe record used to recover from failed top-level Lua initialisation. */
public final class MonetLoaderStartupContext {
    private static final Gson GSON = new Gson();

    private final Context context;
    private final File file;
    private State state;

    public MonetLoaderStartupContext(Context context, File internalRoot) throws IOException {
        this.context = context.getApplicationContext();
        // The directory is created when missing, and the constructor throws only when it neither
        // exists nor can be made.
        File directory = new File(internalRoot, "state").getCanonicalFile();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Diretório de estado Lua indisponível.");
        this.file = new File(directory, "startup-context.json").getCanonicalFile();
        // The loaded record stays in memory until begin replaces it, so a malformed file makes
        // construction itself fail.
        this.state = read();
    }

    public synchronized void begin(boolean enabled, boolean skipLuaForNextLaunch,
                                   List<MonetLoaderScriptRepository.ExecutionScript> scripts)
            throws IOException {
        state = new State();
        state.enabled = enabled;
        state.skipLuaForNextLaunch = skipLuaForNextLaunch;
        // A null script list counts as zero scripts and leaves loadStarted empty.
        state.enabledScriptCount = scripts == null ? 0 : scripts.size();
        state.loadStarted = new ArrayList<String>();
        if (scripts != null) {
            for (MonetLoaderScriptRepository.ExecutionScript script : scripts)
                state.loadStarted.add(script.id);
        }
        // A nonzero startedAt marks a real attempt, which is how hasIncomplete tells it apart from
        // the default record whose startedAt is 0.
        state.startedAt = System.currentTimeMillis();
        state.completed = false;
        state.runtimeReady = false;
        // The record is on disk with completed false before any script runs, so a process death
        // during loading leaves it marked incomplete.
        write();
    }

    public synchronized void markRuntimeReady() throws IOException {
        state.runtimeReady = true;
        write();
    }

    public synchronized void markCompleted() throws IOException {
        state.completed = true;
        state.completedAt = System.currentTimeMillis();
        write();
    }

    public synchronized void markFailure(String reason) throws IOException {
        // Failure also sets completed, so a reported failure does not count as incomplete on the
        // next launch; only an attempt that ends before any completion call does.
        state.lastError = sanitize(reason);
        state.completed = true;
        state.completedAt = System.currentTimeMillis();
        write();
    }

    /**
     * Callers get a copy, so they cannot change the shared state outside the lock.
     */
    public synchronized State snapshot() { return state.copy(); }

    public static boolean hasIncomplete(Context context) {
        try {
            MonetLoaderStorageResolver.Resolution storage =
                    MonetLoaderStorageResolver.resolve(context);
            State state = new MonetLoaderStartupContext(context, storage.internalRoot())
                    .snapshot();
            // For example, a record with startedAt > 0 and completed false gives true, while any
            // storage or parse error gives false because the IOException is swallowed.
            return state != null && state.startedAt > 0L && !state.completed;
        } catch (IOException ignored) { return false; }
    }

    private State read() throws IOException {
        if (!file.isFile()) return new State();
        try {
            State parsed = GSON.fromJson(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8), State.class);
            // Gson returns null for empty content, and that case falls back to the default record.
            return parsed == null ? new State() : parsed;
        } catch (RuntimeException error) {
            // Gson reports malformed JSON as a RuntimeException, which is rethrown here as an
            // IOException.
            throw new IOException("Contexto de inicialização Lua inválido.", error);
        }
    }

    private void write() throws IOException {
        // The temporary file sits in the same directory, so the later move is a rename within one
        // file system.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        byte[] content = GSON.toJson(state).getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(content);
            output.flush();
            // The bytes are synced to storage before the rename, so a crash cannot leave a renamed
            // but unwritten file.
            output.getFD().sync();
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String sanitize(String value) {
        if (value == null) return "";
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        // Newlines become spaces first, then a 300-character message is cut to its first 240
        // characters.
        return normalized.length() <= 240 ? normalized : normalized.substring(0, 240);
    }

    public static final class State {
        public boolean enabled;
        public boolean skipLuaForNextLaunch;
        public int enabledScriptCount;
        public List<String> loadStarted = new ArrayList<String>();
        public String lastScriptLoaded = "";
        public boolean runtimeReady;
        public boolean completed;
        public long startedAt;
        public long completedAt;
        public String lastError = "";

        State copy() {
            State copy = new State();
            copy.enabled = enabled;
            copy.skipLuaForNextLaunch = skipLuaForNextLaunch;
            copy.enabledScriptCount = enabledScriptCount;
            // A null list, such as one read from JSON with an explicit null, is copied as an empty
            // list.
            copy.loadStarted = loadStarted == null ? new ArrayList<String>()
                    : new ArrayList<String>(loadStarted);
            copy.lastScriptLoaded = lastScriptLoaded;
            copy.runtimeReady = runtimeReady;
            copy.completed = completed;
            copy.startedAt = startedAt;
            copy.completedAt = completedAt;
            copy.lastError = lastError;
            return copy;
        }
    }
}
