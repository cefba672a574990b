/*
 * Checks that manifest-supplied relative paths are well formed and resolves them under a root.
 * isSafeRelativePath rejects absolute, backslash, drive-letter, empty and dot segments by syntax
 * alone. resolveInside applies that check, then canonicalizes the result and verifies that it
 * still lies under the canonical root, which also catches escapes through links.
 */
package com.norrevik.mobile.launcher.download;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/** Strict confinement helpers for manifest-controlled relative paths. */
public final class PathSafety {
    /**
     * Matches a drive-letter prefix such as "C:x".
     */
    private static final Pattern DRIVE_PATH = Pattern.compile("^[A-Za-z]:.*");

    private PathSafety() {
    }

    public static boolean isSafeRelativePath(String relative) {
        if (relative == null || relative.isEmpty() || relative.startsWith("/")
                || relative.startsWith("\\") || relative.contains("\\")
                || DRIVE_PATH.matcher(relative).matches()) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are both rejected.
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    static File resolveInside(File root, String relative) throws IOException {
        if (!isSafeRelativePath(relative)) {
            throw new IOException("Unsafe relative path: " + relative);
        }
        File canonicalRoot = root.getCanonicalFile();
        File candidate = new File(canonicalRoot, relative).getCanonicalFile();
        // The appended separator keeps a sibling such as "/game2" from passing as inside "/game".
        String rootPath = canonicalRoot.getPath() + File.separator;
        if (!candidate.getPath().startsWith(rootPath)) {
            throw new IOException("Path escapes installation root: " + relative);
        }
        return candidate;
    }
}
