/*
 * Imports a user-selected native library, or a ZIP of per-ABI builds of one library, into the
 * app's private mods area in two phases. prepare streams the provider content into a fresh
 * directory under the staging root, hashing and size-limiting it. It then detects the kind,
 * extracts and ELF-checks each ABI variant, picks the one for the device's primary ABI, and
 * compares it by name and hash with any repository record. commit takes that PreparedImport plus a
 * ConflictAction, installs the chosen variant disabled through the repository, preserves ZIP
 * variants with a manifest, and rolls back what it created on failure. A staging directory belongs
 * to one PreparedImport until commit succeeds or returns early, cancel runs, prepare fails, or
 * cleanOrphanedStaging removes it.
 */
package com.norrevik.mobile.game.aml;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import com.norrevik.mobile.DistributionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The fields are fixed at construction, so all per-import state travels in the PreparedImport that
 * prepare returns.
 */
final class AmlModImporter {
    private static final String TAG = "BPG-AML-IMPORT";

    private final Context context;
    private final AmlModRepository repository;
    /**
     * Root of every per-import directory; deleteStaging refuses any path that is not strictly
     * below it.
     */
    private final File stagingRoot;

    AmlModImporter(Context context, AmlModRepository repository) throws IOException {
        // Only the application context is kept, which lives as long as the process rather than one
        // screen.
        this.context = context.getApplicationContext();
        this.repository = repository;
        File base = new File(context.getFilesDir(), "mods");
        ensureDirectory(base);
        stagingRoot = new File(base, ".import-staging");
        ensureDirectory(stagingRoot);
        // Rejects a staging root that is a symbolic link or resolves outside files/mods, so later
        // writes and recursive deletes stay inside private storage.
        if (AmlPolicy.isSymbolicLink(stagingRoot) || !AmlPolicy.isCanonicalChild(base, stagingRoot)) {
            throw new IOException("Caminho de staging privado invalido.");
        }
    }

