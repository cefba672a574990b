/*
 * Captures the on-disk state of a package's target files so they can be restored later, and reads
 * those captures back. create copies each existing live target into a per-package, per-transaction
 * directory under the snapshots root and records absent targets as empty entries. It then
 * fingerprints the metadata, writes snapshot.json, checks it again from disk and prunes older
 * captures. latest, latestDifferentVersion and latestVersion all go through list, which keeps only
 * snapshots that pass validate, ordered newest first by createdAt. Pruning first keeps two
 * snapshots per package plus protected transactions, then deletes the least recently modified
 * snapshot directories across all packages until the total fits 1 GiB.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Guarda estados anteriores dos arquivos de um pacote para permitir a restauração. */
public final class ModifiedDataPackageSnapshotStore {
  /**
   * Used to deep-copy package records and to serialize snapshots for their fingerprint.
   */
  private static final Gson GSON = new Gson();
  /**
   * Per-package cap applied by prune's first pass; protected snapshots increment the same counter,
   * so a protected snapshot among the newest uses up one of these slots.
   */
  static final int MAX_PER_PACKAGE = 2;
  /** Limite total dos snapshots; impede acúmulo ilimitado. */
  static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
  /**
   * Supplies gameRoot, where live targets are read, the snapshots root, where captures live, and
   * staging, where fingerprint writes its temporary hash file.
   */
  private final ModifiedDataPaths paths;

  public ModifiedDataPackageSnapshotStore(ModifiedDataPaths paths) {
    this.paths = paths;
  }

  /**
   * Only the new transaction itself is shielded from pruning.
   */
  public ModifiedDataPackageSnapshot create(
      ModifiedDataPackageIndex.PackageRecord record,
      String transactionId,
      List<String> targets)
      throws IOException {
    return create(record, transactionId, targets, Collections.singleton(transactionId));
  }

  /**
   * The transaction id must be a UUID or the post-write validate fails. On any IOException,
   * including one from prune, the new directory is deleted before rethrowing, so a failed call
   * leaves no partial snapshot behind.
   */
  ModifiedDataPackageSnapshot create(
      ModifiedDataPackageIndex.PackageRecord record,
      String transactionId,
      List<String> targets,
      Set<String> protectedTransactions)
      throws IOException {
    paths.createManagedDirectories();
    File directory = snapshotDirectory(record.id, transactionId);
    // Refusing an existing directory stops two creates with the same transaction id from mixing
    // their payloads.
    if (directory.exists()) throw new IOException("Snapshot transaction already exists");
    File files = new File(directory, "files");
    if (!files.mkdirs()) throw new IOException("Could not create snapshot payload");

    ModifiedDataPackageSnapshot snapshot = new ModifiedDataPackageSnapshot();
    snapshot.packageId = record.id;
    snapshot.packageVersion = record.version;
    snapshot.packageSha256 = record.packageSha256;
    snapshot.gameVersion = record.gameVersion;
    snapshot.transactionId = transactionId;
    snapshot.createdAt = System.currentTimeMillis();
    // The record is deep-copied through Gson so that later changes to the caller's record cannot
    // alter what this snapshot captured.
    snapshot.packageRecord = copyRecord(record);
    Set<String> seen = new HashSet<>();
    try {
      for (String target : targets) {
        // Duplicates are detected case-insensitively with backslashes folded to slashes; for
        // example "Data\\A.dat" after "data/a.dat" is skipped, and the first spelling wins.
        if (!seen.add(normalize(target))) continue;
        ModifiedDataPackageSnapshot.FileState state = new ModifiedDataPackageSnapshot.FileState();
        state.target = target.replace('\\', '/');
        File live = ModifiedDataFileOps.resolveInside(paths.gameRoot, state.target);
        // isFile is false for a missing path and for a directory, so both are recorded as absent.
        state.existed = live.isFile();
        if (state.existed) {
          File copy = ModifiedDataFileOps.resolveInside(files, state.target);
          ModifiedDataFileOps.copyAndSync(live, copy);
          state.size = copy.length();
          state.sha256 = ModifiedDataFileOps.sha256(copy);
          state.payloadPath = "files/" + state.target;
        } else {
          // Absent entries must keep size 0 and an empty hash and payload path; validate rejects
          // anything else.
          state.sha256 = "";
          state.payloadPath = "";
        }
        snapshot.files.add(state);
      }
      // Sorting by normalized target makes the file order, and so the fingerprinted JSON,
      // independent of the order in which targets were passed.
      snapshot.files.sort(Comparator.comparing(file -> normalize(file.target)));
      // The hash covers every field except snapshotSha256 itself, which fingerprint blanks while
      // hashing.
      snapshot.snapshotSha256 = fingerprint(snapshot);
      ModifiedDataJsonStore.writeStrictAtomic(new File(directory, "snapshot.json"), snapshot);
      // Rereading the payload right after writing confirms each copy matches its recorded size and
      // hash; a mismatch throws and the catch removes the directory.
      validate(directory, snapshot);
      // Runs after snapshot.json exists so that the new snapshot appears in list and is counted.
      prune(record.id, protectedTransactions);
      return snapshot;
    } catch (IOException exception) {
      ModifiedDataPackageImporter.deleteTree(directory);
      throw exception;
    }
  }

