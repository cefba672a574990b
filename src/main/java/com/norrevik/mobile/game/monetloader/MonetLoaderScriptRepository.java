/*
 * Keeps a JSON index of Lua scripts stored under a scripts directory and reconciles it with the
 * files that are actually on disk. synchronize matches each indexed record to a discovered file by
 * case-insensitive name and SHA-256, marking files that are missing or were changed externally,
 * and executableScripts turns the resulting snapshot into the enabled files that still match.
 * After a run, recordExecutionResults and recordRuntimeResults fold log markers and runtime
 * reports back into the index. Import, adoption, enabling, acceptance and removal each reread the
 * index, change it in memory and persist it through writeIndex, and every one of these public
 * operations is synchronized on the instance.
 */
package com.norrevik.mobile.game.monetloader;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scripts live under the external root, while the index and import staging live under the internal
 * root, which may be the same directory.
 */
public final class MonetLoaderScriptRepository {

    private static final String INDEX_FILE = "scripts.json";
    /** 2 MiB a script, and 50 MiB over the sizes recorded in the index. */
    static final long MAX_SCRIPT_BYTES = 2097152L;
    private static final long MAX_TOTAL_BYTES = 52428800L;
    /**
     * One Gson instance serves every read and write of the index.
     */
    private static final Gson GSON = new Gson();

    private final File root;
    private final File internalRoot;
    private final File scriptsDirectory;
    private final File stagingDirectory;
    private final File stateDirectory;
    /**
     * The index lives at state/scripts.json under the internal root; its .tmp sibling is used only
     * while writeIndex runs.
     */
    private final File indexFile;

    /**
     * Resolves storage locations from the Android context through MonetLoaderStorageResolver and
     * delegates to the Resolution constructor.
     */
    public MonetLoaderScriptRepository(Context context) throws IOException {
        this(MonetLoaderStorageResolver.resolve(context));
    }

    public MonetLoaderScriptRepository(MonetLoaderStorageResolver.Resolution resolution)
            throws IOException {
        // A null resolution passes a null root on, which the private constructor rejects with an
        // IOException.
        this(resolution == null ? null : resolution.root(),
                resolution == null ? null : resolution.internalRoot());
    }

    /** Uses the same directory for scripts and internal state. */
    public MonetLoaderScriptRepository(File root) throws IOException {
        this(root, root);
    }

    /**
     * Canonicalizes both roots, puts scripts under the external root and puts state and
     * import-staging under the internal one; a null internal root falls back to the external root.
     */
    private MonetLoaderScriptRepository(File externalRoot, File internalRoot)
            throws IOException {
        if (externalRoot == null) {
            throw new IOException("monetloader root is null");
        }
        this.root = externalRoot.getCanonicalFile();
        this.internalRoot = (internalRoot == null ? this.root : internalRoot).getCanonicalFile();
        scriptsDirectory = new File(this.root, "scripts").getCanonicalFile();
        stateDirectory = new File(this.internalRoot, "state").getCanonicalFile();
        stagingDirectory = new File(this.internalRoot, "import-staging")
                .getCanonicalFile();
        indexFile = new File(stateDirectory, INDEX_FILE).getCanonicalFile();
        // Every path is canonicalized before these checks, so ensureChild compares resolved paths.
        // Directories are created only after each child is confirmed to sit under its root, and
        // ensureDirectory rejects any of them that is a symbolic link.
        ensureDirectory(this.root);
        ensureDirectory(this.internalRoot);
        ensureChild(this.root, scriptsDirectory);
        ensureChild(this.internalRoot, stateDirectory);
        ensureChild(this.internalRoot, stagingDirectory);
        ensureDirectory(scriptsDirectory);
        ensureDirectory(stateDirectory);
        ensureDirectory(stagingDirectory);
    }

    public File root() {
        return root;
    }

    public File scriptsDirectory() {
        return scriptsDirectory;
    }

    public File stagingDirectory() {
        return stagingDirectory;
    }

    public File stateFile() {
        return indexFile;
    }

