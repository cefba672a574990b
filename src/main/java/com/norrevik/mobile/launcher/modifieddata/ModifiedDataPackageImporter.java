/*
 * Turns a ZIP the user picked through a content URI into a checked, staged package, without
 * touching the game directory. prepare copies the ZIP into a fresh UUID folder under the private
 * staging root, checks its size and header, hashes it and compares it against the separate
 * central-directory inspection. inspectAndExtract then reads the manifest, extracts each declared
 * file into payload/ and sorts each target into new, replaced or identical. The result is a
 * PreparedPackage. Any IOException, including cancellation, deletes that staging folder, and
 * cancel or cleanOrphanedStaging remove staging that is no longer needed.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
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
 * Stages an externally selected ZIP before any protected file changes.
 */
public final class ModifiedDataPackageImporter {
    /**
     * Matched exactly against the normalized entry name, so only a root-level entry counts, and a
     * second match aborts the import.
     */
    private static final String MANIFEST_NAME = "bpg-mod-package.json";
    /**
     * A 64 MiB reserve (67,108,864 bytes) added to every space requirement below.
     */
    private static final long SAFETY_MARGIN = 64L * 1024L * 1024L;
    /**
     * A 128 KiB copy buffer shared by copySelection and extract.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    private final Context context;
    private final ModifiedDataManager manager;
    private final ModifiedDataPackageRepository repository;
    /**
     * Canonical path of the staging root; each prepare call works in its own random subfolder
     * here.
     */
    private final File stagingRoot;

    /**
     * Creates an importer tied to validated Modified Data paths.
     *
     * @param context application context
     * @param manager validated Modified Data manager
     * @throws IOException when private staging cannot be prepared
     */
    public ModifiedDataPackageImporter(Context context, ModifiedDataManager manager) throws IOException {
        this.context = context.getApplicationContext();
        this.manager = manager;
        // The repository is built from the manager's paths and answers file-ownership and
        // installed-package queries in inspectAndExtract.
        this.repository = new ModifiedDataPackageRepository(manager.paths());
        File privateRoot = new File(context.getFilesDir(), "modified-data");
        this.stagingRoot = new File(privateRoot, "import-staging").getCanonicalFile();
        File canonicalPrivateRoot = privateRoot.getCanonicalFile();
        // Comparing canonical paths with a trailing separator rejects a staging folder that
        // resolves outside files/modified-data, for example through a link, and also rejects the
        // root itself.
        if (!stagingRoot.getPath().startsWith(canonicalPrivateRoot.getPath() + File.separator)) {
            throw new IOException("Private import staging escaped its root");
        }
        ensureDirectory(stagingRoot);
    }