  /**
   * Returns null when the package has no snapshot that passes validation.
   */
  public ModifiedDataPackageSnapshot latest(String packageId) throws IOException {
    List<ModifiedDataPackageSnapshot> snapshots = list(packageId);
    return snapshots.isEmpty() ? null : snapshots.get(0);
  }

  /**
   * Walks snapshots newest first and returns the first whose version differs from the given one,
   * or null.
   */
  ModifiedDataPackageSnapshot latestDifferentVersion(String packageId, String version)
      throws IOException {
    for (ModifiedDataPackageSnapshot snapshot : list(packageId)) {
      if (!snapshot.packageVersion.equals(version)) return snapshot;
    }
    return null;
  }

  /**
   * The version must match exactly, while the package hash is compared case-insensitively.
   */
  ModifiedDataPackageSnapshot latestVersion(
      String packageId, String version, String packageSha256) throws IOException {
    for (ModifiedDataPackageSnapshot snapshot : list(packageId)) {
      if (snapshot.packageVersion.equals(version)
          && snapshot.packageSha256.equalsIgnoreCase(packageSha256)) return snapshot;
    }
    return null;
  }

  /**
   * The argument is resolved directly against the snapshots root, whereas create stores under a
   * per-package folder, so the value that locates a snapshot here has the form relativeDirectory
   * returns, such as "mypkg/<uuid>".
   */
  public ModifiedDataPackageSnapshot read(String transactionId) throws IOException {
    File directory = ModifiedDataFileOps.resolveInside(paths.snapshots, transactionId);
    ModifiedDataPackageSnapshot snapshot =
        ModifiedDataJsonStore.read(new File(directory, "snapshot.json"), ModifiedDataPackageSnapshot.class);
    if (snapshot == null) throw new IOException("Package snapshot is missing");
    validate(directory, snapshot);
    return snapshot;
  }

  public File directory(ModifiedDataPackageSnapshot snapshot) throws IOException {
    return snapshotDirectory(snapshot.packageId, snapshot.transactionId);
  }

  /**
   * Canonical paths stop links or ".." from making an outside directory look managed, and the
   * appended separator keeps a sibling such as "package-snapshots-old" from passing the prefix
   * test. The result uses forward slashes.
   */
  public String relativeDirectory(ModifiedDataPackageSnapshot snapshot) throws IOException {
    File directory = directory(snapshot).getCanonicalFile();
    File root = paths.snapshots.getCanonicalFile();
    if (!directory.getPath().startsWith(root.getPath() + File.separator))
      throw new IOException("Snapshot escaped managed storage");
    return root.toPath().relativize(directory.toPath()).toString().replace('\\', '/');
  }

  public long totalBytes() {
    return bytes(paths.snapshots);
  }