    /**
     * Builds a fresh view of all scripts. It clears staging, validates the stored index and scans
     * scripts/, then updates each indexed record in place and appends unindexed files as transient
     * records. It throws if the index holds duplicate names or if the scan finds two files whose
     * names differ only in case.
     */
    public synchronized Snapshot synchronize() throws IOException {
        // Staging is emptied first, so any file staged for import but not yet passed to
        // commitImported is deleted here.
        cleanOrphanedStaging();
        MonetLoaderScriptIndex index = readIndex();
        Map<String, MonetLoaderScriptRecord> byName = new HashMap<>();
        for (MonetLoaderScriptRecord record : index.scripts) {
            validateRecord(record, byName);
            // byName serves only to detect duplicate names inside the index. validateRecord also
            // fills null fields with defaults, and later code relies on that, for example on
            // lastError never being null.
            byName.put(normalized(record.fileName), record);
        }
        List<File> discovered = MonetLoaderScriptScanner.discover(scriptsDirectory);
        Map<String, File> discoveredByName = new HashMap<>();
        for (File file : discovered) {
            // Keys are lowercased with Locale.US, so Main.lua and main.lua collide and abort the
            // whole synchronize.
            if (discoveredByName.put(normalized(file.getName()), file) != null) {
                throw new IOException("duplicate script filename: " + file.getName());
            }
        }
        List<MonetLoaderScriptRecord> records = new ArrayList<>();
        Set<String> matched = new HashSet<>();
        boolean changed = false;
        for (MonetLoaderScriptRecord record : index.scripts) {
            File file = discoveredByName.get(normalized(record.fileName));
            // A record whose file vanished keeps its enabled flag but is marked MISSING. The
            // changed flag is raised only on the first transition, so repeated calls do not
            // rewrite the index.
            if (file == null) {
                if (record.state != MonetLoaderScriptState.MISSING) {
                    record.state = MonetLoaderScriptState.MISSING;
                    record.lastLoadStatus = "MISSING";
                    changed = true;
                }
                records.add(record);
                continue;
            }
            matched.add(normalized(record.fileName));
            String hash = sha256(file);
            // Stored hashes may be upper or lower case, while hex() produces lower case, hence
            // equalsIgnoreCase.
            if (!hash.equalsIgnoreCase(record.sha256)) {
                // A mismatch always leaves the script disabled and CHANGED. The guard skips the
                // update when that is already the stored state, so a mismatch that was already
                // recorded costs only the hash.
                if (record.enabled || record.state != MonetLoaderScriptState.CHANGED) {
                    record.enabled = false;
                    record.state = MonetLoaderScriptState.CHANGED;
                    record.lastLoadStatus = "CHANGED";
                    record.lastError = "Arquivo alterado externamente";
                    record.lastErrorAt = System.currentTimeMillis();
                    changed = true;
                }
            } else if (record.state != MonetLoaderScriptState.ENABLED
                    && record.state != MonetLoaderScriptState.LOADED
                    && record.state != MonetLoaderScriptState.ERROR) {
                // With a matching hash, any state other than ENABLED, LOADED and ERROR is reset
                // from the enabled flag. Example: a disabled record marked MISSING whose file
                // reappears unchanged becomes DISABLED with its error cleared. A record marked
                // CHANGED was already forced to enabled false, so it also lands on DISABLED.
                MonetLoaderScriptState expected = record.enabled
                        ? MonetLoaderScriptState.ENABLED
                        : MonetLoaderScriptState.DISABLED;
                if (record.state != expected || !record.lastError.isEmpty()) {
                    record.state = expected;
                    record.lastLoadStatus = record.state.name();
                    record.lastError = "";
                    changed = true;
                }
            }
            // Size and modification time are refreshed in memory for every found file. On their
            // own they do not set changed, so they reach disk only together with some other
            // update.
            record.size = file.length();
            record.lastModified = file.lastModified();
            records.add(record);
        }
        for (File file : discovered) {
            if (matched.contains(normalized(file.getName()))) {
                continue;
            }
            // A file on disk with no index entry gets a record with an empty id, which isValidId
            // rejects, so no method that looks records up through findIndexed can target it. The
            // record is not added to index.scripts and appears only in the snapshot until
            // adoptExternal indexes the file.
            MonetLoaderScriptRecord record = new MonetLoaderScriptRecord();
            record.id = "";
            record.fileName = file.getName();
            record.displayName = file.getName();
            record.sha256 = sha256(file);
            record.size = file.length();
            record.installedAt = file.lastModified();
            record.lastModified = file.lastModified();
            record.state = MonetLoaderScriptState.FOUND_UNINDEXED;
            record.lastLoadStatus = "FOUND_UNINDEXED";
            record.sourceType = "EXTERNAL";
            record.enabled = false;
            records.add(record);
        }
        // Snapshot order is by lowercased file name, independent of the order in the index.
        records.sort(Comparator.comparing(record ->
                record.fileName.toLowerCase(Locale.US)));
        // The index file is also written when it does not exist yet, so the first synchronize
        // creates it. The records changed above are the same objects held in index.scripts, so
        // writing index persists those updates.
        if (changed || !indexFile.isFile()) {
            writeIndex(index);
        }
        return new Snapshot(index, records);
    }