    /**
     * Removes every leftover entry in the private staging directory.
     *
     * @return number of removed staging entries
     */
    public int cleanOrphanedStaging() {
        // listFiles returns null when the folder is missing or unreadable, which counts as nothing
        // removed.
        File[] children = stagingRoot.listFiles();
        if (children == null) {
            return 0;
        }
        int removed = 0;
        for (File child : children) {
            // Only top-level entries that deleteTree removed completely are counted; a partly
            // deleted entry is left and not counted.
            if (deleteTree(child)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Creates a private staged copy and fully validates the selected ZIP.
     *
     * @param uri selected package
     * @param cancellationToken optional cancellation signal
     * @param listener optional progress callback
     * @return confirmed staging data for the installation phase
     * @throws IOException when the package is unsafe or does not fit the game
     */
    public PreparedPackage prepare(
            Uri uri,
            AtomicBoolean cancellationToken,
            ProgressListener listener
    ) throws IOException {
        if (uri == null) {
            throw new IOException("No package was selected");
        }
        // A random folder name keeps concurrent or leftover imports apart, and the catch below
        // deletes exactly this folder.
        File staging = new File(stagingRoot, UUID.randomUUID().toString());
        try {
            ensureDirectory(staging);
            // Cancellation is reported as an IOException, so it takes the same cleanup path as any
            // other failure.
            requireNotCancelled(cancellationToken);
            notify(listener, "Copiando pacote...");
            Selection selection = selection(uri);
            // The provider size is optional (-1 when unknown), so this early check only runs for a
            // positive size; copySelection and the declared-size check below still bound the work.
            if (selection.reportedSize > 0L) {
                // Example: a reported 100 MiB needs 100 MiB + 64 MiB = 164 MiB free on the private
                // volume.
                requirePrivateSpace(safeAdd(selection.reportedSize, SAFETY_MARGIN));
            }
            File selectedZip = new File(staging, "selected.zip");
            copySelection(uri, selectedZip, cancellationToken);
            // The magic bytes, display name and copied length are checked by the policy before any
            // hashing or ZIP parsing.
            byte[] magic = readMagic(selectedZip);
            ModifiedDataZipPolicy.validateSelected(
                    selection.name, selectedZip.length(), magic);
            // This hash covers the whole copied ZIP and is carried into PreparedPackage as
            // packageSha256.
            String packageSha256 = ModifiedDataFileOps.sha256(selectedZip);
            notify(listener, "Validando pacote...");
            // The central directory is inspected separately from java.util.zip, and its entries
            // are later looked up by lowercase name to cross-check each ZipFile entry.
            ModifiedDataZipCentralDirectory.Inspection central =
                    ModifiedDataZipCentralDirectory.inspect(selectedZip);
            if (central.entryCount > ModifiedDataZipPolicy.MAX_ENTRIES) {
                throw new IOException("ZIP entry limit exceeded");
            }
            long declaredUncompressed = 0L;
            // Summing the uncompressed sizes in the central directory before extraction lets the
            // space check refuse oversized contents early; addUncompressed is the only check on
            // this running total.
            for (ModifiedDataZipCentralDirectory.Entry entry : central.entries.values()) {
                declaredUncompressed = ModifiedDataZipPolicy
                        .addUncompressed(declaredUncompressed, entry.uncompressedSize);
            }
            requirePrivateSpace(safeAdd(declaredUncompressed, SAFETY_MARGIN));
            return inspectAndExtract(
                    staging, selectedZip, packageSha256, central,
                    cancellationToken, listener);
        } catch (IOException exception) {
            deleteTree(staging);
            throw exception;
        }
    }

    /**
     * Removes a prepared or incomplete staging directory.
     *
     * @param prepared staged package to clean
     */
    public void cancel(PreparedPackage prepared) {
        if (prepared != null) {
            deleteTree(prepared.stagingDirectory);
        }
    }

    /**
     * Measures the volume of the game root, while requirePrivateSpace measures the staging volume;
     * the two can differ.
     */
    public long availableSpace() {
        return new StatFs(manager.paths().gameRoot.getAbsolutePath()).getAvailableBytes();
    }

    private void requirePrivateSpace(long requiredBytes) throws IOException {
        // StatFs takes a path; getAvailableBytes counts only the space available to this app.
        long available = new StatFs(stagingRoot.getAbsolutePath()).getAvailableBytes();
        if (available < requiredBytes) {
            throw new IOException("Insufficient private storage for package staging");
        }
    }

    /**
     * Runs two passes over the open ZipFile. The first checks every entry and loads the manifest.
     * The second follows manifest.files, extracting, hashing and classifying each declared file,
     * then gathers dependency and conflict messages. ZipFile must stay open for both passes
     * because extraction streams from it.
     */
    private PreparedPackage inspectAndExtract(
            File staging,
            File selectedZip,
            String packageSha256,
            ModifiedDataZipCentralDirectory.Inspection central,
            AtomicBoolean cancellationToken,
            ProgressListener listener
    ) throws IOException {
        // seenNames spans the whole first pass so requireUnique can compare each normalized name
        // with every earlier one.
        Set<String> seenNames = new HashSet<>();
        // Only non-directory entries are kept, keyed by normalized name, so manifest sources must
        // use that same normalized form.
        Map<String, ZipEntry> zipEntries = new HashMap<>();
        // Unlike declaredUncompressed in prepare, this total also depends on each entry passing
        // validateEntry, and it feeds requiredSpace.
        long totalUncompressed = 0L;
        byte[] manifestBytes = null;

        try (ZipFile zip = new ZipFile(selectedZip)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                requireNotCancelled(cancellationToken);
                ZipEntry entry = entries.nextElement();
                String name = ModifiedDataZipPolicy.normalize(entry.getName());
                ModifiedDataZipPolicy.requireUnique(seenNames, name);
                // The lowercase lookup matches the way the central inspection keys its entries; an
                // entry that ZipFile reports but the inspection lacks aborts the import.
                ModifiedDataZipCentralDirectory.Entry descriptor =
                        central.entries.get(name.toLowerCase(Locale.US));
                if (descriptor == null) {
                    throw new IOException("ZIP entry is missing from the central inspection");
                }
                // Sizes, encryption and symlink flags come from the central inspection rather than
                // from ZipEntry.
                ModifiedDataZipPolicy.validateEntry(name, entry.isDirectory(),
                        descriptor.compressedSize,
                        descriptor.uncompressedSize, descriptor.encrypted, descriptor.symbolicLink);
                totalUncompressed = ModifiedDataZipPolicy.addUncompressed(
                        totalUncompressed, descriptor.uncompressedSize);
                if (!entry.isDirectory()) {
                    zipEntries.put(name, entry);
                }

                if (MANIFEST_NAME.equals(name)) {
                    if (manifestBytes != null) {
                        throw new IOException("Package contains multiple manifests");
                    }
                    // readLimited bounds the bytes held in memory for the manifest; parsing waits
                    // until the whole ZIP has been scanned.
                    manifestBytes = readLimited(zip.getInputStream(entry),
                            ModifiedDataPackageValidator.MAX_MANIFEST_BYTES);
                } else {
                    // Apart from the manifest, every file must sit under files/ or docs/.
                    if (!entry.isDirectory() && !name.startsWith("files/") && !name.startsWith("docs/")) {
                        throw new IOException("Package contains a file outside files/ or docs/");
                    }
                    // docs/ entries are not declared in the manifest, so this safety check is the
                    // only gate on them.
                    if (name.startsWith("docs/")
                            && !ModifiedDataZipPolicy.isSafeDocumentationEntry(name, entry.isDirectory())) {
                        throw new IOException("Package documentation contains a forbidden file");
                    }
                    // A directory outside files/ and docs/ is rejected here, because the check
                    // above only applies to files.
                    if (entry.isDirectory() && !name.startsWith("files/") && !name.startsWith("docs/")) {
                        throw new IOException("Package contains an unexpected directory");
                    }
                }
            }
            if (manifestBytes == null) {
                throw new IOException("Package manifest is missing");
            }

            ModifiedDataPackageManifest manifest = new ModifiedDataPackageValidator().parse(manifestBytes);
            // Policy errors do not abort the import; they become blockedFiles in the result, which
            // makes installable() false.
            List<String> policyErrors = new ModifiedDataPackageValidator().policyErrors(
                    manifest, manager.manifest(), manager.policy());
            // A repeated source in the manifest keeps only its last entry in this map, but the
            // extraction loop still visits every listed entry.
            Map<String, ModifiedDataPackageManifest.FileEntry> declared = new HashMap<>();
            for (ModifiedDataPackageManifest.FileEntry entry : manifest.files) {
                declared.put(entry.source, entry);
            }
            // Every data file under files/ must be declared; docs/ files are exempt.
            for (String zipName : zipEntries.keySet()) {
                if (zipName.startsWith("files/") && !declared.containsKey(zipName)) {
                    throw new IOException("Package contains an undeclared data file: " + zipName);
                }
            }

            File payloadRoot = new File(staging, "payload");
            ensureDirectory(payloadRoot);
            List<PreparedFile> prepared = new ArrayList<>();
            List<String> conflicts = new ArrayList<>();
            int newFiles = 0;
            int replacedFiles = 0;
            int identicalFiles = 0;
            long requiredReplacementSpace = 0L;
            int completed = 0;
            for (ModifiedDataPackageManifest.FileEntry file : manifest.files) {
                requireNotCancelled(cancellationToken);
                ZipEntry zipEntry = zipEntries.get(file.source);
                // A declared source that is absent or is a directory fails the import.
                if (zipEntry == null || zipEntry.isDirectory()) {
                    throw new IOException("Declared package file is missing: " + file.source);
                }
                // The ZipEntry size must equal the manifest size before anything is written.
                if (zipEntry.getSize() != file.size) {
                    throw new IOException("Declared package size does not match: " + file.source);
                }
                // The staged copy sits under payload/ at the target path, resolved by
                // resolveInside against the payload root.
                File stagedFile = ModifiedDataFileOps.resolveInside(payloadRoot, file.target);
                // extract enforces file.size exactly, and the hash below then confirms the
                // content.
                extract(zip.getInputStream(zipEntry), stagedFile, file.size, cancellationToken);
                String stagedSha256 = ModifiedDataFileOps.sha256(stagedFile);
                // The hash comparison ignores case, so uppercase or lowercase hex in the manifest
                // both match.
                if (!file.sha256.equalsIgnoreCase(stagedSha256)) {
                    throw new IOException("Declared package SHA-256 does not match: " + file.source);
                }

                // The live target is resolved inside the game root only to classify it; it is read
                // but never written here.
                File target = ModifiedDataFileOps.resolveInside(manager.paths().gameRoot, file.target);
                FileAction action;
                if (!target.exists()) {
                    action = FileAction.NEW_FILE;
                    newFiles++;
                } else {
                    // An existing target that is a directory, another non-file or a symbolic link
                    // aborts the import.
                    if (!target.isFile() || Files.isSymbolicLink(target.toPath())) {
                        throw new IOException("Package target is not a regular file: " + file.target);
                    }
                    if (file.sha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(target))) {
                        action = FileAction.IDENTICAL;
                        identicalFiles++;
                    } else {
                        action = FileAction.REPLACE;
                        replacedFiles++;
                        // Only replaced files add to the space need, by the size of the current
                        // target. Example: replacing a 5 MiB file adds 5 MiB.
                        requiredReplacementSpace = safeAdd(requiredReplacementSpace, target.length());
                    }
                }
                ModifiedDataPackageIndex.PackageRecord owner = repository.ownerOf(file.target);
                // A target already owned by a different package id becomes a conflict message; a
                // target owned by this same id (an update) does not.
                if (owner != null && !manifest.id.equals(owner.id)) {
                    conflicts.add(file.target + " (" + owner.name + ")");
                }
                prepared.add(new PreparedFile(file, stagedFile, action));
                completed++;
                // The progress message shows completed and total counts, for example 3/10.
                notify(listener, "Validando arquivos " + completed + "/" + manifest.files.size());
            }

            List<ModifiedDataPackageIndex.PackageRecord> records = repository.list();
            if (manifest.dependencies != null) {
                for (String dependency : manifest.dependencies) {
                    boolean installed = false;
                    for (ModifiedDataPackageIndex.PackageRecord record : records) {
                        // A dependency is met only by a record with that id in the INSTALLED
                        // state; a record in any other state still adds a missing-dependency
                        // message.
                        if (dependency.equals(record.id)
                                && record.state == ModifiedDataPackageState.INSTALLED) {
                            installed = true;
                            break;
                        }
                    }
                    if (!installed) {
                        conflicts.add("Dependencia ausente: " + dependency);
                    }
                }
            }
            if (manifest.conflicts != null) {
                for (String conflictId : manifest.conflicts) {
                    for (ModifiedDataPackageIndex.PackageRecord record : records) {
                        // Conflicts declared by this manifest match a record of any state.
                        if (conflictId.equals(record.id)) {
                            conflicts.add("Conflito declarado com " + record.name);
                        }
                    }
                }
            }
            for (ModifiedDataPackageIndex.PackageRecord record : records) {
                // This also catches the reverse case, where an already recorded package lists this
                // package's id in its own conflicts.
                if (record.conflicts != null && record.conflicts.contains(manifest.id)) {
                    conflicts.add("Conflito declarado por " + record.name);
                }
            }
            // Example: 40 MiB extracted plus 5 MiB being replaced plus the 64 MiB reserve gives
            // 109 MiB.
            long requiredSpace = safeAdd(safeAdd(totalUncompressed,
                    requiredReplacementSpace), SAFETY_MARGIN);
            return new PreparedPackage(staging, selectedZip, manifest, packageSha256,
                    selectedZip.length(), totalUncompressed, requiredSpace, prepared, conflicts,
                    policyErrors, newFiles, replacedFiles, identicalFiles);
        }
    }

    /**
     * Reads the display name and size from the provider. A missing column, a null cursor or a
     * RuntimeException leaves the defaults: an empty name and a size of -1.
     */
    private Selection selection(Uri uri) {
        String name = "";
        long size = -1L;
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException ignored) {
            // Provider metadata is optional; keep whatever was read so far.
        }
        // A null display name becomes an empty string, so the validator always gets a non-null
        // name.
        return new Selection(name == null ? "" : name, size);
    }

