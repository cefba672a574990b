/*
 * Checks the files under a game root against an official manifest and can keep the outcome for
 * reuse. scan sends each manifest entry through inspectOfficial, which resolves the path and
 * classifies it; populateHash reuses a cached SHA-256 when the size and modification time still
 * match. Unless the scan was cancelled, a depth-limited walk of the tree then reports files that
 * are not in the manifest. Every entry goes through updateCounts, so the result's totals follow
 * its entries. When caching is on and the scan ends uncancelled, a fresh hash cache and an index
 * are written; scanAsync runs the same scan on a one-thread executor and returns a handle that can
 * cancel it.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** Compares current game data with the official manifest and persists the resulting cache/index. */
public final class ModifiedDataScanner {

  /** Progress callback for official manifest files. */
  public interface ProgressListener {
    /**
     * checked starts at 1 and reaches total after the last manifest entry. It covers manifest
     * entries only, not the later walk for extra files.
     */
    void onProgress(int checked, int total, String relativePath);
  }

  public interface CompletionListener {
    /**
     * When called from scanAsync, either result is non-null and error is null, or result is null
     * and error is set. It runs on the worker thread; an unchecked exception from the scan reaches
     * neither case.
     */
    void onComplete(ModifiedDataScanResult result, IOException error);
  }

  public static final class ScanTask {
    private final AtomicBoolean cancelled;
    private final Future<?> future;
    private final ExecutorService executor;

    ScanTask(AtomicBoolean cancelled, Future<?> future, ExecutorService executor) {
      this.cancelled = cancelled;
      this.future = future;
      this.executor = executor;
    }

    /**
     * Sets the flag that scan polls between manifest entries and during the walk, interrupts the
     * worker through the future and stops the executor. If the scan still returns normally,
     * completion receives a result marked cancelled.
     */
    public void cancel() {
      cancelled.set(true);
      future.cancel(true);
      executor.shutdownNow();
    }

    public boolean isDone() {
      return future.isDone();
    }
  }

  /** Additional-file traversal limit. */
  static final int MAX_DISCOVERED_FILES = 10_000;

  /**
   * Depth limit passed to Files.walkFileTree; nothing below this depth under the game root is
   * visited.
   */
  static final int MAX_DEPTH = 12;

  /**
   * Canonical form, so that relative paths from the walk and resolveInside lookups share one base.
   */
  private final File gameRoot;

  private final ModifiedDataManifest manifest;

  private final ModifiedDataPolicy policy;

  /**
   * Location of the hash cache; its grandparent directory also anchors the backups folder that
   * hasBackup searches.
   */
  private final File cacheFile;

  private final File indexFile;

  public ModifiedDataScanner(File gameRoot, ModifiedDataManifest manifest,
      ModifiedDataPolicy policy, File cacheFile, File indexFile)
      throws IOException {
    this.gameRoot = gameRoot.getCanonicalFile();
    this.manifest = manifest;
    this.policy = policy;
    this.cacheFile = cacheFile;
    this.indexFile = indexFile;
  }