  /**
   * A missing package folder makes listFiles return null and gives an empty list. A snapshot that
   * fails to read or validate, or whose recorded package id differs from its folder, is silently
   * left out.
   */
  private List<ModifiedDataPackageSnapshot> list(String packageId) throws IOException {
    List<ModifiedDataPackageSnapshot> result = new ArrayList<>();
    File owner = packageDirectory(packageId);
    File[] children = owner.listFiles(File::isDirectory);
    if (children == null) return result;
    for (File child : children) {
      try {
        ModifiedDataPackageSnapshot snapshot =
            ModifiedDataJsonStore.read(new File(child, "snapshot.json"), ModifiedDataPackageSnapshot.class);
        if (snapshot != null) {
          validate(child, snapshot);
          // Compared case-insensitively because packageDirectory lowercases the id when choosing
          // the folder.
          if (!normalize(snapshot.packageId).equals(normalize(packageId)))
            throw new IOException("Package snapshot owner is invalid");
          result.add(snapshot);
        }
      } catch (IOException ignored) {
        // Snapshot corrompido não é restaurável e fica fora da lista.
      }
    }
    // Newest createdAt first; latest and prune depend on this order.
    result.sort((left, right) -> Long.compare(right.createdAt, left.createdAt));
    return result;
  }

  /**
   * Two passes. The first enforces the per-package cap on this package only. The second ignores
   * that cap and deletes unprotected snapshots of any package until the total is within
   * MAX_TOTAL_BYTES.
   */
  private void prune(String packageId, Set<String> protectedTransactions) throws IOException {
    List<ModifiedDataPackageSnapshot> snapshots = list(packageId);
    int kept = 0;
    for (ModifiedDataPackageSnapshot snapshot : snapshots) {
      if (protectedTransactions.contains(snapshot.transactionId) || kept < MAX_PER_PACKAGE) {
        kept++;
        continue;
      }
      ModifiedDataPackageImporter.deleteTree(directory(snapshot));
    }
    List<File> snapshotDirectories = new ArrayList<>();
    collectSnapshotDirectories(paths.snapshots, snapshotDirectories);
    // Oldest lastModified first, so the least recently touched snapshots go first.
    snapshotDirectories.sort(Comparator.comparingLong(File::lastModified));
    // Recomputed from disk so it reflects the deletions of the first pass.
    long total = totalBytes();
    for (File directory : snapshotDirectories) {
      if (total <= MAX_TOTAL_BYTES) break;
      // The directory name is the transaction id, which is what the protected set holds.
      if (protectedTransactions.contains(directory.getName())) continue;
      long bytes = bytes(directory);
      // The total drops only when deletion reports success; a failed delete keeps the total high
      // and the loop moves on to the next directory.
      if (ModifiedDataPackageImporter.deleteTree(directory)) total -= bytes;
    }
  }

  /**
   * Checks that the header fields agree with the embedded package record, that the fingerprint
   * matches, and that targets are unique case-insensitively. Present entries need a payload with
   * the recorded size and hash. Hashing every payload makes this cost grow with snapshot size, and
   * list runs it for each snapshot.
   */
  private void validate(File directory, ModifiedDataPackageSnapshot snapshot) throws IOException {
    if (snapshot.schemaVersion != 1
        || snapshot.packageId == null
        || snapshot.packageId.isEmpty()
        || snapshot.packageRecord == null
        || snapshot.files == null
        || !isUuid(snapshot.transactionId)
        || !isSha256(snapshot.packageSha256)
        || snapshot.packageVersion == null
        || snapshot.gameVersion == null
        || !snapshot.packageId.equals(snapshot.packageRecord.id)
        || !snapshot.packageVersion.equals(snapshot.packageRecord.version)
        || !snapshot.packageSha256.equalsIgnoreCase(snapshot.packageRecord.packageSha256)
        || !snapshot.gameVersion.equals(snapshot.packageRecord.gameVersion)
        || !fingerprint(snapshot).equalsIgnoreCase(snapshot.snapshotSha256)) {
      throw new IOException("Package snapshot metadata is invalid");
    }
    Set<String> targets = new HashSet<>();
    for (ModifiedDataPackageSnapshot.FileState file : snapshot.files) {
      if (file == null || file.target == null || file.target.isEmpty() || !targets.add(normalize(file.target)))
        throw new IOException("Package snapshot file entry is invalid");
      if (!file.existed) {
        if (file.size != 0 || !isEmpty(file.sha256) || !isEmpty(file.payloadPath))
          throw new IOException("Package snapshot absent entry is invalid");
        continue;
      }
      if (!isSha256(file.sha256) || isEmpty(file.payloadPath))
        throw new IOException("Package snapshot payload metadata is invalid");
      File payload = ModifiedDataFileOps.resolveInside(directory, file.payloadPath);
      if (!payload.isFile()
          || payload.length() != file.size
          || !file.sha256.equalsIgnoreCase(ModifiedDataFileOps.sha256(payload))) {
        throw new IOException("Package snapshot payload is invalid");
      }
    }
  }

