/*
 * Parses version strings into numeric core parts and prerelease identifiers, and orders them by
 * SemVer precedence. parse validates with one regex plus a leading-zero check on numeric
 * prerelease identifiers, and stores BigIntegers so that any size of number compares exactly.
 * compareTo compares major, minor and patch, then the prerelease lists. Build metadata is matched
 * but dropped, so 1.0.0+a and 1.0.0+b compare equal.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strict SemVer 2.0.0 parser and precedence comparator. */
public final class ModifiedDataSemanticVersion implements Comparable<ModifiedDataSemanticVersion> {

  /**
   * Group 4 captures the prerelease; build metadata is in a non-capturing group.
   */
  private static final Pattern PATTERN = Pattern.compile(
      "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
          + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?"
          + "(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?$");

  private final String value;

  private final BigInteger major;

  private final BigInteger minor;

  private final BigInteger patch;

  private final List<String> prerelease;

  private ModifiedDataSemanticVersion(String value, BigInteger major, BigInteger minor,
      BigInteger patch, List<String> prerelease) {
    this.value = value;
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.prerelease = prerelease;
  }

  public static ModifiedDataSemanticVersion parse(String value) {
    if (value == null) {
      throw new IllegalArgumentException("Version is missing");
    }
    // Surrounding whitespace is trimmed both for matching and in the stored string.
    Matcher matcher = PATTERN.matcher(value.trim());
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Version is not valid SemVer: " + value);
    }
    List<String> parts = new ArrayList<>();
    String prerelease = matcher.group(4);
    if (prerelease != null) {
      for (String part : prerelease.split("\\.")) {
        // For example, 1.0.0-01 is rejected, while 1.0.0-0a passes because that identifier is
        // alphanumeric.
        if (part.matches("[0-9]+") && part.length() > 1 && part.charAt(0) == '0') {
          throw new IllegalArgumentException("Numeric prerelease identifier has a leading zero");
        }
        parts.add(part);
      }
    }
    return new ModifiedDataSemanticVersion(value.trim(), new BigInteger(matcher.group(1)),
        new BigInteger(matcher.group(2)), new BigInteger(matcher.group(3)), parts);
  }

  /** Compares two SemVer 2.0.0 strings; malformed versions are intentionally rejected. */
  public static int compare(String left, String right) {
    return parse(left).compareTo(parse(right));
  }

  @Override
  public int compareTo(ModifiedDataSemanticVersion other) {
    int result = major.compareTo(other.major);
    if (result != 0) {
      return result;
    }
    result = minor.compareTo(other.minor);
    if (result != 0) {
      return result;
    }
    result = patch.compareTo(other.patch);
    if (result != 0) {
      return result;
    }
    // For example, 1.0.0-alpha sorts below 1.0.0, because a version without a prerelease ranks
    // higher.
    if (prerelease.isEmpty() && other.prerelease.isEmpty()) {
      return 0;
    }
    if (prerelease.isEmpty()) {
      return 1;
    }
    if (other.prerelease.isEmpty()) {
      return -1;
    }
    int max = Math.max(prerelease.size(), other.prerelease.size());
    // For example, alpha sorts below alpha.1, because the shorter list runs out first.
    for (int index = 0; index < max; index++) {
      if (index >= prerelease.size()) {
        return -1;
      }
      if (index >= other.prerelease.size()) {
        return 1;
      }
      result = compareIdentifier(prerelease.get(index), other.prerelease.get(index));
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Numeric identifiers rank below alphanumeric ones and compare by value, so 2 sorts below 10.
   * Alphanumeric identifiers use String.compareTo, which gives ASCII order for the characters the
   * pattern allows.
   */
  private static int compareIdentifier(String left, String right) {
    boolean leftNumeric = left.matches("[0-9]+");
    boolean rightNumeric = right.matches("[0-9]+");
    if (leftNumeric && rightNumeric) {
      return new BigInteger(left).compareTo(new BigInteger(right));
    }
    if (leftNumeric) {
      return -1;
    }
    if (rightNumeric) {
      return 1;
    }
    return left.compareTo(right);
  }
}