    /**
     * Reads from the snapshot's index rather than from disk, so it reflects states as of that
     * synchronize. Each file is rehashed now and skipped, with no change to the index, if it no
     * longer matches. The result is in alphabetical order of lowercased file name.
     */
    public synchronized List<ExecutionScript> executableScripts(Snapshot snapshot)
            throws IOException {
        if (snapshot == null) {
            return Collections.emptyList();
        }
        List<ExecutionScript> executable = new ArrayList<>();
        for (MonetLoaderScriptRecord record : snapshot.index.scripts) {
            // Both the enabled flag and a runnable state are required; a script whose last run
            // ended in ERROR is still included.
            if (!record.enabled || (record.state != MonetLoaderScriptState.ENABLED
                    && record.state != MonetLoaderScriptState.LOADED
                    && record.state != MonetLoaderScriptState.ERROR)) {
                continue;
            }
            File file = safeScriptFile(record.fileName);
            if (file.isFile() && sha256(file).equalsIgnoreCase(record.sha256)) {
                executable.add(new ExecutionScript(record.id, record.displayName, file));
            }
        }
        executable.sort(Comparator.comparing(script ->
                script.file.getName().toLowerCase(Locale.US)));
        return executable;
    }

    /** Updates script states from the last markers in each per-script log. */
    public synchronized void recordExecutionResults(List<ExecutionScript> executed,
            File logDirectory) throws IOException {
        if (executed == null || executed.isEmpty()) {
            return;
        }
        // The index is reread from disk rather than taken from a snapshot, so updates made since
        // synchronize are kept. findIndexed throws for an id that is no longer indexed, which
        // aborts the whole batch before anything is written.
        MonetLoaderScriptIndex index = readIndex();
        boolean changed = false;
        for (ExecutionScript execution : executed) {
            MonetLoaderScriptRecord record = findIndexed(index, execution.id);
            // The log name comes from safeLogName of the display name, so My Script.lua reads
            // My_Script.lua.log in logDirectory. A missing log leaves the record untouched.
            File log = new File(logDirectory,
                    safeLogName(execution.displayName) + ".log");
            if (!log.isFile()) {
                continue;
            }
            String text = new String(Files.readAllBytes(log.toPath()),
                    StandardCharsets.UTF_8);
            // Only the last occurrence of each marker counts. Example: stopped at offset 10 and
            // error at offset 40 gives ERROR, with the error text running from offset 40 to the
            // end of that line. If neither marker appears, both indexes are -1 and nothing
            // changes.
            int errorIndex = text.lastIndexOf("script error");
            int stoppedIndex = text.lastIndexOf("script stopped");
            if (errorIndex > stoppedIndex) {
                record.state = MonetLoaderScriptState.ERROR;
                record.lastLoadStatus = "ERROR";
                record.lastError = lastLogLine(text, errorIndex);
                record.lastErrorAt = System.currentTimeMillis();
                changed = true;
            } else if (stoppedIndex >= 0) {
                record.state = MonetLoaderScriptState.LOADED;
                record.lastLoadStatus = "LOADED";
                record.lastError = "";
                changed = true;
            }
        }
        if (changed) {
            writeIndex(index);
        }
    }

