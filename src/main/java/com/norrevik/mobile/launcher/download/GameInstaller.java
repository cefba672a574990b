/*
 * Downloads a game release described by a manifest, unpacks and rebuilds its files in a staging
 * directory, checks them, then moves them over the game root and records the result. install
 * drives the whole sequence: ZIP packages are downloaded and extracted, chunked files are
 * downloaded piece by piece and concatenated, staging is checked against the manifest's counts and
 * sizes, and the staged files are promoted. A journal saved after each finished unit records done
 * packages, chunks and assembled files plus the stage reached, so a later call resumes where the
 * last one stopped. Every download goes through downloadObject, which retries, resumes with HTTP
 * Range requests tied to an ETag, and checks size and SHA-256. The speed-sampling fields are
 * shared by install and updateState to report speed and ETA.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.norrevik.mobile.launcher.GameRootProvider;
import com.norrevik.mobile.launcher.download.model.ChunkedGameFile;
import com.norrevik.mobile.launcher.download.model.CriticalFile;
import com.norrevik.mobile.launcher.download.model.GameChunk;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.download.model.GamePackage;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataInstallGuard;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds per-session progress state in plain fields that install and its helpers update without
 * synchronization, so one instance serves one install call on one thread.
 */
final class GameInstaller {

    private static final String TAG = "BPGDownload";
    /**
     * 64 KiB, used both for copy buffers and for the buffered stream wrappers.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * 256 MiB of headroom added on top of the computed need in requiredFreeBytes.
     */
    private static final long SPACE_MARGIN = 256L * 1024L * 1024L;
    /**
     * Forward-slash relative path, resolved against both the current game root and the staging
     * root.
     */
    private static final String SETTINGS_PATH = "SAMP/settings.ini";
    /**
     * One delay per attempt, so there are four attempts: the first immediate, then waits of 2, 5
     * and 10 seconds, 17 seconds of waiting at most.
     */
    private static final long[] RETRY_DELAYS_MS = new long[] {0L, 2_000L, 5_000L, 10_000L};

    private final Context context;
    private final GameManifest manifest;
    private final String manifestSha256;
    private final Listener listener;
    private final OkHttpClient client;
    private final File gameRoot;
    /**
     * Launcher bookkeeping (journal, downloads, staging, diagnostics) lives inside the game root
     * itself.
     */
    private final File launcherRoot;
    /**
     * Holds each object's .part file next to its .meta.json resume record.
     */
    private final File downloadsRoot;
    /**
     * Staging is split per filesVersion, so files of different versions are never staged into the
     * same tree.
     */
    private final File stagingRoot;
    private final InstallationJournalStore journalStore;
    private final ModifiedDataInstallGuard modifiedDataGuard;

    /**
     * Set at session start and used for elapsed time in the final diagnostic record.
     */
    private long sessionStartedAt;
    /**
     * Speed baseline time; set once per session and never moved, so speed is an average over the
     * whole session.
     */
    private long sampleStartedAt;
    /**
     * Speed baseline bytes, taken from the journal so bytes finished in earlier sessions are not
     * counted as current speed.
     */
    private long sampleStartedBytes;
    /**
     * Highest speed seen by updateState, written into the session-complete record.
     */
    private long maxObservedSpeed;
    /**
     * Time of the last delivered progress event, used to drop unforced updates closer than 250 ms.
     */
    private long lastUiUpdate;

    interface Listener {
        /**
         * Called synchronously from updateState on the installing thread for every progress event
         * that passes the throttle.
         */
        void onProgress(GameDownloadProgress progress);
    }

