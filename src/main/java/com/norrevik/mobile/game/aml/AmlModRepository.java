/*
 * Manages mod libraries in app-private external storage: a native folder for enabled mods, a
 * disabled folder, and backups, packages and logs folders. Most entry points first call
 * ensureReady, which creates the folders and extracts from the APK any manifest-listed library for
 * the device ABI that is in neither folder. inspect turns each file into an AmlModRecord after
 * path, permission, hash and ELF checks. Enabling, import, replacement and removal then move or
 * delete files based on those records. Unlisted mods load only with a consent matching their hash
 * and size.
 */
package com.norrevik.mobile.game.aml;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.norrevik.mobile.DistributionPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class AmlModRepository {

    private final Context context;
    private final File root;
    private final File nativeDirectory;
    private final File disabledDirectory;
    private final File logsDirectory;
    private final File packagesDirectory;
    private final File backupsDirectory;
    /**
     * Manifest lookups and ELF inspection here use this single ABI, except validateApprovedFile,
     * which checks against the manifest entry's own ABI.
     */
    private final String abi;
    private final AmlApprovedManifest manifest;
    private final AmlPreferences preferences;
    /**
     * Read once from preferences at construction; every grant, check and revocation in this class
     * goes through this instance.
     */
    private final AmlExternalConsent consent;

    /**
     * Folders are not created here; ensureReady does that. Construction fails when there is no
     * external files directory or the bundled manifest cannot be read.
     */
    AmlModRepository(Context context) throws IOException {
        this.context = context.getApplicationContext();
        File external = context.getExternalFilesDir(null);
        if (external == null) {
            throw new IOException("Armazenamento externo privado indisponível.");
        }
        root = new File(external, "mods");
        nativeDirectory = new File(root, "native");
        disabledDirectory = new File(root, "disabled");
        logsDirectory = new File(root, "logs");
        packagesDirectory = new File(root, "packages");
        backupsDirectory = new File(root, "backups");
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
        abi = Build.SUPPORTED_ABIS[0];
        manifest = loadManifest(context);
        preferences = new AmlPreferences(context);
        consent = preferences.externalConsent();
    }

    /**
     * Safe to call repeatedly. A listed library is extracted only when it is missing from both
     * folders, so a file the user moved to disabled stays there on later calls.
     */
    void ensureReady() throws IOException {
        ensureDirectory(root);
        ensureDirectory(nativeDirectory);
        ensureDirectory(disabledDirectory);
        ensureDirectory(logsDirectory);
        ensureDirectory(packagesDirectory);
        ensureDirectory(backupsDirectory);
        for (AmlApprovedMod mod : manifest.forAbi(abi)) {
            File enabled = new File(nativeDirectory, mod.filename);
            File disabled = new File(disabledDirectory, mod.filename);
            if (!enabled.exists() && !disabled.exists()) {
                File destination = mod.enabledByDefault ? enabled : disabled;
                extractPackagedLibrary(destination, mod.abi, mod.filename);
            }
        }
    }

    /**
     * Enabled records come first, then disabled ones, each sorted by filename. inspect turns I/O
     * errors into INVALID records, so unreadable files still appear in the list.
     */
    List<AmlModRecord> list() throws IOException {
        ensureReady();
        List<AmlModRecord> result = new ArrayList<>();
        for (File file : orderedFiles(nativeDirectory)) {
            result.add(inspect(file, true));
        }
        for (File file : orderedFiles(disabledDirectory)) {
            result.add(inspect(file, false));
        }
        return result;
    }

    List<AmlLoadCandidate> activeCandidates() throws IOException {
        return activeCandidates(true);
    }

    /**
     * Manifest mods come first, in manifest order, then external mods in filename order. A
     * manifest mod must exist in native and have a loadable state, so a hash mismatch or a
     * POSSIBLE_LAST_FAILURE mark leaves it out.
     */
    List<AmlLoadCandidate> activeCandidates(boolean allowExternal) throws IOException {
        ensureReady();
        List<AmlLoadCandidate> result = new ArrayList<>();
        for (AmlApprovedMod mod : manifest.forAbi(abi)) {
            File file = new File(nativeDirectory, mod.filename);
            if (!file.exists()) {
                continue;
            }
            AmlModRecord record = inspect(file, true);
            if (!record.canLoad()) {
                continue;
            }
            result.add(new AmlLoadCandidate(file, mod, mod.id, record.hash, true));
        }
        if (!allowExternal) {
            return result;
        }
        for (File file : orderedFiles(nativeDirectory)) {
            // Listed files were already handled by the first loop; skipping them avoids duplicates
            // and keeps a listed mod from being treated as external.
            if (manifest.find(file.getName(), abi) != null) {
                continue;
            }
            AmlModRecord record = inspect(file, true);
            // All three must hold. Because consent is keyed by hash and byte length, any change to
            // the file's content or size stops it from loading until consent is granted again.
            if (record.canLoad()
                    && record.externalCompatible()
                    && consent.isGranted(record.hash, file.length())) {
                result.add(new AmlLoadCandidate(file, null, record.id, record.hash,
                        false));
            }
        }
        return result;
    }

    /**
     * Consent is stored for the current hash and file length with the current time. A false result
     * from grant is reported the same way as an ineligible record.
     */
    void grantExternalConsent(AmlModRecord record) throws IOException {
        if (!DistributionPolicy.allowsExternalAmlPlugins()) {
            throw new IOException("Plugins externos indisponiveis nesta distribuicao.");
        }
        if (!record.externalCompatible()
                || record.hash == null
                || !consent.grant(record.hash, record.file.length(),
                System.currentTimeMillis())) {
            throw new IOException("Não foi possível registrar o consentimento deste mod.");
        }
    }

    /**
     * Works on the record's file directly, so the record should be fresh from list or findByName.
     * Disabling also clears the possible-failure mark. For example, a POSSIBLE_LAST_FAILURE mod in
     * native cannot be enabled, but once disabled it inspects as DISABLED_* and can be enabled
     * again.
     */
    void setEnabled(AmlModRecord record, boolean enabled) throws IOException {
        if (!record.verified() && !DistributionPolicy.allowsExternalAmlPlugins()) {
            throw new IOException("Plugins externos indisponiveis nesta distribuicao.");
        }
        // A mod already loaded in this process must not have its file moved.
        if (AmlRuntimeState.isLoaded(record.id)) {
            throw new IOException("O mod está carregado. Feche o jogo antes de alterá-lo.");
        }
        if (enabled) {
            if (!record.canEnable()) {
                throw new IOException("Este mod não é tecnicamente compatível.");
            }
            if (!record.verified() && !consent.isGranted(record.hash, record.file.length())) {
                throw new IOException("O consentimento individual deste mod é obrigatório.");
            }
            AmlModFileOperations.move(disabledDirectory, record.file,
                    nativeDirectory, new File(nativeDirectory, record.file.getName()));
        } else {
            // Only the folder is checked, not the state, so INVALID or failure-marked files in
            // native can still be moved out.
            if (!record.inNative) {
                throw new IOException("O mod já está desativado.");
            }
            AmlModFileOperations.move(nativeDirectory, record.file,
                    disabledDirectory, new File(disabledDirectory, record.file.getName()));
            preferences.clearPossibleFailure(record.id, record.hash);
        }
    }

    /**
     * Native takes precedence when the same name exists in both folders. Returns null when neither
     * folder holds a regular file by that name.
     */
    AmlModRecord findByName(String filename) throws IOException {
        ensureReady();
        File enabled = new File(nativeDirectory, filename);
        if (enabled.isFile()) {
            return inspect(enabled, true);
        }
        File disabled = new File(disabledDirectory, filename);
        return disabled.isFile() ? inspect(disabled, false) : null;
    }

    /**
     * Writes to a synced .tmp sibling and then renames it, so the final name only ever holds a
     * complete copy. Unsafe names, paths escaping disabled, non-regular candidates and existing
     * destinations are rejected before anything is written.
     */
    File installDisabled(File candidate, String filename) throws IOException {
        ensureReady();
        File destination = new File(disabledDirectory, filename);
        if (!AmlPolicy.hasSafeFilename(destination)
                || !AmlPolicy.isCanonicalChild(disabledDirectory, destination)
                || !AmlPolicy.isRegularCandidate(candidate)
                || destination.exists()) {
            throw new IOException("Destino de importacao inseguro ou ja existente.");
        }
        File temporary = new File(disabledDirectory, filename + ".tmp");
        try (InputStream input = Files.newInputStream(candidate.toPath());
             FileOutputStream output = new FileOutputStream(temporary)) {
            copy(input, output);
            output.flush();
            output.getFD().sync();
        } catch (IOException failure) {
            // Removes the partial copy so a failed import leaves no stray file.
            Files.deleteIfExists(temporary.toPath());
            throw failure;
        }
        try {
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(temporary.toPath(), destination.toPath());
        } catch (IOException failure) {
            Files.deleteIfExists(temporary.toPath());
            throw failure;
        }
        return destination;
    }

    /**
     * Moves the current disabled file into backups, freeing its name for the incoming version.
     * Only an unloaded, regular file inside disabled qualifies.
     */
    File backupForReplacement(AmlModRecord disabledRecord) throws IOException {
        ensureReady();
        if (disabledRecord == null
                || disabledRecord.inNative
                || AmlRuntimeState.isLoaded(disabledRecord.id)
                || !AmlPolicy.isCanonicalChild(disabledDirectory, disabledRecord.file)
                || !AmlPolicy.isRegularCandidate(disabledRecord.file)) {
            throw new IOException("A versao existente nao pode ser substituida nesta sessao.");
        }
        try {
            // Pruning first makes room for the incoming file. If pruning fails, the backup still
            // proceeds when the total stays within the 200 MiB cap.
            pruneBackups(null, disabledRecord.file.length());
        } catch (IOException failure) {
            if (backupBytes() + disabledRecord.file.length() > AmlBackupPolicy.MAX_TOTAL_BYTES) {
                throw new IOException("Não foi possível liberar espaço para o backup.",
                        failure);
            }
        }
        // Checked again after pruning. Existing backups plus this file must stay within
        // MAX_TOTAL_BYTES, and the backups volume must have at least the file's size free.
        if (backupBytes() + disabledRecord.file.length() > AmlBackupPolicy.MAX_TOTAL_BYTES
                || backupsDirectory.getUsableSpace() < disabledRecord.file.length()) {
            throw new IOException("Espaço insuficiente para preservar o backup anterior.");
        }
        // The millisecond prefix keeps names distinct across repeated replacements of the same
        // filename.
        String backupName = System.currentTimeMillis() + "-" + disabledRecord.file.getName();
        File backup = new File(backupsDirectory, backupName);
        moveAtomically(disabledRecord.file, backup);
        return backup;
    }

    /**
     * Call after the new version is in place. The backup must still exist inside backups; then the
     * old hash's consent is revoked and other backups are pruned while the new backup is
     * protected.
     */
    void finishReplacement(AmlModRecord previous, File backup) throws IOException {
        if (backup == null || !backup.isFile()
                || !AmlPolicy.isCanonicalChild(backupsDirectory, backup)) {
            throw new IOException("Backup da versao anterior nao foi preservado.");
        }
        // An empty or missing hash has no consent to revoke. Otherwise a failed revocation aborts
        // so the old version's consent is not left active.
        if (previous != null && previous.hash != null && !previous.hash.isEmpty()
                && !consent.revoke(previous.hash)) {
            throw new IOException("Nao foi possivel invalidar o consentimento antigo.");
        }
        try {
            pruneBackups(backup, 0L);
        } catch (IOException ignored) {
            // Pruning here is best effort.
        }
    }

    /**
     * Reverses backupForReplacement by moving the backup back under the previous filename in
     * disabled. Does nothing when inputs are missing, and leaves the backup in place if that name
     * is already taken.
     */
    void restoreReplacement(AmlModRecord previous, File backup) throws IOException {
        if (previous == null || backup == null || !backup.isFile()) {
            return;
        }
        File restore = new File(disabledDirectory, previous.file.getName());
        if (!restore.exists()) {
            moveAtomically(backup, restore);
        }
    }

    /**
     * Refuses anything outside disabled, then classifies the file as a disabled mod.
     */
    AmlModRecord inspectDisabled(File file) throws IOException {
        if (file == null || !AmlPolicy.isCanonicalChild(disabledDirectory, file)) {
            throw new IOException("Arquivo importado fora de mods/disabled.");
        }
        return inspect(file, false);
    }

    File packagesDirectory() {
        return packagesDirectory;
    }

    /**
     * Negative lengths count as zero, and the sum saturates instead of wrapping. For example, a
     * total of Long.MAX_VALUE - 10 plus a 20-byte file stays Long.MAX_VALUE.
     */
    long backupBytes() {
        long total = 0L;
        for (File file : orderedFiles(backupsDirectory)) {
            long length = Math.max(0L, file.length());
            total = length > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + length;
        }
        return total;
    }

    void cleanOldBackups() throws IOException {
        ensureReady();
        pruneBackups(null, 0L);
    }

    /**
     * Deletes the file, revokes consent for its hash, then deletes any package folder whose
     * manifest names the file. Unlike finishReplacement, the result of the revocation does not
     * stop the removal.
     */
    void remove(AmlModRecord record) throws IOException {
        if (record == null || AmlRuntimeState.isLoaded(record.id)) {
            throw new IOException("Feche o jogo antes de remover este mod.");
        }
        // The record's folder flag decides where the file must be, so a record whose file lies
        // elsewhere is rejected.
        File expectedDirectory = record.inNative ? nativeDirectory : disabledDirectory;
        if (!AmlPolicy.isCanonicalChild(expectedDirectory, record.file)
                || !AmlPolicy.isRegularCandidate(record.file)) {
            throw new IOException("O arquivo do mod nao pode ser removido com seguranca.");
        }
        Files.delete(record.file.toPath());
        if (record.hash != null && !record.hash.isEmpty()) {
            consent.revoke(record.hash);
        }
        removeManagedPackage(record.file.getName());
    }

    /**
     * Re-checks a candidate just before loading, since the file may have changed after
     * activeCandidates built it. External candidates must still hash to the recorded value, keep a
     * matching consent, and pass the ELF and path checks.
     */
    void validateCandidate(AmlLoadCandidate candidate) throws IOException {
        if (candidate.verified) {
            validateApprovedFile(candidate.file, candidate.approved, nativeDirectory);
            return;
        }
        if (!candidate.sha256.equalsIgnoreCase(AmlPolicy.sha256(candidate.file))
                || !consent.isGranted(candidate.sha256, candidate.file.length())) {
            throw new IOException("Consentimento ou SHA-256 do mod externo é inválido.");
        }
        AmlElfInspector.Result elf = AmlElfInspector.inspect(candidate.file, abi);
        if (!elf.externalCompatible()
                || !AmlPolicy.hasSafeFilename(candidate.file)
                || !AmlPolicy.isCanonicalChild(nativeDirectory, candidate.file)
                || !AmlPolicy.isRegularCandidate(candidate.file)) {
            throw new IOException(elf.reason.isEmpty()
                    ? "Mod externo tecnicamente inválido." : elf.reason);
        }
    }

    /**
     * Checks run in this order: manifest filename and safe path, not world-writable, ELF for the
     * entry's ABI with both AML callbacks, and finally the SHA-256. The costly hash therefore runs
     * only after the cheaper checks pass.
     */
    void validateApprovedFile(File file, AmlApprovedMod mod, File expectedDirectory)
            throws IOException {
        if (!mod.filename.equals(file.getName())
                || !AmlPolicy.hasSafeFilename(file)
                || !AmlPolicy.isCanonicalChild(expectedDirectory, file)
                || !AmlPolicy.isRegularCandidate(file)) {
            throw new IOException("Caminho inseguro para " + mod.id);
        }
        try {
            // A world-writable library could be altered after it has been checked.
            if ((Os.stat(file.getAbsolutePath()).st_mode & OsConstants.S_IWOTH) != 0) {
                throw new IOException("Arquivo gravável por outros aplicativos.");
            }
        } catch (ErrnoException error) {
            throw new IOException("Não foi possível verificar as permissões.", error);
        }
        AmlElfInspector.Result elf = AmlElfInspector.inspect(file, mod.abi);
        if (!elf.valid || !elf.abiCompatible || !elf.hasGetModInfo || !elf.hasOnModLoad) {
            throw new IOException("ABI ou callbacks AML incompatíveis.");
        }
        if (!AmlPolicy.hashMatches(file, mod.sha256)) {
            throw new IOException("SHA-256 não corresponde ao manifesto.");
        }
    }

    /**
     * Never throws IOException. Each failed check returns INVALID or INCOMPATIBLE_ABI with a
     * reason, and I/O errors from hashing or ELF parsing also become INVALID. Path and permission
     * checks run before any hashing. A stored possible-failure mark for the id and hash overrides
     * the technical state.
     */
    private AmlModRecord inspect(File file, boolean enabled) {
        AmlApprovedMod approved = manifest.find(file.getName(), abi);
        try {
            if (!AmlPolicy.hasSafeFilename(file)
                    || !AmlPolicy.isCanonicalChild(
                    enabled ? nativeDirectory : disabledDirectory, file)
                    || !AmlPolicy.isRegularCandidate(file)) {
                return record(file, approved, AmlModRecord.State.INVALID, "",
                        "Arquivo, nome ou caminho inválido.", enabled, null);
            }
            try {
                if ((Os.stat(file.getAbsolutePath()).st_mode & OsConstants.S_IWOTH) != 0) {
                    return record(file, approved, AmlModRecord.State.INVALID, "",
                            "Arquivo gravável por outros aplicativos.", enabled, null);
                }
            } catch (ErrnoException error) {
                return record(file, approved, AmlModRecord.State.INVALID, "",
                        "Permissões do arquivo não puderam ser verificadas.", enabled, null);
            }
            String hash = AmlPolicy.sha256(file);
            AmlElfInspector.Result elf = AmlElfInspector.inspect(file, abi);
            if (!elf.valid) {
                return record(file, approved, AmlModRecord.State.INVALID, hash,
                        elf.reason, enabled, elf);
            }
            if (!elf.abiCompatible) {
                return record(file, approved, AmlModRecord.State.INCOMPATIBLE_ABI, hash,
                        elf.reason, enabled, elf);
            }
            // An unlisted file that fails the external ELF test is INVALID rather than
            // DISABLED_EXTERNAL, so it can never be enabled.
            if (approved == null && !elf.externalCompatible()) {
                return record(file, null, AmlModRecord.State.INVALID, hash,
                        elf.reason, enabled, elf);
            }
            if (approved != null && !approved.sha256.equalsIgnoreCase(hash)) {
                return record(file, approved, AmlModRecord.State.INVALID, hash,
                        "SHA-256 diferente do manifesto.", enabled, elf);
            }
            AmlModRecord.State technical = approved != null
                    ? (enabled ? AmlModRecord.State.ENABLED_VERIFIED
                    : AmlModRecord.State.DISABLED_VERIFIED)
                    : (enabled ? AmlModRecord.State.ENABLED_EXTERNAL
                    : AmlModRecord.State.DISABLED_EXTERNAL);
            // External ids come from the hash, so a changed file gets a new id.
            String id = approved == null ? externalId(hash) : approved.id;
            AmlModRecord.State state = preferences.possibleFailure(id, hash)
                    ? AmlModRecord.State.POSSIBLE_LAST_FAILURE : technical;
            return new AmlModRecord(file, approved, state, hash, "", enabled, elf, id);
        } catch (IOException error) {
            return record(file, approved, AmlModRecord.State.INVALID, "",
                    error.getMessage(), enabled, null);
        }
    }

    /**
     * Matches package folders by a plain text search of manifest.json for the exact "file":
     * "<name>" form, with one space after the colon. Unreadable folders are skipped.
     */
    private void removeManagedPackage(String filename) {
        File[] packages = packagesDirectory.listFiles();
        if (packages == null) {
            return;
        }
        String pattern = "\"file\": \"" + filename + "\"";
        for (File directory : packages) {
            File manifest = new File(directory, "manifest.json");
            try {
                if (directory.isDirectory() && manifest.isFile()
                        && new String(Files.readAllBytes(manifest.toPath()),
                        StandardCharsets.UTF_8).contains(pattern)) {
                    deleteRecursively(directory);
                }
            } catch (IOException ignored) {
                // Skip packages that cannot be read or deleted.
            }
        }
    }

    /**
     * Children are deleted before their parent, because a non-empty directory cannot be deleted.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    private AmlModRecord record(
            File file,
            AmlApprovedMod approved,
            AmlModRecord.State state,
            String hash,
            String reason,
            boolean enabled,
            AmlElfInspector.Result elf) {
        String id = approved != null ? approved.id : externalId(hash);
        return new AmlModRecord(file, approved, state, hash, reason, enabled, elf, id);
    }

    /**
     * Takes the first 16 hash characters, lowercased. For example, a hash starting
     * ABCDEF0123456789 gives external-abcdef0123456789. Missing or short hashes, as in early
     * INVALID records, all share external-invalid.
     */
    private static String externalId(String hash) {
        return hash == null || hash.length() < 16
                ? "external-invalid"
                : "external-" + hash.substring(0, 16).toLowerCase(Locale.US);
    }

    /**
     * Copies lib/<abi>/<filename> from the installed APK through a synced .tmp sibling and an
     * atomic rename into destination. A missing entry or a directory entry throws.
     */
    private void extractPackagedLibrary(File destination, String expectedAbi, String filename)
            throws IOException {
        String entryName = "lib/" + expectedAbi + "/" + filename;
        File temporary = new File(destination.getParentFile(), filename + ".tmp");
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                throw new IOException("Mod homologado não encontrado no APK: " + filename);
            }
            try (InputStream input = apk.getInputStream(entry);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                copy(input, output);
                output.flush();
                output.getFD().sync();
            }
        }
        Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Reads the bundled asset in 8 KiB chunks and fails once more than 262144 bytes are buffered.
     * A missing asset gives an empty manifest instead of an error.
     */
    private static AmlApprovedManifest loadManifest(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("aml-approved-mods.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > 262144) {
                    throw new IOException("Manifesto AML excede o limite.");
                }
            }
            return AmlApprovedManifest.parse(
                    new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ignored) {
            return AmlApprovedManifest.empty();
        }
    }

    /**
     * AmlBackupPolicy picks the deletions from the name-sorted backups, one protected file and the
     * incoming size. Each pick is deleted only if it is still a regular, non-symlink file inside
     * backups.
     */
    private void pruneBackups(File protectedFile, long incomingBytes) throws IOException {
        List<File> deletions = AmlBackupPolicy.selectDeletions(
                orderedFiles(backupsDirectory), protectedFile, incomingBytes);
        for (File file : deletions) {
            if (AmlPolicy.isCanonicalChild(backupsDirectory, file)
                    && !AmlPolicy.isSymbolicLink(file) && file.isFile()) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // Throws when creation fails or the path is still not a directory, for example when a
        // plain file already uses the name.
        if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
            throw new IOException("Não foi possível criar " + directory.getName() + ".");
        }
    }

    /**
     * Sorted by name for a stable order. A missing or unreadable directory gives an empty list
     * rather than null.
     */
    private static List<File> orderedFiles(File directory) {
        File[] files = directory.listFiles();
        List<File> result = new ArrayList<>();
        if (files != null) {
            Collections.addAll(result, files);
            result.sort((left, right) -> left.getName().compareTo(right.getName()));
        }
        return result;
    }

    private static void copy(InputStream input, FileOutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Only the atomic-move-not-supported case falls back to a plain move; other failures
     * propagate.
     */
    private static void moveAtomically(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), destination.toPath());
        }
    }
}