    /** Stores the runtime results reported for each executed script, with bounded field sizes. */
    public synchronized void recordRuntimeResults(List<ExecutionScript> executed,
            List<MonetLoaderRuntime.ScriptResult> results, File logDirectory)
            throws IOException {
        // Result ids that fail isValidId are dropped, and when two results share an id the later
        // one wins in byId.
        if (executed == null || executed.isEmpty() || results == null || results.isEmpty()) {
            return;
        }
        MonetLoaderScriptIndex index = readIndex();
        Map<String, MonetLoaderRuntime.ScriptResult> byId = new HashMap<>();
        for (MonetLoaderRuntime.ScriptResult result : results) {
            if (result != null && isValidId(result.id)) {
                byId.put(result.id, result);
            }
        }
        boolean changed = false;
        for (ExecutionScript execution : executed) {
            MonetLoaderRuntime.ScriptResult result = byId.get(execution.id);
            if (result == null) {
                continue;
            }
            // Every string field is trimmed, falls back to a default when null or blank, and is
            // cut to a fixed length. List fields are copied and cut to their first 16 entries, or
            // 32 for commands.
            MonetLoaderScriptRecord record = findIndexed(index, execution.id);
            record.declaredName = bounded(result.scriptName, record.displayName, 128);
            record.author = bounded(result.authors, "", 240);
            record.description = bounded(result.description, "", 320);
            record.version = bounded(result.version, "", 64);
            record.versionNumber = result.versionNumber;
            record.compatibilityStatus = bounded(result.compatibility, "ERROR", 32);
            record.missingApi = bounded(result.missingApi, "", 96);
            record.blockedReason = bounded(result.blockedReason, "", 160);
            record.blockedModule = bounded(result.blockedModule, "", 96);
            record.apiVersion = result.apiVersion;
            record.modules = result.modules == null
                    ? new ArrayList<>() : new ArrayList<>(result.modules);
            if (record.modules.size() > 16) {
                record.modules = new ArrayList<>(record.modules.subList(0, 16));
            }
            record.loadedModules = result.loadedModules == null
                    ? new ArrayList<>() : new ArrayList<>(result.loadedModules);
            if (record.loadedModules.size() > 16) {
                record.loadedModules = new ArrayList<>(record.loadedModules.subList(0, 16));
            }
            record.moduleProvenance = result.moduleProvenance == null
                    ? new ArrayList<>() : new ArrayList<>(result.moduleProvenance);
            if (record.moduleProvenance.size() > 16) {
                record.moduleProvenance = new ArrayList<>(
                        record.moduleProvenance.subList(0, 16));
            }
            record.capabilities = result.capabilities == null
                    ? new ArrayList<>() : new ArrayList<>(result.capabilities);
            if (record.capabilities.size() > 16) {
                record.capabilities = new ArrayList<>(record.capabilities.subList(0, 16));
            }
            record.callbacks = result.callbacks == null
                    ? new ArrayList<>() : new ArrayList<>(result.callbacks);
            if (record.callbacks.size() > 16) {
                record.callbacks = new ArrayList<>(record.callbacks.subList(0, 16));
            }
            record.commands = result.commands == null
                    ? new ArrayList<>() : new ArrayList<>(result.commands);
            if (record.commands.size() > 32) {
                record.commands = new ArrayList<>(record.commands.subList(0, 32));
            }
            // Counters are clamped at zero, so a negative report is stored as 0.
            record.callbacksRegistered = Math.max(0L, result.callbacksRegistered);
            record.commandsRegistered = Math.max(0L, result.commandsRegistered);
            record.eventsReceived = Math.max(0L, result.eventsReceived);
            record.eventsDropped = Math.max(0L, result.eventsDropped);
            record.queueOverflow = Math.max(0L, result.queueOverflow);
            record.commandsHandled = Math.max(0L, result.commandsHandled);
            record.commandsRateLimited = Math.max(0L, result.commandsRateLimited);
            record.lastEventType = bounded(result.lastEventType, "", 64);
            record.lastCommandError = bounded(result.lastCommandError, "", 320);
            record.lastCallbackError = bounded(result.lastCallbackError, "", 320);
            // A null status counts as ERROR. Only INCOMPATIBLE, ERROR, LOADED and STOPPED change
            // the state; any other status is stored as lastLoadStatus, with state and error left
            // as they were. STOPPED maps back to ENABLED.
            record.lastLoadStatus = result.status == null ? "ERROR" : result.status;
            if ("INCOMPATIBLE".equals(record.lastLoadStatus)) {
                record.state = MonetLoaderScriptState.ERROR;
                // For INCOMPATIBLE, a known missing API name forms the message; otherwise the
                // runtime's error text or a default message is used.
                record.lastError = record.missingApi.isEmpty()
                        ? bounded(result.error, "API nao suportada.", 320)
                        : "API nao suportada: " + record.missingApi;
                record.lastErrorAt = System.currentTimeMillis();
            } else if ("ERROR".equals(record.lastLoadStatus)) {
                record.state = MonetLoaderScriptState.ERROR;
                record.lastError = bounded(result.error, "Erro de execucao Lua.", 320);
                record.lastErrorAt = System.currentTimeMillis();
            } else if ("LOADED".equals(record.lastLoadStatus)) {
                record.state = MonetLoaderScriptState.LOADED;
                record.lastError = "";
                record.lastErrorAt = 0L;
            } else if ("STOPPED".equals(record.lastLoadStatus)) {
                record.state = MonetLoaderScriptState.ENABLED;
                record.lastError = "";
                record.lastErrorAt = 0L;
            }
            // Any matched result marks the index as changed, even if every stored value ends up
            // the same.
            changed = true;
        }
        if (changed) {
            writeIndex(index);
        }
    }

    /**
     * Enabling requires the file to exist and to match the stored hash; disabling performs no file
     * check and keeps lastError.
     */
    public synchronized MonetLoaderScriptRecord setEnabled(String id, boolean enabled)
            throws IOException {
        MonetLoaderScriptIndex index = readIndex();
        MonetLoaderScriptRecord record = findIndexed(index, id);
        // safeScriptFile revalidates the stored name, so a record whose name no longer passes
        // validateFileName cannot be toggled.
        File file = safeScriptFile(record.fileName);
        if (enabled) {
            // On failure the record is disabled and marked CHANGED or MISSING, and this state is
            // persisted before the exception is thrown.
            if (!file.isFile() || !sha256(file).equalsIgnoreCase(record.sha256)) {
                record.enabled = false;
                record.state = file.isFile()
                        ? MonetLoaderScriptState.CHANGED : MonetLoaderScriptState.MISSING;
                record.lastLoadStatus = record.state.name();
                writeIndex(index);
                throw new IOException("O arquivo foi alterado ou está ausente.");
            }
            record.state = MonetLoaderScriptState.ENABLED;
            record.lastLoadStatus = "ENABLED";
            record.lastError = "";
        } else {
            record.state = MonetLoaderScriptState.DISABLED;
            record.lastLoadStatus = "DISABLED";
        }
        record.enabled = enabled;
        writeIndex(index);
        return record;
    }