    /**
     * Removes every entry under the staging root, including directories of imports that were
     * prepared but not yet committed, so it also deletes the files a pending PreparedImport relies
     * on.
     */
    void cleanOrphanedStaging() {
        File[] entries = stagingRoot.listFiles();
        // listFiles returns null when the directory is missing or unreadable; there is then
        // nothing to clean.
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            deleteStaging(entry);
        }
    }

    /**
     * Reads, checks and stages the selection without touching installed mods; cancelled is polled
     * per copied chunk and between steps, and listener receives two phase texts.
     */
    PreparedImport prepare(
            Uri uri,
            AtomicBoolean cancelled,
            ProgressListener listener) throws IOException {
        if (!DistributionPolicy.allowsExternalAmlPlugins()) {
            throw new IOException("Importacao de plugins externos indisponivel nesta distribuicao.");
        }
        if (uri == null) {
            throw new IOException("Nenhum arquivo foi selecionado.");
        }
        // A random UUID gives each call its own directory, so repeated imports never share staged
        // files.
        File staging = new File(stagingRoot, UUID.randomUUID().toString());
        try {
            ensureDirectory(staging);
            // Checked again after creation, since a link placed at this path would redirect the
            // writes below.
            if (AmlPolicy.isSymbolicLink(staging) || !AmlPolicy.isCanonicalChild(stagingRoot, staging)) {
                throw new IOException("Diretorio de staging inseguro.");
            }
            listener.onProgress("Lendo arquivo...");
            // The display name feeds kind detection and naming; the declared size is only logged.
            Selection selection = selection(uri);
            File selected = new File(staging, "selected.bin");
            String selectedHash;
            // ContentResolver.openInputStream may return null instead of throwing, which is turned
            // into an IOException here.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("O provedor nao abriu o arquivo selecionado.");
                }
                selectedHash = copySelected(input, selected, cancelled);
            }
            // The limit is checked against the bytes actually written, not the size the provider
            // declared. Read now: a .so is moved away from selected below.
            long selectedSize = selected.length();
            AmlImportPolicy.validateSelectedSize(selectedSize);
            // Reads the first 8 bytes; a shorter file leaves the remaining bytes as zero.
            byte[] magic = readMagic(selected);
            AmlImportPolicy.Kind kind = AmlImportPolicy.detectKind(selection.name, magic);
            // This runs before prepareLibrary moves the file, so length() still reports the copied
            // size.
            Log.i(TAG, "selection accepted size=" + selected.length()
                    + " type=" + kind + " sha=" + shortHash(selectedHash));
            // Checked once more before the extraction and ELF inspection, which are the expensive
            // steps.
            checkCancelled(cancelled);

            listener.onProgress("Verificando...");
            // A shared library yields exactly one variant; every other kind goes through the ZIP
            // path, which yields one or two.
            List<Variant> variants = kind == AmlImportPolicy.Kind.SHARED_LIBRARY
                    ? prepareLibrary(selected, staging, selection.name)
                    : prepareZip(selected, staging);
            Variant preferred = chooseInstallVariant(variants);
            // The repository is keyed by this name, so the conflict below depends on it rather
            // than on the selected file name.
            String destinationName = AmlImportPolicy.safeLibraryName(preferred.file.getName(), preferred.hash);
            // Example: a record with this name and the same hash in another letter case gives
            // SAME_HASH, because equalsIgnoreCase compares the hex strings case-insensitively.
            AmlModRecord existing = repository.findByName(destinationName);
            Conflict conflict;
            if (existing == null) {
                conflict = Conflict.NONE;
            } else if (preferred.hash.equalsIgnoreCase(existing.hash)) {
                conflict = Conflict.SAME_HASH;
            } else {
                conflict = Conflict.DIFFERENT_HASH;
            }
            Log.i(TAG, "analysis result abi=" + preferred.abi
                    + " sha=" + shortHash(preferred.hash) + " conflict=" + conflict);
            return new PreparedImport(staging, kind, selection.name, destinationName,
                    selectedHash, variants, preferred, selectedSize, conflict, existing);
        } catch (IOException | RuntimeException error) {
            deleteStaging(staging);
            Log.e(TAG, "import rejected: " + safeMessage(error));
            throw error;
        }
    }

    /**
     * Applies the prepared import; on success the staging directory is gone, and alreadyImported
     * tells whether anything new was written.
     */
    CommitResult commit(PreparedImport prepared, ConflictAction action) throws IOException {
        if (!DistributionPolicy.allowsExternalAmlPlugins()) {
            throw new IOException("Importacao de plugins externos indisponivel nesta distribuicao.");
        }
        // SAME_HASH never installs, whatever the action: the existing record is returned as
        // already imported.
        if (prepared.conflict == Conflict.SAME_HASH) {
            deleteStaging(prepared.stagingDirectory);
            return new CommitResult(prepared.existing, true);
        }
        // The action is only consulted for DIFFERENT_HASH; with Conflict.NONE even CANCEL proceeds
        // to install.
        if (prepared.conflict == Conflict.DIFFERENT_HASH
                && action == ConflictAction.CANCEL) {
            cancel(prepared);
            throw new IOException("Importacao cancelada.");
        }

        String destinationName = prepared.destinationName;
        AmlModRecord replaceTarget = null;
        File backup = null;
        if (prepared.conflict == Conflict.DIFFERENT_HASH) {
            // NEW_VERSION installs under a name derived from the hash; if that name already holds
            // the same hash it counts as already imported, otherwise the call fails and leaves the
            // staging directory for the caller to cancel.
            if (action == ConflictAction.NEW_VERSION) {
                destinationName = AmlImportPolicy.alternativeName(
                        destinationName, prepared.installVariant.hash);
                AmlModRecord duplicate = repository.findByName(destinationName);
                if (duplicate != null) {
                    if (prepared.installVariant.hash.equalsIgnoreCase(duplicate.hash)) {
                        deleteStaging(prepared.stagingDirectory);
                        return new CommitResult(duplicate, true);
                    }
                    throw new IOException("Ja existe outra versao com o nome calculado.");
                }
            } else if (action == ConflictAction.REPLACE) {
                // Replacing is allowed only while the existing mod is neither marked native nor
                // loaded at runtime, and the backup is taken before anything is installed so the
                // rollback can restore it.
                replaceTarget = prepared.existing;
                if (replaceTarget == null || replaceTarget.inNative
                        || AmlRuntimeState.isLoaded(replaceTarget.id)) {
                    throw new IOException(
                            "A versao existente precisa estar desativada para ser substituida.");
                }
                backup = repository.backupForReplacement(replaceTarget);
            }
        }

        File installed = null;
        File preservedPackage = null;
        try {
            // installed and preservedPackage stay null until their step returns, so the rollback
            // deletes only what this call created.
            installed = repository.installDisabled(prepared.installVariant.file, destinationName);
            if (prepared.kind == AmlImportPolicy.Kind.ZIP) {
                // For a ZIP, every variant is also kept under the packages directory; a failure
                // there or later rolls back the installed library and the package.
                preservedPackage = preservePackage(prepared, destinationName);
            }
            // The record is built from the installed file, and the replacement is finished only
            // after that succeeds.
            AmlModRecord record = repository.inspectDisabled(installed);
            if (replaceTarget != null) {
                repository.finishReplacement(replaceTarget, backup);
            }
            // Staging is removed only on success; after an IOException it stays, and the caller
            // must still cancel.
            deleteStaging(prepared.stagingDirectory);
            Log.i(TAG, "import completed file=" + destinationName
                    + " abi=" + prepared.installVariant.abi
                    + " sha=" + shortHash(prepared.installVariant.hash));
            return new CommitResult(record, false);
        } catch (IOException error) {
            // Rollback order: the new library, then the preserved package, then the backup over
            // the replaced mod.
            if (installed != null) {
                Files.deleteIfExists(installed.toPath());
            }
            deleteRecursively(preservedPackage);
            if (replaceTarget != null && backup != null) {
                repository.restoreReplacement(replaceTarget, backup);
            }
            Log.e(TAG, "commit failed: " + safeMessage(error));
            throw error;
        }
    }

    /**
     * Null-safe, and deletes only staging, so it is the way to abandon a prepared import.
     */
    void cancel(PreparedImport prepared) {
        if (prepared != null) {
            deleteStaging(prepared.stagingDirectory);
        }
    }

    /**
     * After this call selected.bin no longer exists; the staged library lives under the
     * policy-derived name, and the empty declared ABI makes inspectLibrary read the ABI from the
     * ELF header.
     */
    private List<Variant> prepareLibrary(File selected, File staging, String selectedName)
            throws IOException {
        AmlImportPolicy.validateLibrarySize(selected.length());
        String hash = AmlPolicy.sha256(selected);
        String libraryName = AmlImportPolicy.safeLibraryName(selectedName, hash);
        File installFile = new File(staging, libraryName);
        // A move within the same staging directory avoids a second copy; REPLACE_EXISTING covers a
        // derived name that equals an existing staged file.
        Files.move(selected.toPath(), installFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        AmlElfInspector.Result elf = inspectLibrary(installFile, "");
        return Collections.singletonList(new Variant(installFile, elf.abi, hash, elf));
    }

    /**
     * Each entry is validated from its normalized name, then every accepted library is extracted
     * to variants/<abi>/<name>, ELF-checked, hashed and compared with the other variants.
     */
    private List<Variant> prepareZip(File zipFile, File staging) throws IOException {
        AmlZipCentralDirectory.Inspection inspection =
                AmlZipCentralDirectory.inspect(zipFile);
        // ZipEntry exposes no Unix mode bits, so symbolic links are detected from the separately
        // parsed central directory.
        if (inspection.hasSymbolicLink) {
            throw new IOException("Links simbolicos nao sao permitidos no ZIP.");
        }
        File variants = new File(staging, "variants");
        ensureDirectory(variants);
        List<Variant> result = new ArrayList<>();
        Map<String, Variant> byAbi = new HashMap<>();
        Set<String> names = new HashSet<>();
        int entryCount = 0;
        long uncompressedTotal = 0;
        String libraryName = null;
        String expectedSoname = null;

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Every entry is counted, including directories and ignored ones, so the total can
                // be compared with the central directory inspection after the loop.
                entryCount++;
                AmlImportPolicy.validateEntryCount(entryCount);
                String normalizedName =
                        AmlImportPolicy.normalizeZipEntryName(entry.getName());
                AmlImportPolicy.requireUniqueZipEntry(names, normalizedName);
                AmlImportPolicy.validateZipEntry(
                        normalizedName,
                        entry.isDirectory(),
                        entry.getCompressedSize(),
                        entry.getSize(),
                        false);
                // The running total is passed back each time, so the policy limit applies to the
                // sum over all entries, not to each one alone.
                uncompressedTotal = AmlImportPolicy.addUncompressedSize(
                        uncompressedTotal, entry.getSize());
                // Directories and ignored entries have already passed the name, size and
                // uniqueness checks; they are just not extracted.
                if (entry.isDirectory()
                        || AmlImportPolicy.isSafeIgnoredEntry(normalizedName, false)) {
                    continue;
                }
                if (!AmlImportPolicy.isAcceptedLibraryPath(normalizedName)) {
                    throw new IOException("O ZIP contem um formato nao permitido.");
                }
                AmlImportPolicy.validateLibrarySize(entry.getSize());
                String declaredAbi = AmlImportPolicy.abiFromPath(normalizedName);
                String fileName = AmlImportPolicy.zipEntryFileName(normalizedName);
                // The first accepted library fixes the file name, and every later one must yield
                // the same name.
                if (libraryName == null) {
                    libraryName = fileName;
                } else if (!libraryName.equals(fileName)) {
                    throw new IOException("O ZIP deve conter uma unica biblioteca por ABI.");
                }

                // Entries whose path declares no ABI go to a directory named detected, and their
                // ABI comes from the ELF header.
                File directory = new File(variants, declaredAbi.isEmpty()
                        ? "detected" : declaredAbi);
                File target = new File(directory, fileName);
                ensureDirectory(target.getParentFile());
                try (InputStream input = zip.getInputStream(entry)) {
                    // copyLibrary counts the real bytes instead of trusting entry.getSize, which
                    // the archive itself declares.
                    copyLibrary(input, target, entry.getSize());
                }
                AmlElfInspector.Result elf = inspectLibrary(target, declaredAbi);
                // Every variant must report the same soname as the first one.
                if (expectedSoname == null) {
                    expectedSoname = elf.soname;
                } else if (!expectedSoname.equals(elf.soname)) {
                    throw new IOException("As variantes do ZIP possuem metadata diferente.");
                }
                // Keyed by the ELF ABI rather than the path, so a detected entry that resolves to
                // an ABI already present is rejected as a duplicate.
                if (byAbi.containsKey(elf.abi)) {
                    throw new IOException("O ZIP possui bibliotecas duplicadas para " + elf.abi + ".");
                }
                Variant variant = new Variant(target, elf.abi, AmlPolicy.sha256(target), elf);
                byAbi.put(elf.abi, variant);
                result.add(variant);
            }
        }

        // A mismatch means ZipFile and the central directory inspection saw different entry lists.
        if (entryCount != inspection.entryCount) {
            throw new IOException("Contagem de entradas ZIP divergente.");
        }
        if (result.isEmpty()) {
            throw new IOException("Nenhuma biblioteca AML valida foi encontrada no ZIP.");
        }
        if (result.size() > 2) {
            throw new IOException("O pacote possui variantes demais.");
        }
        // Sorting makes the order stable: arm64-v8a comes before armeabi-v7a because '6' sorts
        // before 'e', and that order drives the fallback in chooseInstallVariant and the manifest.
        result.sort((a, b) -> a.abi.compareTo(b.abi));
        return result;
    }

    /**
     * A library must be valid ELF, have both entry-point flags set and have its dependencies
     * available; the inspector's reason is used as the message when it gives one.
     */
    private static AmlElfInspector.Result inspectLibrary(File library, String declaredAbi)
            throws IOException {
        AmlElfInspector.Result elf = AmlElfInspector.inspect(
                library, declaredAbi.isEmpty() ? detectAbiFromHeader(library) : declaredAbi);
        if (!elf.valid || !elf.hasGetModInfo || !elf.hasOnModLoad
                || !elf.dependenciesAvailable) {
            throw new IOException(elf.reason.isEmpty()
                    ? "Biblioteca AML invalida." : elf.reason);
        }
        // Skipped when no ABI was declared, because the ABI was then taken from the header itself.
        if (!declaredAbi.isEmpty() && !declaredAbi.equals(elf.abi)) {
            throw new IOException("A ABI declarada no ZIP difere do ELF.");
        }
        return elf;
    }

    /**
     * Only the two ABIs tested here are recognized, in this order; any other header fails the
     * import.
     */
    private static String detectAbiFromHeader(File file) throws IOException {
        byte[] header = readMagic(file, 20);
        if (AmlPolicy.hasExpectedElfHeader(header, "arm64-v8a")) {
            return "arm64-v8a";
        }
        if (AmlPolicy.hasExpectedElfHeader(header, "armeabi-v7a")) {
            return "armeabi-v7a";
        }
        throw new IOException("ABI ELF nao suportada.");
    }

    /**
     * Example: on a device whose primary ABI is arm64-v8a, a ZIP with only armeabi-v7a falls back
     * to that variant, and compatibleWithDevice then reports false.
     */
    private static Variant chooseInstallVariant(List<Variant> variants) {
        String preferred = Build.SUPPORTED_ABIS[0];
        for (Variant variant : variants) {
            if (preferred.equals(variant.abi)) {
                return variant;
            }
        }
        return variants.get(0);
    }

    /**
     * Builds the package in a hidden temporary sibling and moves it into place only after all
     * files and the manifest are synced, so a finished package directory is never partial.
     */
    private File preservePackage(PreparedImport prepared, String baseName) throws IOException {
        File packagesRoot = repository.packagesDirectory();
        ensureDirectory(packagesRoot);
        // Drops the last three characters of baseName and appends the first 12 hex digits of the
        // selected file's hash, so libx.so from a given ZIP becomes libx-<12 hex>.
        String packageName = baseName.substring(0, baseName.length() - 3)
                + "-" + shortHash(prepared.selectedHash);
        File packageDirectory = new File(packagesRoot, packageName);
        if (packageDirectory.exists()) {
            throw new IOException("O pacote gerenciado ja existe.");
        }
        File temporary = new File(packagesRoot, "." + packageName + ".tmp");
        // Clears any leftover temporary directory with the same name before reuse.
        deleteRecursively(temporary);
        ensureDirectory(temporary);
        try {
            for (Variant variant : prepared.variants) {
                File abiDirectory = new File(temporary, variant.abi);
                ensureDirectory(abiDirectory);
                copyAtomically(variant.file, new File(abiDirectory, baseName));
            }
            // Written by hand as JSON with schemaVersion 1, the library file name and one abi and
            // sha256 pair per variant, in the sorted variant order.
            StringBuilder manifest = new StringBuilder();
            manifest.append("{\n  \"schemaVersion\": 1,\n  \"file\": \"")
                    .append(baseName)
                    .append("\",\n  \"variants\": [\n");
            for (int index = 0; index < prepared.variants.size(); index++) {
                Variant variant = prepared.variants.get(index);
                if (index > 0) {
                    manifest.append(",\n");
                }
                manifest.append("    {\"abi\":\"").append(variant.abi)
                        .append("\",\"sha256\":\"").append(variant.hash)
                        .append("\"}");
            }
            manifest.append("\n  ]\n}\n");
            File manifestFile = new File(temporary, "manifest.json");
            // Synced before the move so the manifest is on disk before the package becomes
            // visible.
            try (FileOutputStream output = new FileOutputStream(manifestFile)) {
                output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                output.getFD().sync();
            }
            moveDirectory(temporary, packageDirectory);
            return packageDirectory;
        } catch (IOException error) {
            deleteRecursively(temporary);
            throw error;
        }
    }

    /**
     * The defaults, the name selected and size -1, are kept when the provider returns no row,
     * lacks a column or has a null value.
     */
    private Selection selection(Uri uri) {
        String name = "selected";
        long size = -1;
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(
                uri,
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                    // getName keeps only the last path component, so a display name such as
                    // dir/libx.so becomes libx.so.
                    name = new File(cursor.getString(nameIndex)).getName();
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException ignored) {
            // Metadata is optional; the defaults are kept.
        }
        Log.i(TAG, "selection received declaredSize=" + size);
        return new Selection(name, size);
    }

    /**
     * Copies in 32 KiB chunks, checking cancellation and the size limit per chunk, feeding the
     * same bytes to SHA-256, and returns the digest as lowercase hex.
     */
    private static String copySelected(
            InputStream input,
            File target,
            AtomicBoolean cancelled) throws IOException {
        MessageDigest digest = sha256Digest();
        long total = 0;
        byte[] buffer = new byte[32 * 1024];
        try (FileOutputStream output = new FileOutputStream(target)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled(cancelled);
                total += read;
                // The check runs before writing, so the file never exceeds the limit.
                if (total > AmlImportPolicy.MAX_SELECTED_BYTES) {
                    throw new IOException("O arquivo selecionado excede o limite de 100 MiB.");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            output.flush();
            // Synced so the copy is on disk before it is measured, hashed again or moved.
            output.getFD().sync();
        }
        return hex(digest.digest());
    }

    /**
     * Enforces the per-library limit on the bytes actually read, then compares them with the
     * declared size.
     */
    private static void copyLibrary(InputStream input, File target, long declaredSize)
            throws IOException {
        long total = 0;
        byte[] buffer = new byte[32 * 1024];
        try (FileOutputStream output = new FileOutputStream(target)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > AmlImportPolicy.MAX_LIBRARY_BYTES) {
                    throw new IOException("Uma biblioteca excede o limite de 50 MiB.");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        }
        // ZipEntry.getSize returns -1 when the size is unknown, and then only the limit above
        // applies.
        if (declaredSize >= 0 && total != declaredSize) {
            throw new IOException("Tamanho descompactado divergente.");
        }
    }

    /**
     * Writes to destination.tmp and renames it, so the destination either is missing or holds the
     * complete synced copy.
     */
    private static void copyAtomically(File source, File destination) throws IOException {
        File directory = destination.getParentFile();
        File temporary = new File(directory, destination.getName() + ".tmp");
        byte[] buffer = new byte[32 * 1024];
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(temporary)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // The fallback is a plain rename and may not be atomic on every file system.
            Files.move(temporary.toPath(), destination.toPath());
        }
    }

    private static void moveDirectory(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Without ATOMIC_MOVE and without REPLACE_EXISTING, this move fails if the destination
            // already exists.
            Files.move(source.toPath(), destination.toPath());
        }
    }

    private static byte[] readMagic(File file) throws IOException {
        return readMagic(file, 8);
    }

    /**
     * Loops because read may return fewer bytes than requested; at end of file it stops, leaving
     * the rest of the array zero.
     */
    private static byte[] readMagic(File file, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < result.length) {
                int read = input.read(result, offset, result.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        return result;
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 indisponivel.", error);
        }
    }

    /**
     * Masking with 0xFF prevents sign extension, so the byte -1 becomes ff rather than a negative
     * number.
     */
    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte element : value) {
            result.append(String.format(Locale.US, "%02x", element & 0xFF));
        }
        return result.toString();
    }

    /**
     * A null flag means the import cannot be cancelled.
     */
    private static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get()) {
            throw new IOException("Importacao cancelada.");
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // Throws when the path exists as a non-directory or cannot be created.
        if ((!directory.isDirectory() && !directory.mkdirs()) || !directory.isDirectory()) {
            throw new IOException("Nao foi possivel criar o staging privado.");
        }
    }

    /**
     * Best effort: a null or missing target is a no-op, and failed deletes are ignored.
     */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        try {
            Files.deleteIfExists(target.toPath());
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * Acts only on paths strictly below the staging root, never on the root itself; normalize
     * resolves dot segments before the prefix check.
     */
    private void deleteStaging(File target) {
        if (target == null) {
            return;
        }
        Path root = stagingRoot.toPath().toAbsolutePath().normalize();
        Path path = target.toPath().toAbsolutePath().normalize();
        if (path.equals(root) || !path.startsWith(root)) {
            return;
        }
        deletePathWithoutFollowingLinks(root, path);
    }

    /**
     * Symbolic links are deleted as links and never descended into, and each child is checked
     * against the root again.
     */
    private static void deletePathWithoutFollowingLinks(Path root, Path path) {
        if (!path.startsWith(root)) {
            return;
        }
        try {
            if (!Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                    for (Path child : children) {
                        deletePathWithoutFollowingLinks(root, child.toAbsolutePath().normalize());
                    }
                }
            }
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * Returns "-" for null or for values shorter than 12 characters, so logs show only a short
     * prefix of a hash.
     */
    private static String shortHash(String value) {
        return value == null || value.length() < 12
                ? "-" : value.substring(0, 12).toLowerCase(Locale.US);
    }

    /**
     * Newlines are replaced so each log entry stays on one line; the class name stands in when
     * there is no message.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null ? error.getClass().getSimpleName()
                : message.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Called on the thread running prepare, once for reading and once for verifying.
     */
    interface ProgressListener {
        void onProgress(String phase);
    }

    /**
     * Provider metadata; a size of -1 means the provider reported none.
     */
    private static final class Selection {
        final String name;
        final long size;

        Selection(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * The file stays inside staging until commit copies it; abi comes from the ELF inspection and
     * hash is the lowercase SHA-256 hex of the file.
     */
    static final class Variant {
        final File file;
        final String abi;
        final String hash;
        final AmlElfInspector.Result elf;

        Variant(File file, String abi, String hash, AmlElfInspector.Result elf) {
            this.file = file;
            this.abi = abi;
            this.hash = hash;
            this.elf = elf;
        }
    }

    /**
     * Decided by a name lookup in the repository, then by comparing hashes.
     */
    enum Conflict {
        NONE,
        SAME_HASH,
        DIFFERENT_HASH
    }

    /**
     * Only consulted when the conflict is DIFFERENT_HASH.
     */
    enum ConflictAction {
        CANCEL,
        NEW_VERSION,
        REPLACE
    }

    /**
     * Holds the staging directory it owns, the variants sorted by ABI, and selectedSize as
     * measured after copying rather than as declared.
     */
    static final class PreparedImport {
        final File stagingDirectory;
        final AmlImportPolicy.Kind kind;
        final String sourceName;
        final String destinationName;
        final String selectedHash;
        final List<Variant> variants;
        final Variant installVariant;
        final long selectedSize;
        final Conflict conflict;
        final AmlModRecord existing;

        PreparedImport(
                File stagingDirectory,
                AmlImportPolicy.Kind kind,
                String sourceName,
                String destinationName,
                String selectedHash,
                List<Variant> variants,
                Variant installVariant,
                long selectedSize,
                Conflict conflict,
                AmlModRecord existing) {
            this.stagingDirectory = stagingDirectory;
            this.kind = kind;
            this.sourceName = sourceName;
            this.destinationName = destinationName;
            this.selectedHash = selectedHash;
            this.variants = variants;
            this.installVariant = installVariant;
            this.selectedSize = selectedSize;
            this.conflict = conflict;
            this.existing = existing;
        }

        /**
         * True only when the chosen variant is marked externally compatible and matches the
         * device's primary ABI.
         */
        boolean compatibleWithDevice() {
            return installVariant.elf.externalCompatible()
                    && Build.SUPPORTED_ABIS[0].equals(installVariant.abi);
        }
    }

    /**
     * alreadyImported is true when nothing new was installed and record is the matching existing
     * one.
     */
    static final class CommitResult {
        final AmlModRecord record;
        final boolean alreadyImported;

        CommitResult(AmlModRecord record, boolean alreadyImported) {
            this.record = record;
            this.alreadyImported = alreadyImported;
        }
    }
}