  private String fingerprint(ModifiedDataPackageSnapshot snapshot) throws IOException {
    // Ensures staging exists, since createTempFile needs its directory.
    paths.createManagedDirectories();
    String claimed = snapshot.snapshotSha256;
    // Blanking the stored hash before serializing keeps the fingerprint from depending on itself;
    // the original value is put back before hashing continues.
    snapshot.snapshotSha256 = "";
    byte[] bytes = GSON.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
    snapshot.snapshotSha256 = claimed;
    File temp = File.createTempFile("bpg-snapshot", ".hash", paths.staging);
    try {
      Files.write(temp.toPath(), bytes);
      return ModifiedDataFileOps.sha256(temp);
    } finally {
      //noinspection ResultOfMethodCallIgnored
      temp.delete();
    }
  }

  private File snapshotDirectory(String packageId, String transactionId) throws IOException {
    return ModifiedDataFileOps.resolveInside(packageDirectory(packageId), transactionId);
  }

  /**
   * The id is lowercased and must be 1 to 128 characters from [a-z0-9._-], so "Pkg" and "pkg"
   * share one folder, and a null id becomes "" and is rejected.
   */
  private File packageDirectory(String packageId) throws IOException {
    String sanitized = packageId == null ? "" : packageId.toLowerCase(Locale.US);
    if (!sanitized.matches("[a-z0-9._-]{1,128}"))
      throw new IOException("Package id is invalid for snapshot storage");
    return ModifiedDataFileOps.resolveInside(paths.snapshots, sanitized);
  }

  private static ModifiedDataPackageIndex.PackageRecord copyRecord(
      ModifiedDataPackageIndex.PackageRecord source) {
    return GSON.fromJson(GSON.toJson(source), ModifiedDataPackageIndex.PackageRecord.class);
  }

  private static String normalize(String value) {
    return value == null ? "" : value.replace('\\', '/').toLowerCase(Locale.US);
  }

  private static boolean isSha256(String value) {
    return value != null && value.matches("[0-9a-fA-F]{64}");
  }

  /**
   * The round-trip comparison rejects loose forms that UUID.fromString accepts, such as
   * "1-2-3-4-5", because toString pads every group to canonical width.
   */
  private static boolean isUuid(String value) {
    if (value == null) return false;
    try {
      return UUID.fromString(value).toString().equalsIgnoreCase(value);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Sums file sizes recursively; a missing node counts as 0, and the sum saturates at
   * Long.MAX_VALUE instead of overflowing.
   */
  private static long bytes(File node) {
    if (node == null || !node.exists()) return 0;
    if (node.isFile()) return node.length();
    long total = 0;
    File[] children = node.listFiles();
    if (children != null) {
      for (File child : children) {
        long bytes = bytes(child);
        total = bytes > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + bytes;
      }
    }
    return total;
  }

  /**
   * Looks exactly two levels down, package folders and then transaction folders. Only folders
   * holding a snapshot.json are collected, so other folders are never deleted by the size pass.
   */
  private static void collectSnapshotDirectories(File packageParent, List<File> result) {
    File[] packages = packageParent.listFiles(File::isDirectory);
    if (packages == null) return;
    for (File owner : packages) {
      File[] snapshots = owner.listFiles(File::isDirectory);
      if (snapshots == null) continue;
      for (File snapshot : snapshots) {
        if (new File(snapshot, "snapshot.json").isFile()) result.add(snapshot);
      }
    }
  }
}