    /**
     * Resolves the game root and its launcher subdirectories, checks the manifest's files version
     * with the modified-data manager, and builds the HTTP client; any exception thrown here means
     * no installer is created and no file work starts.
     */
    GameInstaller(
            Context context,
            GameManifest manifest,
            String manifestSha256,
            Listener listener,
            boolean isolatedRootRequested,
            ModifiedDataMode modifiedDataMode,
            boolean replaceModifiedConfirmed) throws IOException {
        // Keeps the application context so the installer does not hold on to a shorter-lived
        // context passed in by the caller.
        this.context = context.getApplicationContext();
        this.manifest = manifest;
        this.manifestSha256 = manifestSha256;
        this.listener = listener;
        this.gameRoot = GameRootProvider.getForDownload(context, isolatedRootRequested);
        this.launcherRoot = new File(gameRoot, ".launcher");
        this.downloadsRoot = new File(launcherRoot, ".downloads");
        // Everything under the parent .staging directory, including staging for other versions, is
        // deleted in completeInstallation.
        this.stagingRoot = new File(new File(launcherRoot, ".staging"), manifest.filesVersion);
        this.journalStore = new InstallationJournalStore(launcherRoot);
        ModifiedDataManager modifiedDataManager = new ModifiedDataManager(context, gameRoot);
        modifiedDataManager.requireGameVersion(manifest.filesVersion);
        this.modifiedDataGuard = new ModifiedDataInstallGuard(
                modifiedDataManager,
                modifiedDataMode,
                replaceModifiedConfirmed);
        // The builder carries 20 s connect and 60 s read timeouts before the diagnostics helper
        // gets it and the client is built.
        this.client = BuildDownloadDiagnostics.configure(
                context,
                new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS))
                .build();
    }

    /**
     * Runs the phases in a fixed order: download and extract packages, download and assemble
     * chunked files, copy settings, check staging, promote, verify. Any exception leaves the
     * journal on disk, so calling install again skips every unit it records.
     */
    void install() throws IOException {
        // Runs before the downloads and staging directories are created under the launcher root.
        LauncherStorageRecovery.prepareManagedRoot(gameRoot, launcherRoot);
        ensureDirectory(downloadsRoot);
        ensureDirectory(stagingRoot);
        // The journal is loaded for this release id and files version, or started fresh.
        InstallationJournal journal = journalStore.loadOrCreate(
                manifest.releaseId,
                manifest.filesVersion);
        sessionStartedAt = System.currentTimeMillis();
        sampleStartedAt = sessionStartedAt;
        // Example: resuming with 300 MB already done and fetching 10 MB more in 5 s reports 2
        // MB/s, not a rate inflated by the earlier 300 MB.
        sampleStartedBytes = journal.bytesCompleted;
        BuildDownloadDiagnostics.record(
                launcherRoot,
                "session-start",
                "completed=" + journal.bytesCompleted + " total=" + manifest.totalDownloadSize);

        // These two stages are written only after validateStaging has passed, so a resumed session
        // skips downloading and reruns promotion; promotion only moves what is still in staging,
        // so a half-finished move is completed.
        if (LauncherState.FINALIZING.name().equals(journal.stage)
                || LauncherState.VALIDATING_INSTALLATION.name().equals(journal.stage)) {
            promoteStaging(journal);
            completeInstallation();
            return;
        }

        // Free space is checked only on the download path, using what the journal says is still
        // pending.
        ensureSpace(journal);

        for (GamePackage gamePackage : manifest.packages) {
            // A package in the journal is taken as already extracted into staging.
            if (journal.packages.contains(gamePackage.id)) {
                continue;
            }
            updateState(LauncherState.DOWNLOADING, gamePackage.id, journal.bytesCompleted, true);
            // Passing the journal total lets per-object progress continue from the overall count
            // instead of restarting at zero.
            File packageFile = downloadObject(
                    gamePackage.id + ".zip",
                    gamePackage.url,
                    gamePackage.size,
                    gamePackage.sha256,
                    journal.bytesCompleted);
            updateState(LauncherState.EXTRACTING_PACKAGE, gamePackage.id, journal.bytesCompleted, true);
            long extractionStartedAt = System.currentTimeMillis();
            // If the process stops during extraction the journal still lacks this package, and the
            // next run finds the verified .part in downloadObject and extracts again, overwriting
            // the partly written files.
            extractPackage(packageFile, gamePackage);
            BuildDownloadDiagnostics.record(
                    launcherRoot,
                    "extract-complete",
                    "object=" + gamePackage.id
                            + " elapsedMs=" + (System.currentTimeMillis() - extractionStartedAt));
            // Recorded only after extraction succeeds; bytesCompleted grows by the compressed
            // package size, the same unit as totalDownloadSize.
            journal.packages.add(gamePackage.id);
            journal.bytesCompleted += gamePackage.size;
            journal.stage = LauncherState.EXTRACTING_PACKAGE.name();
            journalStore.save(journal);
            // Deleted only after the journal is saved; a stop between the two leaves the ZIP in
            // downloads until completeInstallation removes the directory.
            deleteObjectFiles(packageFile);
        }

        for (ChunkedGameFile chunkedFile : manifest.chunkedFiles) {
            // Sorted copy, so chunks are concatenated by index whatever order the manifest lists
            // them in, and the manifest list itself is left as it is.
            List<GameChunk> orderedChunks = new ArrayList<>(chunkedFile.chunks);
            orderedChunks.sort(Comparator.comparingInt(chunk -> chunk.index));
            // A file the journal calls assembled is checked again by size and hash; if it no
            // longer matches, the entry is dropped and the file is rebuilt from its chunks below.
            if (journal.assembledFiles.contains(chunkedFile.path)) {
                File assembled = PathSafety.resolveInside(stagingRoot, chunkedFile.path);
                if (assembled.isFile()
                        && assembled.length() == chunkedFile.size
                        && chunkedFile.sha256.equalsIgnoreCase(HashUtils.sha256(assembled))) {
                    continue;
                }
                journal.assembledFiles.remove(chunkedFile.path);
            }
            for (GameChunk chunk : orderedChunks) {
                // Key format path#index, the same format requiredFreeBytes checks against the
                // journal.
                String chunkKey = chunkedFile.path + "#" + chunk.index;
                File chunkPart = new File(downloadsRoot, chunkFileName(chunk) + ".part");
                // A recorded chunk whose .part is missing or corrupt is withdrawn and its size
                // subtracted, e.g. 500 MB done with a lost 100 MB chunk drops to 400 MB and
                // returns to 500 MB after it is fetched again.
                if (journal.chunks.contains(chunkKey)) {
                    if (chunkPart.isFile()
                            && chunkPart.length() == chunk.size
                            && chunk.sha256.equalsIgnoreCase(HashUtils.sha256(chunkPart))) {
                        continue;
                    }
                    journal.chunks.remove(chunkKey);
                    journal.bytesCompleted = Math.max(0L, journal.bytesCompleted - chunk.size);
                    journalStore.save(journal);
                }
                updateState(LauncherState.DOWNLOADING, chunkKey, journal.bytesCompleted, true);
                downloadObject(
                        chunkFileName(chunk),
                        chunk.url,
                        chunk.size,
                        chunk.sha256,
                        journal.bytesCompleted);
                // The chunk is recorded only after downloadObject returned a size- and
                // hash-checked file.
                journal.chunks.add(chunkKey);
                journal.bytesCompleted += chunk.size;
                journal.stage = LauncherState.DOWNLOADING.name();
                journalStore.save(journal);
            }

            updateState(LauncherState.ASSEMBLING_FILE, chunkedFile.path, journal.bytesCompleted, true);
            long assemblyStartedAt = System.currentTimeMillis();
            // Chunks are re-hashed during assembly, because their .part files may have changed
            // since they were recorded.
            assembleFile(chunkedFile, orderedChunks);
            BuildDownloadDiagnostics.record(
                    launcherRoot,
                    "assemble-complete",
                    "object=" + chunkedFile.path
                            + " elapsedMs=" + (System.currentTimeMillis() - assemblyStartedAt));
            // Saved before the chunk parts are deleted, so a stop in between leaves a verified
            // assembled file that the check above accepts.
            journal.assembledFiles.add(chunkedFile.path);
            journal.stage = LauncherState.ASSEMBLING_FILE.name();
            journalStore.save(journal);
            for (GameChunk chunk : orderedChunks) {
                // Also removes each chunk's .meta.json record.
                deleteObjectFiles(new File(downloadsRoot, chunkFileName(chunk) + ".part"));
            }
        }

        // Progress is pinned to the full download size from here on.
        updateState(LauncherState.VALIDATING_INSTALLATION, "staging", manifest.totalDownloadSize, true);
        long validationStartedAt = System.currentTimeMillis();
        // The settings copy happens before validation, so the check sees the staging tree exactly
        // as it will be promoted.
        preserveSettings();
        validateStaging();
        BuildDownloadDiagnostics.record(
                launcherRoot,
                "validation-complete",
                "elapsedMs=" + (System.currentTimeMillis() - validationStartedAt));
        // The modified-data guard sees the fully validated staging tree before the stage moves to
        // FINALIZING.
        modifiedDataGuard.prepare(stagingRoot);
        // From this save on, a restarted install skips all downloads and goes straight to
        // promotion.
        journal.stage = LauncherState.FINALIZING.name();
        journalStore.save(journal);

        promoteStaging(journal);
        completeInstallation();
    }

    /**
     * Needs the installed bytes not yet in staging, plus the largest pending download unit, plus
     * the margin. Example: 4096 MiB installed, 1024 MiB staged, largest pending package 512 MiB
     * gives 3072 + 512 + 256 = 3840 MiB.
     */
    private long requiredFreeBytes(InstallationJournal journal) {
        FileStats stagingStats = collectStats(stagingRoot);
        // Clamped at zero so extra staged bytes never make the requirement negative.
        long remainingFinal = Math.max(
                0L,
                manifest.totalInstalledSize - stagingStats.totalSize);
        long largestUnit = 0L;
        for (GamePackage gamePackage : manifest.packages) {
            if (!journal.packages.contains(gamePackage.id)) {
                largestUnit = Math.max(largestUnit, gamePackage.size);
            }
        }
        // Chunks of files already assembled are not counted, even when some of their keys are
        // missing from the journal.
        for (ChunkedGameFile chunkedFile : manifest.chunkedFiles) {
            if (journal.assembledFiles.contains(chunkedFile.path)) {
                continue;
            }
            for (GameChunk chunk : chunkedFile.chunks) {
                String key = chunkedFile.path + "#" + chunk.index;
                if (!journal.chunks.contains(key)) {
                    largestUnit = Math.max(largestUnit, chunk.size);
                }
            }
        }
        return remainingFinal + largestUnit + SPACE_MARGIN;
    }

    long availableBytes() {
        // Measures free space on the filesystem that holds the game root, where downloads and
        // staging also live.
        StatFs statFs = new StatFs(gameRoot.getAbsolutePath());
        return statFs.getAvailableBytes();
    }

    private void ensureSpace(InstallationJournal journal) throws InsufficientSpaceException {
        long required = requiredFreeBytes(journal);
        long available = availableBytes();
        if (available < required) {
            // Carries both numbers so the caller can report how much space is missing.
            throw new InsufficientSpaceException(required, available);
        }
    }

    /**
     * Returns the object's .part file only once its size and SHA-256 match. IOExceptions are
     * retried on the RETRY_DELAYS_MS schedule, a FatalDownloadException ends at once, and after
     * the last attempt the final error is thrown.
     */
    private File downloadObject(
            String objectName,
            String url,
            long expectedSize,
            String expectedHash,
            long totalCompletedBeforeObject) throws IOException {
        // Started once per object, so the logged elapsed time includes retries and their delays.
        long objectStartedAt = System.currentTimeMillis();
        File part = new File(downloadsRoot, objectName + ".part");
        File metadataFile = new File(downloadsRoot, objectName + ".meta.json");
        IOException lastFailure = null;
        for (int attempt = 0; attempt < RETRY_DELAYS_MS.length; attempt++) {
            long retryDelay = RETRY_DELAYS_MS[attempt];
            if (retryDelay > 0L) {
                // The sleep is outside the try, so an interrupt here leaves downloadObject at once
                // instead of starting the next attempt.
                sleep(retryDelay);
            }
            try {
                // A part file already complete and correct is returned without network traffic,
                // e.g. after a stop between the download and the journal save.
                if (part.isFile()
                        && part.length() == expectedSize
                        && expectedHash.equalsIgnoreCase(HashUtils.sha256(part))) {
                    return part;
                }

                // An unreadable or missing record yields null, which fails the match below, so a
                // .part file without a matching record is always deleted rather than resumed.
                DownloadObjectMetadata metadata = readMetadata(metadataFile);
                boolean metadataValid = metadataMatches(metadata, url, expectedSize, expectedHash);
                // A part file longer than expected, for instance after the overflow check in
                // streamResponse, is also thrown away.
                if (!metadataValid || part.length() > expectedSize) {
                    resetPartial(part, metadataFile);
                    metadata = null;
                }

                long existing = part.isFile() ? part.length() : 0L;
                Request.Builder requestBuilder = new Request.Builder().url(url);
                // Resuming needs local bytes and a non-empty stored ETag; otherwise a plain
                // request for the whole object is sent.
                boolean resume = existing > 0L
                        && metadata != null
                        && metadata.etag != null
                        && !metadata.etag.isEmpty();
                BuildDownloadDiagnostics.record(
                        launcherRoot,
                        "object-attempt",
                        "object=" + objectName
                                + " attempt=" + (attempt + 1)
                                + " existing=" + existing
                                + " resume=" + resume);
                if (resume) {
                    requestBuilder.header("Range", "bytes=" + existing + "-");
                    // Under HTTP If-Range semantics the server answers 206 only if the object
                    // still has this ETag, and sends the full body with 200 otherwise.
                    requestBuilder.header("If-Range", metadata.etag);
                }

                try (Response response = client.newCall(requestBuilder.build()).execute()) {
                    BuildDownloadDiagnostics.record(
                            launcherRoot,
                            "http-response",
                            "object=" + objectName
                                    + " code=" + response.code()
                                    + " range=" + valueOrEmpty(requestBuilder.build().header("Range"))
                                    + " contentRange=" + valueOrEmpty(response.header("Content-Range"))
                                    + " etag=" + valueOrEmpty(response.header("ETag")));
                    // The action depends on status code, whether a range was requested, the local
                    // byte count and the expected size; the checks below act on it.
                    HttpResumePolicy.Action action = HttpResumePolicy.decide(
                            response.code(),
                            resume,
                            existing,
                            expectedSize);

                    // The local file is taken as whole only if size and hash match; otherwise it
                    // is deleted and a retryable IOException starts the next attempt from empty.
                    if (action == HttpResumePolicy.Action.VERIFY_COMPLETE) {
                        if (part.length() == expectedSize
                                && expectedHash.equalsIgnoreCase(HashUtils.sha256(part))) {
                            return part;
                        }
                        resetPartial(part, metadataFile);
                        throw new IOException("HTTP 416 with incomplete local object");
                    }
                    // Any other 416 also discards the local bytes and retries.
                    if (response.code() == 416) {
                        resetPartial(part, metadataFile);
                        throw new IOException("HTTP 416 requires download restart");
                    }
                    // Server errors are retryable.
                    if (response.code() >= 500) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Every other status apart from 200 and 206, such as 404 or 403, ends the
                    // download with no further attempts.
                    if (response.code() != HttpURLConnection.HTTP_OK
                            && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        throw new FatalDownloadException("HTTP " + response.code());
                    }
                    boolean append = action == HttpResumePolicy.Action.APPEND;
                    long baseBytes = existing;
                    // A 206 must start exactly at the local length, e.g. 1048576 local bytes need
                    // a Content-Range beginning "bytes 1048576-", or the attempt is retried.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL && !validContentRange(response, existing)) {
                        throw new IOException("Invalid Content-Range");
                    }
                    // Restarting truncates the file and counts from zero.
                    if (action == HttpResumePolicy.Action.RESTART) {
                        baseBytes = 0L;
                        append = false;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("Empty response body");
                    }
                    // Written before any body bytes, recording the ETag from this response; this
                    // is the record the next attempt reads to decide whether it may resume.
                    DownloadObjectMetadata nextMetadata = new DownloadObjectMetadata();
                    nextMetadata.url = url;
                    nextMetadata.etag = valueOrEmpty(response.header("ETag"));
                    nextMetadata.lastModified = valueOrEmpty(response.header("Last-Modified"));
                    nextMetadata.expectedSize = expectedSize;
                    nextMetadata.downloadedBytes = baseBytes;
                    nextMetadata.sha256 = expectedHash;
                    nextMetadata.updatedAt = System.currentTimeMillis();
                    AtomicFileStore.writeJson(metadataFile, nextMetadata);

                    streamResponse(
                            body.byteStream(),
                            part,
                            append,
                            baseBytes,
                            expectedSize,
                            totalCompletedBeforeObject,
                            metadataFile,
                            nextMetadata);
                }

                // Progress is reported as if the whole object were done while its hash is
                // computed.
                updateState(
                        LauncherState.VERIFYING_OBJECT,
                        objectName,
                        totalCompletedBeforeObject + expectedSize,
                        true);
                // On mismatch both files are deleted and a HashMismatchException, being an
                // IOException, is caught below and retried.
                if (part.length() != expectedSize
                        || !expectedHash.equalsIgnoreCase(HashUtils.sha256(part))) {
                    resetPartial(part, metadataFile);
                    throw new HashMismatchException(objectName);
                }
                BuildDownloadDiagnostics.record(
                        launcherRoot,
                        "object-complete",
                        "object=" + objectName
                                + " bytes=" + expectedSize
                                + " elapsedMs=" + (System.currentTimeMillis() - objectStartedAt));
                return part;
            } catch (FatalDownloadException exception) {
                throw exception;
            } catch (IOException exception) {
                // Overwritten on each failed attempt, so the error thrown after the loop is the
                // last attempt's.
                lastFailure = exception;
                BuildDownloadDiagnostics.record(
                        launcherRoot,
                        "object-retry",
                        "object=" + objectName
                                + " attempt=" + (attempt + 1)
                                + " error=" + exception.getClass().getSimpleName());
                if (exception instanceof HashMismatchException) {
                    resetPartial(part, metadataFile);
                }
            }
        }
        throw lastFailure != null ? lastFailure : new IOException("Download failed: " + objectName);
    }

    /**
     * Copies the body into the part file, appending or truncating, counts bytes from baseBytes,
     * stops if the object grows past its expected size, and checkpoints the metadata record at
     * most once per second.
     */
    private void streamResponse(
            InputStream inputStream,
            File part,
            boolean append,
            long baseBytes,
            long expectedSize,
            long totalCompletedBeforeObject,
            File metadataFile,
            DownloadObjectMetadata metadata) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long downloaded = baseBytes;
        long lastMetadataWrite = System.currentTimeMillis();
        try (InputStream input = new BufferedInputStream(inputStream, BUFFER_SIZE);
             FileOutputStream fileOutput = new FileOutputStream(part, append);
             OutputStream output = new BufferedOutputStream(fileOutput, BUFFER_SIZE)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                BuildDownloadDiagnostics.throttle();
                output.write(buffer, 0, count);
                downloaded += count;
                // Checked after writing, so the overflowing bytes may already be in the file; its
                // length then exceeds expectedSize and the next attempt deletes it.
                if (downloaded > expectedSize) {
                    throw new IOException("Object exceeds expected size");
                }
                // Unforced, so updateState drops calls arriving within 250 ms of the previous
                // event.
                updateState(
                        LauncherState.DOWNLOADING,
                        part.getName(),
                        totalCompletedBeforeObject + downloaded,
                        false);
                long now = System.currentTimeMillis();
                // Buffered bytes are flushed before the byte count is recorded, so the record does
                // not claim bytes still held only in the stream buffer.
                if (now - lastMetadataWrite >= 1_000L) {
                    output.flush();
                    metadata.downloadedBytes = downloaded;
                    metadata.updatedAt = now;
                    AtomicFileStore.writeJson(metadataFile, metadata);
                    lastMetadataWrite = now;
                }
            }
            output.flush();
            // Synced to storage before the final record is written.
            fileOutput.getFD().sync();
        }
        // Final byte count is written after the streams are closed.
        metadata.downloadedBytes = downloaded;
        metadata.updatedAt = System.currentTimeMillis();
        AtomicFileStore.writeJson(metadataFile, metadata);
    }

    /**
     * Extracts every entry into staging, rejecting unsafe or repeated names and stopping once
     * written bytes pass the declared size or written files pass the declared count. Any
     * IOException raised inside, including these ExtractionExceptions, is wrapped again as an
     * ExtractionException naming the package.
     */
    private void extractPackage(File packageFile, GamePackage gamePackage) throws IOException {
        Set<String> names = new HashSet<>();
        long extractedBytes = 0L;
        int extractedFiles = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(packageFile), BUFFER_SIZE))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String sourceName = entry.getName();
                // A trailing slash is stripped from directory entries, so "maps/" and a file entry
                // "maps" count as the same name in the duplicate check.
                String relativeName = entry.isDirectory() && sourceName.endsWith("/")
                        ? sourceName.substring(0, sourceName.length() - 1)
                        : sourceName;
                if (!PathSafety.isSafeRelativePath(relativeName)
                        || !names.add(relativeName)) {
                    throw new ExtractionException("Unsafe or duplicate ZIP entry: " + sourceName);
                }
                if (entry.isDirectory()) {
                    ensureDirectory(PathSafety.resolveInside(stagingRoot, relativeName));
                    continue;
                }
                File target = PathSafety.resolveInside(stagingRoot, relativeName);
                ensureDirectory(target.getParentFile());
                // Opened without append, so extracting again after an interruption overwrites
                // earlier output.
                try (FileOutputStream output = new FileOutputStream(target, false)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        extractedBytes += count;
                        // The byte total runs across all entries of the package, so over-large
                        // content is cut off as soon as it passes installedSize.
                        if (extractedBytes > gamePackage.installedSize) {
                            throw new ExtractionException("Package exceeds declared size: "
                                    + gamePackage.id);
                        }
                    }
                    output.flush();
                    output.getFD().sync();
                }
                // Only file entries count; directory entries never add to the file count.
                extractedFiles++;
                if (extractedFiles > gamePackage.fileCount) {
                    throw new ExtractionException("Package exceeds declared file count: "
                            + gamePackage.id);
                }
            }
        } catch (IOException exception) {
            throw new ExtractionException("Could not extract " + gamePackage.id, exception);
        }
        // Exact match required, so fewer files or bytes also fail, e.g. 119 files against a
        // declared 120.
        if (extractedFiles != gamePackage.fileCount
                || extractedBytes != gamePackage.installedSize) {
            throw new ExtractionException("Package inventory mismatch for " + gamePackage.id);
        }
    }

    /**
     * Writes the chunks in order into a sibling ".assembling" file, checks the result against the
     * manifest size and hash, and only then moves it onto the target.
     */
    private void assembleFile(ChunkedGameFile file, List<GameChunk> orderedChunks) throws IOException {
        File target = PathSafety.resolveInside(stagingRoot, file.path);
        ensureDirectory(target.getParentFile());
        File tempTarget = new File(target.getParentFile(), target.getName() + ".assembling");
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileOutputStream rawOutput = new FileOutputStream(tempTarget, false);
             OutputStream output = new BufferedOutputStream(rawOutput, BUFFER_SIZE)) {
            for (GameChunk chunk : orderedChunks) {
                File chunkFile = new File(downloadsRoot, chunkFileName(chunk) + ".part");
                // Each chunk is checked again by presence, size and hash before it is copied.
                if (!chunkFile.isFile()
                        || chunkFile.length() != chunk.size
                        || !chunk.sha256.equalsIgnoreCase(HashUtils.sha256(chunkFile))) {
                    throw new HashMismatchException(chunkFileName(chunk));
                }
                try (InputStream input = new BufferedInputStream(
                        new FileInputStream(chunkFile),
                        BUFFER_SIZE)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
            }
            output.flush();
            rawOutput.getFD().sync();
        }
        if (tempTarget.length() != file.size
                || !file.sha256.equalsIgnoreCase(HashUtils.sha256(tempTarget))) {
            // The target is left as it was; only the temporary file is removed.
            tempTarget.delete();
            throw new HashMismatchException(file.path);
        }
        // The target is replaced only after the whole file matched.
        moveReplacing(tempTarget, target);
    }

    private void validateStaging() throws IOException {
        validateStaging(stagingRoot, manifest);
    }

    /**
     * Counts regular files and bytes under root and compares them with the manifest: one file per
     * chunked file plus each package's fileCount. Example: 1000 expected bytes, a mutable critical
     * file declared 100 but staged at 150, staging total 1050: 1050 - 150 = 900 and 1000 - 100 =
     * 900, so it passes.
     */
    static void validateStaging(File root, GameManifest manifest) throws IOException {
        FileStats stats = collectStats(root);
        int expectedFiles = manifest.chunkedFiles.size();
        for (GamePackage gamePackage : manifest.packages) {
            expectedFiles += gamePackage.fileCount;
        }
        long expectedBytes = manifest.totalInstalledSize;
        long stagingBytes = stats.totalSize;
        for (CriticalFile criticalFile : manifest.criticalFiles) {
            // Only the mutable-runtime and launcher-managed classes are taken out of the byte
            // comparison; other critical files stay counted.
            CriticalFileClassification classification = CriticalFileRules.classify(criticalFile.path);
            if (classification != CriticalFileClassification.MUTABLE_RUNTIME
                    && classification != CriticalFileClassification.MANAGED_BY_LAUNCHER) {
                continue;
            }
            File file = PathSafety.resolveInside(root, criticalFile.path);
            // Files of these classes must exist under root even though their size is not compared.
            if (!file.isFile()) {
                throw new HashMismatchException(criticalFile.path);
            }
            // Mutable or launcher-managed files may differ in size from the release,
            // so they are left out of the byte comparison.
            stagingBytes -= file.length();
            expectedBytes -= criticalFile.size;
        }
        // The message reports the raw staged totals, not the adjusted byte figure that was
        // compared.
        if (stats.fileCount != expectedFiles || stagingBytes != expectedBytes) {
            throw new IOException("Staging inventory mismatch: files=" + stats.fileCount
                    + ", bytes=" + stats.totalSize);
        }
        // Runs after the count check, on the same root.
        if (!CriticalFileRules.validateExisting(root, manifest, true)) {
            throw new HashMismatchException("critical-files");
        }
    }

    /**
     * Logs the outcome; nothing is logged when no settings file exists.
     */
    private void preserveSettings() throws IOException {
        SettingsPreservationResult result = preserveSettings(gameRoot, stagingRoot);
        if (result == SettingsPreservationResult.IGNORED_INVALID) {
            Log.i(TAG, "Ignoring invalid local settings.ini; using packaged baseline");
        } else if (result == SettingsPreservationResult.PRESERVED) {
            Log.i(TAG, "Preserving managed settings.ini");
        }
    }

    /**
     * Copies the current settings file into staging, replacing the packaged one, when it exists,
     * is non-empty and is recognized. A read error during recognition counts as invalid, while an
     * error during the copy propagates.
     */
    static SettingsPreservationResult preserveSettings(
            File currentGameRoot,
            File targetStagingRoot) throws IOException {
        File existing = PathSafety.resolveInside(currentGameRoot, SETTINGS_PATH);
        // Missing or empty settings are treated as absent.
        if (!existing.isFile() || existing.length() == 0L) {
            return SettingsPreservationResult.NOT_PRESENT;
        }
        try {
            if (!CriticalFileRules.isRecognizableSettings(existing)) {
                return SettingsPreservationResult.IGNORED_INVALID;
            }
        } catch (IOException ignored) {
            return SettingsPreservationResult.IGNORED_INVALID;
        }
        // The copy is resolved inside the staging root under the same relative path.
        File target = PathSafety.resolveInside(targetStagingRoot, SETTINGS_PATH);
        ensureDirectory(target.getParentFile());
        Files.copy(
                existing.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return SettingsPreservationResult.PRESERVED;
    }

    enum SettingsPreservationResult {
        NOT_PRESENT,
        IGNORED_INVALID,
        PRESERVED
    }

    /**
     * Moves every staged file into the game root, removes the empty staging directories left
     * behind, and marks the journal VALIDATING_INSTALLATION. Files already moved are gone from
     * staging, so calling it again after a stop only moves the rest.
     */
    private void promoteStaging(InstallationJournal journal) throws IOException {
        updateState(
                LauncherState.FINALIZING,
                "installing",
                manifest.totalDownloadSize,
                true);
        promoteDirectory(stagingRoot, stagingRoot);
        // File.delete fails on non-empty directories, so directories still holding files stay, and
        // the staging root itself goes only if everything was moved.
        deleteEmptyDirectories(stagingRoot);
        journal.stage = LauncherState.VALIDATING_INSTALLATION.name();
        journalStore.save(journal);
    }

    /**
     * Walks staging recursively and rebuilds each file's path relative to stagingBase with '/'
     * separators, e.g. a staged models/car.dff becomes "models/car.dff" under the game root.
     */
    private void promoteDirectory(File stagingBase, File currentDirectory) throws IOException {
        // listFiles yields null when the path is not a readable directory, and then nothing under
        // it is moved.
        File[] children = currentDirectory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                promoteDirectory(stagingBase, child);
                continue;
            }
            String relative = stagingBase.toPath()
                    .relativize(child.toPath())
                    .toString()
                    .replace(File.separatorChar, '/');
            File target = PathSafety.resolveInside(gameRoot, relative);
            ensureDirectory(target.getParentFile());
            moveReplacing(child, target);
        }
    }

    /**
     * Verifies and records the installed tree, completes the modified-data guard, then removes
     * downloads, all staging and the journal. The journal is deleted only after verification, so a
     * failure leaves the stage at VALIDATING_INSTALLATION and the next install repeats promotion
     * and this step.
     */
    private void completeInstallation() throws IOException {
        updateState(
                LauncherState.VALIDATING_INSTALLATION,
                "final",
                manifest.totalDownloadSize,
                true);
        new InstallationVerifier(gameRoot)
                .validateAndRecord(manifest, manifestSha256);
        modifiedDataGuard.complete();
        cleanup(downloadsRoot);
        // Removes the parent .staging directory, so staging for other files versions goes as well.
        cleanup(new File(launcherRoot, ".staging"));
        journalStore.delete();
        BuildDownloadDiagnostics.record(
                launcherRoot,
                "session-complete",
                "bytes=" + manifest.totalDownloadSize
                        + " elapsedMs=" + (System.currentTimeMillis() - sessionStartedAt)
                        + " maxBytesPerSecond=" + maxObservedSpeed);
        updateState(
                LauncherState.READY,
                manifest.filesVersion,
                manifest.totalDownloadSize,
                true);
    }

    /**
     * Reports progress with speed and ETA. Example: baseline 0, 10,000,000 bytes after 4,000 ms
     * gives 2,500,000 B/s; with 50,000,000 total, remaining 40,000,000 gives an ETA of 16 seconds.
     */
    private void updateState(LauncherState state, String stageName, long downloaded, boolean force) {
        long now = System.currentTimeMillis();
        // Forced events always go through and restart the 250 ms window.
        if (!force && now - lastUiUpdate < 250L) {
            return;
        }
        lastUiUpdate = now;
        // At least 1 ms, so the division below never divides by zero.
        long elapsed = Math.max(1L, now - sampleStartedAt);
        // Session average, clamped at zero for cases where the count drops below the baseline,
        // e.g. after a chunk is withdrawn in install.
        long speed = Math.max(0L, (downloaded - sampleStartedBytes) * 1_000L / elapsed);
        maxObservedSpeed = Math.max(maxObservedSpeed, speed);
        long remaining = Math.max(0L, manifest.totalDownloadSize - downloaded);
        // ETA is -1 until speed is positive and at least 2 seconds have passed.
        long eta = speed > 0L && elapsed >= 2_000L ? remaining / speed : -1L;
        listener.onProgress(new GameDownloadProgress(
                state,
                stageName,
                Math.min(downloaded, manifest.totalDownloadSize),
                manifest.totalDownloadSize,
                speed,
                eta,
                ""));
    }

    /**
     * Any read or parse failure yields null, which callers treat as no record.
     */
    private DownloadObjectMetadata readMetadata(File metadataFile) {
        try {
            return AtomicFileStore.readJson(metadataFile, DownloadObjectMetadata.class);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * A record matches only for the same URL and size and a hash equal ignoring case; a null
     * record never matches.
     */
    private static boolean metadataMatches(
            DownloadObjectMetadata metadata,
            String url,
            long expectedSize,
            String expectedHash) {
        return metadata != null
                && url.equals(metadata.url)
                && expectedSize == metadata.expectedSize
                && expectedHash.equalsIgnoreCase(metadata.sha256);
    }

    private static boolean validContentRange(Response response, long start) {
        String value = response.header("Content-Range");
        // Only the start offset is checked; the end and total parts of the header are not.
        return value != null && value.startsWith("bytes " + start + "-");
    }

    /**
     * Uses the last path segment of the chunk's relative URL, e.g. "chunks/ab/file.003" becomes
     * "file.003"; without a slash the whole string is used.
     */
    private static String chunkFileName(GameChunk chunk) {
        int separator = chunk.relativeUrl.lastIndexOf('/');
        return separator >= 0
                ? chunk.relativeUrl.substring(separator + 1)
                : chunk.relativeUrl;
    }

    /**
     * Deletes an object's file and its metadata record; "pkg.zip.part" maps to
     * "pkg.zip.meta.json", the names downloadObject creates.
     */
    private static void deleteObjectFiles(File file) {
        file.delete();
        String fileName = file.getName();
        String objectName = fileName.endsWith(".part")
                ? fileName.substring(0, fileName.length() - ".part".length())
                : fileName;
        new File(file.getParentFile(), objectName + ".meta.json").delete();
    }

    /**
     * Delete results are ignored; a missing file leaves nothing to do.
     */
    private static void resetPartial(File part, File metadataFile) {
        part.delete();
        metadataFile.delete();
    }

    /**
     * Tries an atomic replace first and falls back to a plain replace when the atomic move throws,
     * e.g. when the filesystem does not support it.
     */
    private static void moveReplacing(File source, File target) throws IOException {
        try {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // A null directory, such as the parent of a path with none, also fails; an existing
        // directory passes, and mkdirs creates missing parents.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Could not create directory " + directory);
        }
    }

    /**
     * Deletes depth first, ignoring failures, so undeletable entries just stay.
     */
    private static void cleanup(File target) {
        if (!target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    cleanup(child);
                }
            }
        }
        target.delete();
    }

    private static void deleteEmptyDirectories(File directory) {
        if (!directory.isDirectory()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteEmptyDirectories(child);
            }
        }
        directory.delete();
    }

    /**
     * Counts only regular files and their lengths; a missing root gives zero files and zero bytes.
     */
    private static FileStats collectStats(File root) {
        FileStats stats = new FileStats();
        collectStatsRecursive(root, stats);
        return stats;
    }

    private static void collectStatsRecursive(File directory, FileStats stats) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectStatsRecursive(child, stats);
            } else if (child.isFile()) {
                stats.fileCount++;
                stats.totalSize += child.length();
            }
        }
    }

    private static void sleep(long duration) throws IOException {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted", exception);
        }
    }

    /**
     * Keeps absent headers from showing as "null" in diagnostics and metadata.
     */
    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    private static final class FileStats {
        int fileCount;
        long totalSize;
    }

    /**
     * Thrown before any download starts, with the bytes required and the bytes available.
     */
    static final class InsufficientSpaceException extends IOException {
        final long required;
        final long available;

        InsufficientSpaceException(long required, long available) {
            super("Insufficient space");
            this.required = required;
            this.available = available;
        }
    }

    /**
     * Marks an HTTP status that downloadObject never retries.
     */
    private static final class FatalDownloadException extends IOException {
        FatalDownloadException(String message) {
            super(message);
        }
    }

    /**
     * Names the object whose size or SHA-256 did not match; downloadObject treats it as retryable.
     */
    static final class HashMismatchException extends IOException {
        HashMismatchException(String objectName) {
            super("SHA-256 mismatch: " + objectName);
        }
    }

    /**
     * Raised for unsafe names, size or count overruns, inventory mismatches and any I/O error
     * during extraction.
     */
    static final class ExtractionException extends IOException {
        ExtractionException(String message) {
            super(message);
        }

        ExtractionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
