package com.norrevik.mobile.launcher.modifieddata;

import java.util.regex.Pattern;

/**
 * Masks what identifies the device or the user in a diagnostic: absolute paths under /storage,
 * /sdcard and /data, and content:// URIs. Relative game paths and SHA-256 values stay. The masks
 * hold no quote or backslash, so JSON given in stays valid JSON.
 */
public final class ModifiedDataDiagnosticSanitizer {
  private static final String TAIL = "[^\\s\"'\\\\,;)\\]}]*";
  private static final Pattern CONTENT_URI = Pattern.compile("content://" + TAIL);
  private static final Pattern ABSOLUTE_PATH =
      Pattern.compile("(?<![\\w./-])/(?:storage|sdcard|data)\\b" + TAIL);

  public String sanitize(String text) {
    if (text == null) return "";
    String masked = CONTENT_URI.matcher(text).replaceAll("<uri>");
    return ABSOLUTE_PATH.matcher(masked).replaceAll("<caminho>");
  }
}