    /**
     * Accepts the current on-disk content of an indexed file as its new baseline. The size caps
     * and the text and Lua syntax checks run first; then the new hash and size are stored and the
     * script is left disabled, so it has to be enabled again explicitly.
     */
    public synchronized MonetLoaderScriptRecord acceptExternalChange(String id)
            throws IOException {
        MonetLoaderScriptIndex index = readIndex();
        MonetLoaderScriptRecord record = findIndexed(index, id);
        File file = safeScriptFile(record.fileName);
        if (!file.isFile()) {
            throw new IOException("O arquivo não existe.");
        }
        // The per-script and total size caps of an import, checked before reading.
        if (file.length() > MAX_SCRIPT_BYTES) {
            throw new IOException("Tamanho do script inválido.");
        }
        // The record's old size is swapped for the new one. Example: 10 MiB recorded in total, 1
        // MiB of it for this script, and a 1.5 MiB file gives 10.5 MiB, which is under the 50 MiB
        // cap.
        if (totalBytes(index) - Math.max(0L, record.size) + file.length() > MAX_TOTAL_BYTES) {
            throw new IOException("Limite total de scripts Lua atingido.");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        MonetLoaderScriptImporter.validateText(bytes);
        String syntaxError = MonetLoaderRuntime.validateSyntax(bytes);
        if (syntaxError != null && !syntaxError.isEmpty()) {
            throw new IOException(MonetLoaderScriptImporter.sanitizeError(syntaxError));
        }
        // The hash and size come from the bytes just validated, not from a second read of the
        // file.
        record.sha256 = sha256(bytes);
        record.size = bytes.length;
        record.lastModified = file.lastModified();
        record.enabled = false;
        record.state = MonetLoaderScriptState.DISABLED;
        record.lastLoadStatus = "DISABLED";
        record.lastError = "";
        record.lastErrorAt = 0L;
        writeIndex(index);
        return record;
    }

    /** Moves the staged file into scripts/ before updating the index. */
    public synchronized MonetLoaderScriptRecord commitImported(File staged,
            String fileName, String hash, long size, String sourceType)
            throws IOException {
        // Fails before reading the index if the staged file is gone, then checks the name and the
        // caller-supplied size.
        if (staged == null || !staged.isFile()) {
            throw new IOException("Import staging file is missing.");
        }
        validateFileName(fileName);
        // The hash and size are taken from the caller as given and not recomputed here.
        if (size <= 0L
                || size > MAX_SCRIPT_BYTES) {
            throw new IOException("Tamanho do script inválido.");
        }
        MonetLoaderScriptIndex index = readIndex();
        // Imports are capped at 100 indexed entries; unindexed files found by synchronize do not
        // count toward the cap.
        if (index.scripts.size() >= 100) {
            throw new IOException("Limite de scripts Lua atingido.");
        }
        // A name is refused if an indexed record already has it, ignoring case, or if a file under
        // that name already exists in scripts/, which also covers unindexed files.
        if (isNameTaken(index, fileName) || safeScriptFile(fileName).exists()) {
            throw new IOException("Já existe um script com esse nome.");
        }
        if (totalBytes(index) + size > MAX_TOTAL_BYTES) {
            throw new IOException("Limite total de scripts Lua atingido.");
        }
        File target = safeScriptFile(fileName);
        File rollbackTemp = new File(stagingDirectory,
                ".commit-" + UUID.randomUUID());
        // moveFile does not replace existing files, so the move fails rather than overwrite if a
        // file appeared at target after the checks above.
        moveFile(staged, target);
        MonetLoaderScriptRecord record = new MonetLoaderScriptRecord(
                UUID.randomUUID().toString(), fileName, fileName, hash, size,
                System.currentTimeMillis(), target.lastModified(),
                sourceType == null ? "SAF" : sourceType);
        index.scripts.add(record);
        // If the index cannot be written, the moved file is carried back through a temporary name
        // in staging to its original staged path and the write error is rethrown. The new record
        // exists only in the discarded in-memory index.
        try {
            writeIndex(index);
            return record;
        } catch (IOException e) {
            moveFile(target, rollbackTemp);
            moveFile(rollbackTemp, staged);
            throw e;
        }
    }

    /** Adds a Lua file already present in scripts/ to the index, in place. */
    public synchronized MonetLoaderScriptRecord adoptExternal(String fileName)
            throws IOException {
        validateFileName(fileName);
        MonetLoaderScriptIndex index = readIndex();
        if (index.scripts.size() >= 100) {
            throw new IOException("Limite de scripts Lua atingido.");
        }
        // The file is expected to be in scripts/ already, so only the index is checked for a name
        // conflict.
        if (isNameTaken(index, fileName)) {
            throw new IOException("Já existe um script com esse nome.");
        }
        File file = safeScriptFile(fileName);
        if (!file.isFile()) {
            throw new IOException("Script externo não encontrado.");
        }
        // Empty files and files over 2 MiB are refused before reading; the total cap is then
        // checked with the number of bytes actually read.
        if (file.length() <= 0L
                || file.length() > MAX_SCRIPT_BYTES) {
            throw new IOException("Tamanho do script inválido.");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        MonetLoaderScriptImporter.validateText(bytes);
        String syntaxError = MonetLoaderRuntime.validateSyntax(bytes);
        if (syntaxError != null && !syntaxError.isEmpty()) {
            throw new IOException(MonetLoaderScriptImporter.sanitizeError(syntaxError));
        }
        if (totalBytes(index) + bytes.length > MAX_TOTAL_BYTES) {
            throw new IOException("Limite total de scripts Lua atingido.");
        }
        // The hash is computed from the same bytes that passed validation, and the record is
        // tagged EXTERNAL.
        MonetLoaderScriptRecord record = new MonetLoaderScriptRecord(
                UUID.randomUUID().toString(), fileName, fileName, sha256(bytes),
                bytes.length, System.currentTimeMillis(), file.lastModified(),
                "EXTERNAL");
        index.scripts.add(record);
        writeIndex(index);
        return record;
    }

    /** Moves the script to staging, drops it from the index, and restores it if that fails. */
    public synchronized void remove(String id) throws IOException {
        // Removal is refused while MonetLoaderBootstrap reports an active game session.
        if (MonetLoaderBootstrap.isGameSessionActive()) {
            throw new IOException("Feche o jogo antes de remover um script.");
        }
        MonetLoaderScriptIndex index = readIndex();
        MonetLoaderScriptRecord record = findIndexed(index, id);
        File target = safeScriptFile(record.fileName);
        // The file is moved into staging under a unique name rather than deleted, so the catch
        // below can put it back. A file that is already missing just has its record dropped.
        File trash = new File(stagingDirectory, ".remove-" + UUID.randomUUID());
        if (target.isFile()) {
            moveFile(target, trash);
        }
        index.scripts.remove(record);
        try {
            writeIndex(index);
            // If the index write succeeds but the staged copy cannot be deleted, the catch moves
            // the file back into scripts/ while the index no longer lists it, and a later
            // synchronize reports it as unindexed.
            if (trash.exists() && !trash.delete()) {
                throw new IOException("Não foi possível limpar o arquivo removido.");
            }
        } catch (IOException e) {
            // The file is restored only if it reached staging and nothing has since taken its
            // original name.
            if (trash.isFile() && !target.exists()) {
                moveFile(trash, target);
            }
            throw e;
        }
    }

    /**
     * Sums the sizes recorded in the index, not the current sizes on disk.
     */
    public synchronized long totalBytes() throws IOException {
        return totalBytes(readIndex());
    }

    /**
     * Hashes the file under scripts/ after the same name and path checks as every other lookup; a
     * missing file raises the stream's IOException.
     */
    public synchronized String currentHash(String fileName) throws IOException {
        return sha256(safeScriptFile(fileName));
    }

    /**
     * Deletes every entry in the staging directory, including files left from interrupted commits
     * and removals. If listFiles returns null, there is nothing to clean.
     */
    public synchronized void cleanOrphanedStaging() throws IOException {
        File[] children = stagingDirectory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    /**
     * A missing index file yields a new empty index. An existing one must parse and carry schema
     * version 1 and a scripts list, or the read fails.
     */
    private MonetLoaderScriptIndex readIndex() throws IOException {
        if (!indexFile.isFile()) {
            return new MonetLoaderScriptIndex();
        }
        try {
            String json = new String(Files.readAllBytes(indexFile.toPath()),
                    StandardCharsets.UTF_8);
            MonetLoaderScriptIndex index = GSON.fromJson(json,
                    MonetLoaderScriptIndex.class);
            if (index == null || index.schemaVersion != 1 || index.scripts == null) {
                throw new IOException("Indice de scripts Lua inválido.");
            }
            return index;
        } catch (RuntimeException e) {
            throw new IOException("Indice de scripts Lua inválido.", e);
        }
    }

    /**
     * Writes to a temporary sibling, forces it to storage, then renames it over the index, so the
     * index file holds either the old or the new full content. Where an atomic rename is
     * unsupported, a plain replacing move is used instead.
     */
    private void writeIndex(MonetLoaderScriptIndex index) throws IOException {
        index.schemaVersion = 1;
        File temporary = new File(stateDirectory, INDEX_FILE + ".tmp");
        byte[] bytes = GSON.toJson(index).getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(temporary, false)) {
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), indexFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary.toPath(), indexFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Rejects a record whose id, hash or file name is malformed or whose name repeats one already
     * seen. It then fills null text and list fields with empty defaults and derives a missing
     * state and status from the enabled flag. These changes are made in place and reach disk only
     * when the index is later written.
     */
    private void validateRecord(MonetLoaderScriptRecord record,
            Map<String, MonetLoaderScriptRecord> existing) throws IOException {
        if (record == null || !isValidId(record.id)
                || record.sha256 == null || !record.sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("Registro de script Lua inválido.");
        }
        validateFileName(record.fileName);
        if (existing.containsKey(normalized(record.fileName))) {
            throw new IOException("Nomes duplicados no indice Lua.");
        }
        if (record.displayName == null || record.displayName.isEmpty()) {
            record.displayName = record.fileName;
        }
        record.declaredName = record.declaredName == null ? "" : record.declaredName;
        record.author = record.author == null ? "" : record.author;
        record.description = record.description == null ? "" : record.description;
        record.version = record.version == null ? "" : record.version;
        if (record.compatibilityStatus == null || record.compatibilityStatus.isEmpty()) {
            record.compatibilityStatus = "UNKNOWN";
        }
        record.missingApi = record.missingApi == null ? "" : record.missingApi;
        record.blockedModule = record.blockedModule == null ? "" : record.blockedModule;
        if (record.loadedModules == null) {
            record.loadedModules = new ArrayList<>();
        }
        if (record.moduleProvenance == null) {
            record.moduleProvenance = new ArrayList<>();
        }
        if (record.capabilities == null) {
            record.capabilities = new ArrayList<>();
        }
        if (record.state == null) {
            record.state = record.enabled
                    ? MonetLoaderScriptState.ENABLED : MonetLoaderScriptState.DISABLED;
        }
        if (record.lastLoadStatus == null) {
            record.lastLoadStatus = record.state.name();
        }
        record.lastError = record.lastError == null ? "" : record.lastError;
        record.lastCommandError = record.lastCommandError == null
                ? "" : record.lastCommandError;
        record.lastCallbackError = record.lastCallbackError == null
                ? "" : record.lastCallbackError;
        if (record.callbacks == null) {
            record.callbacks = new ArrayList<>();
        }
        if (record.commands == null) {
            record.commands = new ArrayList<>();
        }
    }

    /**
     * Linear search by exact id. An id that fails isValidId is rejected before the search, so the
     * empty id of an unindexed record never matches.
     */
    private MonetLoaderScriptRecord findIndexed(MonetLoaderScriptIndex index, String id)
            throws IOException {
        if (!isValidId(id)) {
            throw new IOException("Script Lua inválido.");
        }
        for (MonetLoaderScriptRecord record : index.scripts) {
            if (id.equals(record.id)) {
                return record;
            }
        }
        throw new IOException("Script Lua não encontrado.");
    }

    /**
     * The comparison ignores case through normalized, so ABC.lua and abc.lua count as the same
     * name.
     */
    private boolean isNameTaken(MonetLoaderScriptIndex index, String fileName)
            throws IOException {
        String expected = normalized(fileName);
        for (MonetLoaderScriptRecord record : index.scripts) {
            if (expected.equals(normalized(record.fileName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative recorded sizes count as zero, so they cannot lower the total.
     */
    private long totalBytes(MonetLoaderScriptIndex index) {
        long total = 0L;
        for (MonetLoaderScriptRecord record : index.scripts) {
            total += Math.max(0L, record.size);
        }
        return total;
    }

    /**
     * The name is validated first, then canonicalized and required to stay under scriptsDirectory,
     * and a path that exists as a symbolic link is refused. With NOFOLLOW_LINKS the existence
     * check sees a link even when its target is missing.
     */
    private File safeScriptFile(String fileName) throws IOException {
        validateFileName(fileName);
        File file = new File(scriptsDirectory, fileName).getCanonicalFile();
        ensureChild(scriptsDirectory, file);
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                && Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Script simbólico não permitido.");
        }
        return file;
    }

    /**
     * Accepts 1 to 128 characters: an alphanumeric first character, up to 123 letters, digits,
     * dots, underscores or hyphens, then .lua in any case. Example: Main.LUA and my-script_2.lua
     * pass, while .init.lua, a.luac and "a b.lua" fail.
     */
    static void validateFileName(String fileName) throws IOException {
        if (fileName == null || fileName.length() == 0 || fileName.length() > 128
                || !fileName.toLowerCase(Locale.US).endsWith(".lua")
                || fileName.toLowerCase(Locale.US).endsWith(".luac")
                || !fileName.matches("(?i)[A-Za-z0-9][A-Za-z0-9._-]{0,123}\\.lua")
                || !fileName.equals(new File(fileName).getName())
                || fileName.contains("/") || fileName.contains("\\")
                || fileName.equals(".") || fileName.equals("..")) {
            throw new IOException("Nome de script Lua inválido.");
        }
    }

    /**
     * Ids are 20 to 64 letters, digits or hyphens; the 36-character random UUID strings assigned
     * by this class qualify.
     */
    private static boolean isValidId(String id) {
        return id != null && id.matches("[A-Za-z0-9-]{20,64}");
    }

    /**
     * Null maps to an empty string, and Locale.US keeps case folding independent of the device
     * locale.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Replaces each character other than a letter, digit, dot, underscore or hyphen with an
     * underscore, so the length is preserved; a null or empty name becomes script.
     */
    private static String safeLogName(String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            return "script";
        }
        StringBuilder builder = new StringBuilder(displayName.length());
        for (int index = 0; index < displayName.length(); index++) {
            char value = displayName.charAt(index);
            if (Character.isLetterOrDigit(value) || value == '.' || value == '_'
                    || value == '-') {
                builder.append(value);
            } else {
                builder.append('_');
            }
        }
        return builder.length() == 0 ? "script" : builder.toString();
    }

    /**
     * Returns the text from the marker offset to the next newline or to the end, trimmed and cut
     * to 240 characters; it starts at the marker, not at the start of its line.
     */
    private static String lastLogLine(String text, int start) {
        int end = text.indexOf('\n', start);
        String line = end < 0 ? text.substring(start) : text.substring(start, end);
        line = line.replace('\r', ' ').replace('\n', ' ').trim();
        return line.length() > 240 ? line.substring(0, 240) : line;
    }

    /**
     * Trims the value, uses the fallback when the value is null or blank, and truncates the result
     * to max characters. Example: bounded("  v1.2 ", "", 64) gives v1.2, and bounded(null,
     * "ERROR", 32) gives ERROR.
     */
    private static String bounded(String value, String fallback, int max) {
        String source = value == null || value.trim().isEmpty() ? fallback : value.trim();
        return source.length() > max ? source.substring(0, max) : source;
    }

    /**
     * Streams the file in 64 KiB chunks, so the whole file is never held in memory at once.
     */
    static String sha256(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    static String sha256(byte[] bytes) {
        return hex(digest().digest(bytes));
    }

    /**
     * Each call gets a new MessageDigest, because instances carry internal state.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff stops negative bytes from being
     * sign-extended, so a SHA-256 digest always gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Without REPLACE_EXISTING the move fails if the target exists, in the non-atomic fallback as
     * well.
     */
    private static void moveFile(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), target.toPath());
        }
    }

    /**
     * Creates the directory if needed and rejects it if it is a symbolic link; both failures share
     * one message.
     */
    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Diretório Lua inseguro: " + directory);
        }
        if (isSymbolic(directory)) {
            throw new IOException("Diretório Lua inseguro: " + directory);
        }
    }

    /**
     * Path.startsWith compares whole name elements, so root/scriptsX is not under root/scripts.
     * Callers pass canonical paths, so any .. segments are already resolved.
     */
    private static void ensureChild(File root, File child) throws IOException {
        if (!child.toPath().startsWith(root.toPath())) {
            throw new IOException("Caminho Lua fora da raiz.");
        }
    }

    private static boolean isSymbolic(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * Symbolic links to directories are deleted as links, without visiting their contents. If any
     * entry that still exists cannot be deleted, the cleanup stops with an IOException.
     */
    private static void deleteRecursively(File target) throws IOException {
        if (target.isDirectory() && !isSymbolic(target)) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Staging cleanup failed.");
        }
    }

    /**
     * Pairs the index as read during synchronize with the sorted records view. The list is an
     * unmodifiable copy, but the record objects are shared with index, and executableScripts reads
     * index.
     */
    public static final class Snapshot {

        public final MonetLoaderScriptIndex index;
        public final List<MonetLoaderScriptRecord> records;

        Snapshot(MonetLoaderScriptIndex index,
                List<MonetLoaderScriptRecord> records) {
            this.index = index;
            this.records = Collections.unmodifiableList(new ArrayList<>(records));
        }
    }

    /**
     * Describes one script to run. Its id links runtime results back to the index record, and its
     * displayName determines its log file name.
     */
    public static final class ExecutionScript {

        public final String id;
        public final String displayName;
        public final File file;

        ExecutionScript(String id, String displayName, File file) {
            this.id = id;
            this.displayName = displayName;
            this.file = file;
        }
    }
}