  /** Scans synchronously; call from a background worker, not from Android UI. */
  public ModifiedDataScanResult scan(AtomicBoolean cancelled, ProgressListener progress,
      boolean useCache)
      throws IOException {
    long start = System.nanoTime();
    ModifiedDataScanResult result = new ModifiedDataScanResult();
    // With useCache false the previous cache is empty, so every file is hashed and nothing is
    // written at the end.
    ModifiedDataScanCache previous =
        useCache ? readCacheQuietly() : new ModifiedDataScanCache();
    // cacheByPath returns an empty map when the manifest version differs, which forces every file
    // to be rehashed.
    Map<String, ModifiedDataScanCache.Item> cached = cacheByPath(previous);
    // Holds only the hashes computed or reused in this run, so paths that no longer exist drop out
    // when it is written.
    ModifiedDataScanCache next = new ModifiedDataScanCache();
    next.manifestVersion = manifest.manifestVersion;
    Set<String> officialPaths = new HashSet<>();
    int checked = 0;
    int total = manifest.files.size();
    for (ModifiedDataManifest.FileEntry entry : manifest.files) {
      if (isCancelled(cancelled)) {
        result.cancelled = true;
        break;
      }
      // Added before inspection, so an entry whose inspection fails is still excluded from the
      // extra-file walk.
      officialPaths.add(entry.path);
      ModifiedDataScanEntry scanned;
      try {
        scanned = inspectOfficial(entry, cached, next, result);
      } catch (IOException error) {
        // One unreadable file becomes an UNKNOWN entry tagged with the exception class name and
        // does not stop the scan.
        scanned = failedEntry(entry, error);
        result.scanErrors++;
      }
      result.entries.add(scanned);
      updateCounts(result, scanned);
      if (progress != null) {
        progress.onProgress(++checked, total, entry.path);
      }
    }
    // Extra files are looked for only after the manifest loop has finished. The walk's file-limit
    // IOException propagates out of scan, and the flag is read again because the walk may have
    // stopped early.
    if (!result.cancelled) {
      inspectAdditionalFiles(officialPaths, result, cancelled);
      result.cancelled = isCancelled(cancelled);
    }
    // Merges manifest entries and walk entries into a single path order, which toIndex keeps.
    result.entries.sort(Comparator.comparing(entry -> entry.path));
    result.elapsedMs = (System.nanoTime() - start) / 1_000_000L;
    // Rough estimate of memory held by scan entries and cache items.
    result.estimatedWorkingBytes = result.entries.size() * 640L + next.items.size() * 192L;
    // Skipped on cancel, so a partial scan never replaces the stored cache or index.
    if (useCache && !result.cancelled) {
      ModifiedDataJsonStore.write(cacheFile, next);
      ModifiedDataJsonStore.write(indexFile, toIndex(result));
    }
    return result;
  }

  public ScanTask scanAsync(ProgressListener progress, CompletionListener completion,
      boolean useCache) {
    // Each call gets its own executor, and the task shuts it down in finally once the scan ends.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    AtomicBoolean cancelled = new AtomicBoolean();
    Future<?> future = executor.submit(() -> {
      try {
        completion.onComplete(scan(cancelled, progress, useCache), null);
      } catch (IOException error) {
        completion.onComplete(null, error);
      } finally {
        executor.shutdown();
      }
    });
    return new ScanTask(cancelled, future, executor);
  }

  /** Classifies one official manifest file against what is on disk. */
  private ModifiedDataScanEntry inspectOfficial(ModifiedDataManifest.FileEntry entry,
      Map<String, ModifiedDataScanCache.Item> cached, ModifiedDataScanCache next,
      ModifiedDataScanResult result) throws IOException {
    ModifiedDataScanEntry scanned = new ModifiedDataScanEntry();
    scanned.path = entry.path;
    scanned.officialSize = entry.size;
    scanned.officialHash = entry.sha256;
    scanned.protectedCritical = entry.category == ModifiedDataFileCategory.PROTECTED_CRITICAL;
    scanned.required = entry.required;
    scanned.modifiable = entry.modifiable;
    scanned.restorable = entry.restorable;
    scanned.officialSource = entry.source;
    scanned.restartRequired = policy.decisionFor(entry).requiresRestart;
    scanned.scannedAt = System.currentTimeMillis();
    // Hash only the selected regular file; never traverse into symlinks.
    File file = ModifiedDataFileOps.resolveInside(gameRoot, entry.path);
    // A symlink at a manifest path is reported as UNKNOWN without being hashed.
    if (Files.isSymbolicLink(file.toPath())) {
      scanned.state = ModifiedDataFileCategory.UNKNOWN;
      return scanned;
    }
    // Anything that is not a regular file, a directory for example, counts as missing.
    if (!file.isFile()) {
      scanned.state = ModifiedDataFileCategory.OFFICIAL_MISSING;
      return scanned;
    }
    scanned.currentSize = file.length();
    // Files not checked by SHA-256 are still hashed for the cache and the index. Their state
    // depends only on isSaneManagedFile: a sane file gives PROTECTED_CRITICAL, any other gives
    // OFFICIAL_MODIFIED.
    if (entry.integrityMode != ModifiedDataIntegrityMode.SHA256) {
      populateHash(file, entry.path, cached, next, scanned, result);
      scanned.state = isSaneManagedFile(file, entry.integrityMode)
          ? ModifiedDataFileCategory.PROTECTED_CRITICAL
          : ModifiedDataFileCategory.OFFICIAL_MODIFIED;
      scanned.backupAvailable = hasBackup(entry.path);
      return scanned;
    }
    // A size mismatch settles the state, so no hash is computed; such entries have no currentHash
    // and add no cache item.
    if (scanned.currentSize != entry.size) {
      scanned.state = ModifiedDataFileCategory.OFFICIAL_MODIFIED;
      scanned.backupAvailable = hasBackup(entry.path);
      return scanned;
    }
    populateHash(file, entry.path, cached, next, scanned, result);
    // Compared case-insensitively, so a difference in hex case between the manifest and
    // ModifiedDataFileOps.sha256 does not matter.
    scanned.state = entry.sha256.equalsIgnoreCase(scanned.currentHash)
        ? ModifiedDataFileCategory.OFFICIAL_UNCHANGED
        : ModifiedDataFileCategory.OFFICIAL_MODIFIED;
    scanned.backupAvailable = hasBackup(entry.path);
    return scanned;
  }