    /**
     * Copies the selection byte for byte and counts as it goes, because the provider size may be
     * missing or wrong; the policy limit is checked against the bytes actually copied.
     */
    private void copySelection(Uri uri, File destination, AtomicBoolean cancellationToken) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0L;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination, false)) {
            if (input == null) {
                throw new IOException("Could not open the selected package");
            }
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                requireNotCancelled(cancellationToken);
                copied = safeAdd(copied, read);
                // The limit is checked before write, so the file on disk never holds more than
                // MAX_SELECTED_BYTES.
                if (copied > ModifiedDataZipPolicy.MAX_SELECTED_BYTES) {
                    throw new IOException("The selected ZIP exceeds the 2 GiB limit");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            // The sync forces the copy to storage before it is hashed and opened as a ZIP.
            output.getFD().sync();
        }
    }

    /**
     * Streams one entry into its staged file and requires exactly declaredSize bytes. Example:
     * with 100 declared, a stream of 120 bytes fails at the read that crosses 100, and a stream of
     * 90 bytes fails after the loop.
     */
    private static void extract(
            InputStream source,
            File destination,
            long declaredSize,
            AtomicBoolean cancellationToken
    ) throws IOException {
        File parent = destination.getParentFile();
        // Parent folders for nested targets are created on demand, and a parent that cannot be
        // made fails the extraction.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Could not create private package staging");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0L;
        // Taking source into the try block closes the entry stream even when extraction fails.
        try (InputStream input = source; FileOutputStream output = new FileOutputStream(destination, false)) {
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                requireNotCancelled(cancellationToken);
                copied = safeAdd(copied, read);
                if (copied > declaredSize) {
                    throw new IOException("ZIP entry expanded past its size");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        }
        if (copied != declaredSize) {
            throw new IOException("ZIP entry size changed during extraction");
        }
    }

    /**
     * Collects the stream in memory up to maximum bytes, inclusive.
     */
    private static byte[] readLimited(InputStream input, int maximum) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    return output.toByteArray();
                }
                // Writing the check as size > maximum - read avoids int overflow in size + read.
                // Example: with maximum 100, size 90 and read 16, 90 > 84 rejects the data; a
                // total of exactly 100 is accepted.
                if (output.size() > maximum - read) {
                    throw new IOException("Package manifest exceeds 1 MiB");
                }
                output.write(buffer, 0, read);
            }
        }
    }

    private static byte[] readMagic(File zip) throws IOException {
        byte[] magic = new byte[4];
        try (FileInputStream input = new FileInputStream(zip)) {
            // A single read returning fewer than 4 bytes is treated as a truncated file.
            if (input.read(magic) != magic.length) {
                throw new IOException("ZIP is truncated");
            }
        }
        return magic;
    }

    private static void requireNotCancelled(AtomicBoolean token) throws IOException {
        if (token != null && token.get()) {
            throw new IOException("Import cancelled");
        }
    }

    /**
     * Rejects negative operands as well as sums above Long.MAX_VALUE. Example: (Long.MAX_VALUE -
     * 10) + 20 throws instead of wrapping negative.
     */
    private static long safeAdd(long left, long right) throws IOException {
        if (left < 0L || right < 0L || right > Long.MAX_VALUE - left) {
            throw new IOException("Package size overflow");
        }
        return left + right;
    }

    private static void notify(ProgressListener listener, String message) {
        if (listener != null) {
            listener.onProgress(message);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // An existing directory is accepted. Otherwise mkdirs must succeed, and the symbolic-link
        // check runs afterwards in either case.
        if (!(directory.isDirectory() || directory.mkdirs())) {
            throw new IOException("Could not create private package staging");
        }
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Private package staging cannot be a symbolic link");
        }
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false. A missing file counts
     * as success. A symbolic link is deleted itself and never followed, so nothing outside the
     * tree is removed.
     */
    static boolean deleteTree(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (Files.isSymbolicLink(file.toPath())) {
            return file.delete();
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteTree(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Reports the currently running validation step.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }

    /**
     * reportedSize is -1 when the provider gave no size.
     */
    private static final class Selection {
        final String name;
        final long reportedSize;

        Selection(String name, long reportedSize) {
            this.name = name;
            this.reportedSize = reportedSize;
        }
    }

    /**
     * Action that installation will take for one staged file.
     */
    public enum FileAction {
        NEW_FILE,
        REPLACE,
        IDENTICAL
    }

    /**
     * One payload file that passed extraction and final hash validation.
     */
    public static final class PreparedFile {
        /**
         * The manifest entry that this staged file satisfied, giving its target and hash.
         */
        public final ModifiedDataPackageManifest.FileEntry manifest;
        public final File staged;
        public final FileAction action;

        PreparedFile(ModifiedDataPackageManifest.FileEntry manifest, File staged, FileAction action) {
            this.manifest = manifest;
            this.staged = staged;
            this.action = action;
        }
    }

    /**
     * Private staged package awaiting installation.
     */
    public static final class PreparedPackage {
        public final File stagingDirectory;
        public final File selectedZip;
        public final ModifiedDataPackageManifest manifest;
        public final String packageSha256;
        public final long packageSize;
        public final long totalUncompressed;
        public final long requiredSpace;
        public final List<PreparedFile> files;
        public final List<String> conflicts;
        public final List<String> blockedFiles;
        /**
         * Left null by the constructor; installable() treats null as no compatibility objection.
         */
        public ModifiedDataCompatibilityResult compatibility;
        /**
         * Left null by the constructor and not read anywhere in this class.
         */
        public ModifiedDataPackageDiffPlan transitionPlan;
        public final int newFiles;
        public final int replacedFiles;
        public final int identicalFiles;

        PreparedPackage(
                File stagingDirectory,
                File selectedZip,
                ModifiedDataPackageManifest manifest,
                String packageSha256,
                long packageSize,
                long totalUncompressed,
                long requiredSpace,
                List<PreparedFile> files,
                List<String> conflicts,
                List<String> blockedFiles,
                int newFiles,
                int replacedFiles,
                int identicalFiles
        ) {
            this.stagingDirectory = stagingDirectory;
            this.selectedZip = selectedZip;
            this.manifest = manifest;
            this.packageSha256 = packageSha256;
            this.packageSize = packageSize;
            this.totalUncompressed = totalUncompressed;
            this.requiredSpace = requiredSpace;
            this.files = files;
            this.conflicts = conflicts;
            this.blockedFiles = blockedFiles;
            this.newFiles = newFiles;
            this.replacedFiles = replacedFiles;
            this.identicalFiles = identicalFiles;
        }

        /**
         * True only when there are no conflict messages and no policy errors, and compatibility is
         * either unset or reports installable.
         */
        public boolean installable() {
            return conflicts.isEmpty() && blockedFiles.isEmpty()
                    && (compatibility == null || compatibility.installable());
        }
    }
}
