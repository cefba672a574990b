/*
 * Provides static file helpers kept inside a root directory. resolveInside checks a relative path
 * with PathSafety, then confirms its canonical form stays under the canonical root. sha256 streams
 * a file into a lowercase hex digest. copyAndSync creates the target's parent directory, truncates
 * the target, copies and syncs it. moveReplacingAtomic replaces a target only by an atomic move.
 */
package com.norrevik.mobile.launcher.modifieddata;

import com.norrevik.mobile.launcher.download.PathSafety;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** File primitives for resolving, hashing, copying and moving files inside a root directory. */
final class ModifiedDataFileOps {
    /**
     * 128 × 1024 = 131,072-byte read buffer, shared in size by hashing and copying.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    private ModifiedDataFileOps() { }

    static File resolveInside(File root, String relativePath) throws IOException {
        // The lexical check runs first. The canonical check below then catches links that would
        // lead out of the root.
        if (!PathSafety.isSafeRelativePath(relativePath)) {
            throw new IOException("Unsafe relative path: " + relativePath);
        }
        File canonicalRoot = root.getCanonicalFile();
        File candidate = new File(canonicalRoot, relativePath).getCanonicalFile();
        // A path that resolves to the root itself, such as ".", fails too, because it lacks the
        // trailing separator.
        if (!candidate.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
            throw new IOException("Path escapes game root: " + relativePath);
        }
        return candidate;
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IOException("SHA-256 unavailable", error); }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder(64);
        // value & 0xff turns negative bytes into 0–255, so each byte gives exactly two hex digits
        // and the result is 64 characters.
        for (byte value : digest.digest()) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    static void copyAndSync(File source, File target) throws IOException {
        File parent = target.getParentFile();
        // A target with no parent, or whose parent can't be created, is refused before any stream
        // opens.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Could not create target directory");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target, false)) {
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
            // The data is synced to storage before the method returns, so a following move or hash
            // sees durable bytes.
            output.getFD().sync();
        }
    }

    static void moveReplacingAtomic(File source, File target) throws IOException {
        // There is no non-atomic fallback. A filesystem without atomic moves makes Files.move
        // throw AtomicMoveNotSupportedException.
        Files.move(
                source.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