  /**
   * Copies the same manifest fields as inspectOfficial without touching disk, so a failed entry
   * still shows what the manifest expected.
   */
  private ModifiedDataScanEntry failedEntry(ModifiedDataManifest.FileEntry entry,
      IOException error) {
    ModifiedDataScanEntry scanned = new ModifiedDataScanEntry();
    scanned.path = entry.path;
    scanned.officialSize = entry.size;
    scanned.officialHash = entry.sha256;
    scanned.protectedCritical = entry.category == ModifiedDataFileCategory.PROTECTED_CRITICAL;
    scanned.required = entry.required;
    scanned.modifiable = entry.modifiable;
    scanned.restorable = entry.restorable;
    scanned.officialSource = entry.source;
    scanned.restartRequired = policy.decisionFor(entry).requiresRestart;
    scanned.scannedAt = System.currentTimeMillis();
    scanned.state = ModifiedDataFileCategory.UNKNOWN;
    scanned.diagnostic = error.getClass().getSimpleName();
    return scanned;
  }

  private void populateHash(File file, String path,
      Map<String, ModifiedDataScanCache.Item> cached, ModifiedDataScanCache next,
      ModifiedDataScanEntry scanned, ModifiedDataScanResult result) throws IOException {
    // A cached hash is reused only if size and lastModified match the file now. For example, an
    // edit that keeps the size still changes lastModified, so the file is rehashed.
    ModifiedDataScanCache.Item cachedItem = cached.get(path);
    if (isCacheValid(cachedItem, file)) {
      scanned.currentHash = cachedItem.sha256;
      result.cacheHits++;
    } else {
      scanned.currentHash = ModifiedDataFileOps.sha256(file);
      result.hashesCalculated++;
    }
    // The item records the size and time read after hashing, and the next run compares against
    // these values.
    ModifiedDataScanCache.Item item = new ModifiedDataScanCache.Item();
    item.path = path;
    item.size = file.length();
    item.lastModified = file.lastModified();
    item.sha256 = scanned.currentHash;
    next.items.add(item);
  }

