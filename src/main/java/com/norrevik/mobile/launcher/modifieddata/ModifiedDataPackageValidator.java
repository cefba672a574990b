/*
 * Parses package manifests and checks them against structural rules, the official game manifest
 * and a modification policy. parse caps input at 1 MiB, reads UTF-8 JSON with Gson and runs
 * validateStructure. validate and policyErrors rerun validateStructure before comparing against
 * the official manifest. validate fails on the first problem, while policyErrors collects per-file
 * policy messages and validate reports only the first of them. Structural checks cover ids,
 * versions, text lengths, website scheme, id lists, and for each file safe and unique paths, size
 * range and hash format.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.norrevik.mobile.launcher.download.PathSafety;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ModifiedDataPackageValidator {
  public static final int SUPPORTED_SCHEMA = 1;
  public static final int MAX_MANIFEST_BYTES = 1024 * 1024;
  public static final int MAX_FILES = 5_000;
  /**
   * Compared against a package's minimumLauncherVersion through compareSemVer.
   */
  public static final String CURRENT_LAUNCHER_VERSION = "1.0.0";
  private static final int MAX_ID = 100;
  private static final int MAX_TEXT = 4096;
  /**
   * Accepts 1 to 100 characters of lowercase letters, digits, '_', '-' and '.', with '.' allowed
   * only inside; "my.pkg" passes, while ".pkg" and "pkg." fail.
   */
  private static final Pattern ID = Pattern.compile("^[a-z0-9_-](?:[a-z0-9._-]{0,98}[a-z0-9_-])?$");
  /**
   * From 1 to 64 characters, starting with a letter or digit.
   */
  private static final Pattern VERSION =
      Pattern.compile("^[0-9A-Za-z][0-9A-Za-z._+-]{0,63}$");
  /**
   * Three numeric parts with no leading zeros and no suffix: "1.0.0" passes, while "01.0.0" and
   * "1.0" fail.
   */
  private static final Pattern SEMVER =
      Pattern.compile(
          "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$");
  private static final Pattern SHA256 = Pattern.compile("^[a-fA-F0-9]{64}$");
  /**
   * Matched against the lowercased text after the last dot of the file name.
   */
  private static final Set<String> FORBIDDEN_EXTENSIONS =
      set(
          "apk", "dex", "jar", "so", "exe", "dll", "bat", "cmd", "com", "sh", "ps1", "lua",
          "luac", "cleo", "cs", "asi");
  private static final Set<String> FORBIDDEN_NAMES =
      set("libgtasa.so", "libsamp.so", "libaml.so", "settings.ini");
  private static final Gson GSON = new Gson();

  public ModifiedDataPackageManifest parse(byte[] bytes) throws IOException {
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_MANIFEST_BYTES)
      throw new IOException("Invalid package manifest size");
    try (InputStreamReader reader =
        new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
      // A JSON null literal makes Gson return null, which validateStructure rejects as an empty
      // manifest.
      ModifiedDataPackageManifest manifest = GSON.fromJson(reader, ModifiedDataPackageManifest.class);
      validateStructure(manifest);
      return manifest;
    } catch (JsonParseException error) {
      throw new IOException("Invalid package manifest JSON", error);
    }
  }

  public void validate(
      ModifiedDataPackageManifest manifest, ModifiedDataManifest official, ModifiedDataPolicy policy)
      throws IOException {
    validateStructure(manifest);
    require(
        official != null && official.gameVersion != null,
        "Official manifest is unavailable");
    require(
        official.gameVersion.equals(manifest.gameVersion), "Package gameVersion is incompatible");
    if (manifest.minimumLauncherVersion != null
        && !manifest.minimumLauncherVersion.trim().isEmpty()) {
      // For a minimum of "1.2.0", the second part 0 is below 2, the result is negative and the
      // package is refused.
      require(
          compareSemVer(CURRENT_LAUNCHER_VERSION, manifest.minimumLauncherVersion) >= 0,
          "Package requires a newer launcher");
    }
    List<String> errors = policyErrors(manifest, official, policy);
    // The message argument is evaluated even when the list is empty, so the empty-string fallback
    // avoids calling get(0) on an empty list.
    require(errors.isEmpty(), errors.isEmpty() ? "" : errors.get(0));
  }

  public List<String> policyErrors(
      ModifiedDataPackageManifest manifest, ModifiedDataManifest official, ModifiedDataPolicy policy)
      throws IOException {
    validateStructure(manifest);
    require(
        official != null && official.gameVersion != null,
        "Official manifest is unavailable");
    // Keyed by the normalized path; if two official paths differ only in case, the later one wins.
    Map<String, ModifiedDataManifest.FileEntry> officialByPath = new HashMap<>();
    for (ModifiedDataManifest.FileEntry file : official.files) {
      officialByPath.put(normalize(file.path), file);
    }
    List<String> errors = new ArrayList<>();
    for (ModifiedDataPackageManifest.FileEntry file : manifest.files) {
      // A forbidden target is reported once and skips the remaining checks for that entry.
      if (isForbiddenTarget(file.target)) {
        errors.add("Arquivo proibido: " + file.target);
        continue;
      }
      ModifiedDataManifest.FileEntry officialFile = officialByPath.get(normalize(file.target));
      if (officialFile != null) {
        // A target that matches an official path only after case and Unicode folding is reported,
        // so the official spelling is required exactly.
        if (!officialFile.path.equals(file.target)) {
          errors.add("Diferenca de maiusculas no destino: " + file.target + " (esperado " + officialFile.path + ")");
          continue;
        }
        ModifiedDataPolicy.Decision decision = policy.decisionFor(officialFile);
        if (!decision.canModify || decision.blocked) errors.add("Arquivo protegido: " + file.target);
      } else if (!policy.canAdd(file.target)) {
        errors.add("Destino nao permitido: " + file.target);
      }
    }
    return errors;
  }

  private void validateStructure(ModifiedDataPackageManifest manifest) throws IOException {
    require(manifest != null, "Package manifest is empty");
    require(manifest.schemaVersion == SUPPORTED_SCHEMA, "Unsupported package schemaVersion");
    requireText(manifest.id, "id");
    require(
        manifest.id.length() <= MAX_ID
            && ID.matcher(manifest.id).matches()
            && !manifest.id.startsWith(".")
            && !manifest.id.endsWith("."),
        "Invalid package id");
    requireText(manifest.name, "name");
    requireText(manifest.version, "version");
    require(VERSION.matcher(manifest.version).matches(), "Invalid package version");
    try {
      // A second check on top of the VERSION pattern; its IllegalArgumentException is turned into
      // an IOException.
      ModifiedDataSemanticVersion.parse(manifest.version);
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid package SemVer", invalid);
    }
    requireText(manifest.author, "author");
    requireText(manifest.description, "description");
    requireText(manifest.gameVersion, "gameVersion");
    if (manifest.minimumLauncherVersion != null
        && !manifest.minimumLauncherVersion.trim().isEmpty()) {
      require(
          SEMVER.matcher(manifest.minimumLauncherVersion).matches(),
          "Invalid minimumLauncherVersion");
    }
    // Lengths count UTF-16 characters.
    require(
        manifest.name.length() <= 160
            && manifest.author.length() <= 160
            && manifest.description.length() <= MAX_TEXT,
        "Package metadata is too long");
    require(
        manifest.files != null && !manifest.files.isEmpty() && manifest.files.size() <= MAX_FILES,
        "Invalid package file count");
    // A missing or empty website is allowed.
    if (manifest.website != null && !manifest.website.isEmpty())
      require(manifest.website.startsWith("https://"), "Package website must use HTTPS");
    validateIdList(manifest.conflicts, "conflicts");
    validateIdList(manifest.dependencies, "dependencies");
    Set<String> sources = new HashSet<>();
    Set<String> targets = new HashSet<>();
    for (ModifiedDataPackageManifest.FileEntry file : manifest.files) {
      require(file != null, "Null package file entry");
      require(
          PathSafety.isSafeRelativePath(file.source) && file.source.startsWith("files/"),
          "Unsafe package source");
      require(PathSafety.isSafeRelativePath(file.target), "Unsafe package target");
      // Duplicates are found after normalization, so "Data/A.txt" and "data\\a.txt" collide.
      require(sources.add(normalize(file.source)), "Duplicate package source");
      require(targets.add(normalize(file.target)), "Duplicate package target");
      // The upper bound, the 2 GiB a single ZIP entry may hold, is inclusive.
      require(file.size >= 0 && file.size <= ModifiedDataZipPolicy.MAX_FILE_BYTES, "Invalid package file size");
      require(file.sha256 != null && SHA256.matcher(file.sha256).matches(), "Invalid package file SHA-256");
    }
  }

  /**
   * Blocks reserved top-level folders, the listed file names and extensions, any path containing
   * "crashbuffer", and paths ending in .log or .tmp. For example "textures/x.LUA" normalizes to
   * "textures/x.lua", its extension is "lua" and it is forbidden; a name without a dot has an
   * empty extension and passes that check.
   */
  static boolean isForbiddenTarget(String target) {
    String normalized = normalize(target);
    if (normalized.startsWith("mods/")
        || normalized.startsWith("modified-data/")
        || normalized.startsWith(".launcher/")
        || normalized.startsWith("cache/")
        || normalized.startsWith("logs/")) return true;
    int slash = normalized.lastIndexOf('/');
    String name = slash < 0 ? normalized : normalized.substring(slash + 1);
    int dot = name.lastIndexOf('.');
    String extension = dot < 0 ? "" : name.substring(dot + 1);
    return FORBIDDEN_NAMES.contains(name)
        || FORBIDDEN_EXTENSIONS.contains(extension)
        || normalized.contains("crashbuffer")
        || normalized.endsWith(".log")
        || normalized.endsWith(".tmp");
  }

  /**
   * NFC makes a precomposed accented letter and the same letter followed by a combining accent
   * compare equal.
   */
  private static String normalize(String value) {
    return value == null
        ? ""
        : Normalizer.normalize(value.replace('\\', '/'), Normalizer.Form.NFC)
            .toLowerCase(Locale.US);
  }

  /**
   * Expects three dot-separated parts on both sides; the minimum is checked against SEMVER in
   * validateStructure before validate calls this. BigInteger keeps very large parts from
   * overflowing. For example "1.0.0" against "1.0.10" compares 0 with 10 and returns a negative
   * result.
   */
  private static int compareSemVer(String candidate, String minimum) {
    String[] left = candidate.split("\\.");
    String[] right = minimum.split("\\.");
    for (int i = 0; i < 3; i++) {
      int result = new BigInteger(left[i]).compareTo(new BigInteger(right[i]));
      if (result != 0) return result;
    }
    return 0;
  }

  private static void requireText(String value, String field) throws IOException {
    require(value != null && !value.trim().isEmpty(), "Missing package " + field);
  }

  /**
   * A null list is allowed. At most 100 entries, and an exact repeat is rejected.
   */
  private static void validateIdList(List<String> values, String field) throws IOException {
    if (values == null) return;
    require(values.size() <= MAX_ID, "Too many package " + field);
    Set<String> seen = new HashSet<>();
    for (String value : values) {
      require(
          value != null && value.length() <= MAX_ID && ID.matcher(value).matches(),
          "Invalid package " + field + " id");
      require(seen.add(value), "Duplicate package " + field + " id");
    }
  }

  private static void require(boolean condition, String message) throws IOException {
    if (!condition) throw new IOException(message);
  }

  private static Set<String> set(String... values) {
    Set<String> result = new HashSet<>();
    for (String value : values) result.add(value);
    return result;
  }
}