  /**
   * Small bounded sanity check. Launcher-managed configs additionally need [client] and [gui]
   * sections, a non-empty client name and a numeric client serverid.
   */
  static boolean isSaneManagedFile(File file, ModifiedDataIntegrityMode mode) throws IOException {
    // Empty files and files larger than 1 MiB (1,048,576 bytes) are rejected before any reading.
    if (!file.isFile()
        || !file.canRead()
        || file.length() <= 0L
        || file.length() > 1_048_576L) {
      return false;
    }
    // Other non-SHA256 modes need only the size and readability check.
    if (mode != ModifiedDataIntegrityMode.LAUNCHER_MANAGED) {
      return true;
    }
    boolean hasClient = false;
    boolean hasGui = false;
    boolean hasName = false;
    boolean hasServerId = false;
    // Lines before the first header belong to no section and are skipped by the client-section
    // filter.
    String section = "";
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String trimmed = line.trim();
        // For example, "[ Client ]" sets the section to "Client", which matches client
        // case-insensitively. A section may appear more than once.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
          section = trimmed.substring(1, trimmed.length() - 1).trim();
          hasClient |= "client".equalsIgnoreCase(section);
          hasGui |= "gui".equalsIgnoreCase(section);
          continue;
        }
        if (!"client".equalsIgnoreCase(section)) {
          continue;
        }
        int separator = trimmed.indexOf('=');
        // Skips lines with no '=' or with '=' first, which have no key.
        if (separator <= 0) {
          continue;
        }
        String key = trimmed.substring(0, separator).trim();
        String value = trimmed.substring(separator + 1).trim();
        if ("name".equalsIgnoreCase(key)) {
          // Plain assignment, so the last name line in [client] decides; a later empty name clears
          // an earlier one.
          hasName = !value.isEmpty();
        }
        if ("serverid".equalsIgnoreCase(key)) {
          try {
            // For example, "serverid = 42" passes, but "4x2" or a number outside int range fails
            // and clears the flag; the last serverid line wins.
            Integer.parseInt(value);
            hasServerId = true;
          } catch (NumberFormatException ignored) {
            hasServerId = false;
          }
        }
      }
    }
    return hasClient && hasGui && hasName && hasServerId;
  }

  /**
   * Walks the game root without following links, up to MAX_DEPTH, and adds an entry for each file
   * that is neither in the manifest nor ignored by policy.
   */
  private void inspectAdditionalFiles(Set<String> officialPaths,
      ModifiedDataScanResult result, AtomicBoolean cancelled) throws IOException {
    if (!gameRoot.isDirectory()) {
      return;
    }
    // A one-element array so the anonymous visitor can increment it.
    int[] discovered = {0};
    Files.walkFileTree(gameRoot.toPath(), Collections.emptySet(), MAX_DEPTH,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            if (isCancelled(cancelled)) {
              return FileVisitResult.TERMINATE;
            }
            // The root itself is never passed to policy.isIgnored.
            if (dir.equals(gameRoot.toPath())) {
              return FileVisitResult.CONTINUE;
            }
            String relative = relative(dir);
            if (Files.isSymbolicLink(dir)) {
              addUnknown(relative, 0L, result);
              return FileVisitResult.SKIP_SUBTREE;
            }
            return policy.isIgnored(relative) ? FileVisitResult.SKIP_SUBTREE
                : FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            if (isCancelled(cancelled)) {
              return FileVisitResult.TERMINATE;
            }
            // The count is taken before manifest and ignored files are filtered out, so it
            // includes them. Going past 10,000 aborts the walk, and the scan, with an IOException.
            if (++discovered[0] > MAX_DISCOVERED_FILES) {
              throw new IOException("Modified-data scan file limit exceeded");
            }
            String relative = relative(file);
            // relative() always yields forward-slash paths, so the lookup matches manifest paths
            // on any platform.
            if (officialPaths.contains(relative) || policy.isIgnored(relative)) {
              return FileVisitResult.CONTINUE;
            }
            if (Files.isSymbolicLink(file)) {
              addUnknown(relative, 0L, result);
              return FileVisitResult.CONTINUE;
            }
            // policy.canAdd decides between an accepted mod file and UNKNOWN; the official fields
            // stay unset.
            ModifiedDataScanEntry scanned = new ModifiedDataScanEntry(
                relative, policy.canAdd(relative)
                    ? ModifiedDataFileCategory.ADDITIONAL_MOD_FILE
                    : ModifiedDataFileCategory.UNKNOWN);
            scanned.currentSize = attrs.size();
            scanned.scannedAt = System.currentTimeMillis();
            result.entries.add(scanned);
            updateCounts(result, scanned);
            return FileVisitResult.CONTINUE;
          }

          private String relative(Path path) {
            return gameRoot.toPath().relativize(path).toString().replace('\\', '/');
          }
        });
  }

  private void addUnknown(String relative, long size,
      ModifiedDataScanResult result) {
    ModifiedDataScanEntry scanned =
        new ModifiedDataScanEntry(relative, ModifiedDataFileCategory.UNKNOWN);
    scanned.currentSize = size;
    result.entries.add(scanned);
    updateCounts(result, scanned);
  }

  /**
   * Looks for at least one .bak file in backups/<relativePath> under the grandparent of cacheFile.
   * For example, a cache at data/cache/scan.json leads to data/backups/<path>/. listFiles returns
   * null when that path is not a directory.
   */
  private boolean hasBackup(String relativePath) throws IOException {
    if (cacheFile == null || cacheFile.getParentFile() == null
        || cacheFile.getParentFile().getParentFile() == null) {
      return false;
    }
    File base = cacheFile.getParentFile().getParentFile();
    File backup =
        ModifiedDataFileOps.resolveInside(new File(base, "backups"), relativePath);
    File[] children =
        backup.listFiles((parent, name) -> name.endsWith(".bak"));
    return children != null && children.length > 0;
  }

  /**
   * Any read failure or null result falls back to an empty cache, so every file is rehashed.
   */
  private ModifiedDataScanCache readCacheQuietly() {
    try {
      ModifiedDataScanCache cache =
          ModifiedDataJsonStore.read(cacheFile, ModifiedDataScanCache.class);
      return cache == null ? new ModifiedDataScanCache() : cache;
    } catch (IOException ignored) {
      return new ModifiedDataScanCache();
    }
  }

  private Map<String, ModifiedDataScanCache.Item> cacheByPath(ModifiedDataScanCache cache) {
    // If the same path appears twice, the later item wins.
    if (cache.manifestVersion != manifest.manifestVersion || cache.items == null) {
      return Collections.emptyMap();
    }
    Map<String, ModifiedDataScanCache.Item> byPath = new HashMap<>();
    for (ModifiedDataScanCache.Item item : cache.items) {
      byPath.put(item.path, item);
    }
    return byPath;
  }

  private static boolean isCacheValid(ModifiedDataScanCache.Item item, File file) {
    // A 64-character value is the length of a hex SHA-256 string.
    return item != null && item.sha256 != null && item.sha256.length() == 64
        && item.size == file.length() && item.lastModified == file.lastModified();
  }

  /**
   * Builds one record per entry from the already sorted list, so the index is in path order.
   */
  private ModifiedDataIndex toIndex(ModifiedDataScanResult result) {
    ModifiedDataIndex index = new ModifiedDataIndex();
    index.manifestVersion = manifest.manifestVersion;
    index.lastScanAt = System.currentTimeMillis();
    for (ModifiedDataScanEntry entry : result.entries) {
      ModifiedDataIndex.Record record = new ModifiedDataIndex.Record();
      record.path = entry.path;
      record.officialHash = entry.officialHash;
      record.currentHash = entry.currentHash;
      record.size = entry.currentSize;
      try {
        // Read from disk at indexing time; a path that resolveInside rejects gets 0.
        record.lastModified =
            ModifiedDataFileOps.resolveInside(gameRoot, entry.path).lastModified();
      } catch (IOException ignored) {
        record.lastModified = 0L;
      }
      record.state = entry.state;
      record.backupAvailable = entry.backupAvailable;
      // A modification source is looked up only for modified official files; every other record
      // gets an empty string.
      record.modificationSource = entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
          ? policy.modificationSource(entry.path) : "";
      record.pendingAction = "";
      index.records.add(record);
    }
    return index;
  }

  /**
   * recognized counts manifest files found on disk, and protectedFiles counts protected entries in
   * every official state. Everything else, including UNKNOWN from symlinks or failed reads, counts
   * as unknown.
   */
  private static void updateCounts(ModifiedDataScanResult result,
      ModifiedDataScanEntry entry) {
    switch (entry.state) {
      case OFFICIAL_UNCHANGED:
        result.recognized++;
        if (entry.protectedCritical) result.protectedFiles++;
        break;
      case OFFICIAL_MODIFIED:
        result.recognized++;
        result.modified++;
        if (entry.protectedCritical) result.protectedFiles++;
        break;
      case PROTECTED_CRITICAL:
        result.recognized++;
        result.protectedFiles++;
        break;
      case OFFICIAL_MISSING:
        result.missing++;
        if (entry.protectedCritical) result.protectedFiles++;
        break;
      case ADDITIONAL_MOD_FILE:
        result.additional++;
        break;
      default:
        result.unknown++;
        break;
    }
  }

  /**
   * A null flag means the scan cannot be cancelled, not even by an interrupt.
   */
  private static boolean isCancelled(AtomicBoolean cancelled) {
    return cancelled != null && (cancelled.get() || Thread.currentThread().isInterrupted());
  }
}
