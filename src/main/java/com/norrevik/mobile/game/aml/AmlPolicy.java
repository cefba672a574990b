/*
 * Static checks run before a native mod library is loaded. They test the file name pattern,
 * whether a path resolves inside a directory, whether a file is a regular file or a symbolic link,
 * whether the ELF header matches an Android ABI, and whether the file's SHA-256 matches. Boolean
 * combiners turn these and stored flags into safe-mode, load and start decisions. The class keeps
 * no state of its own; claimBootstrap only flips the AtomicBoolean its caller passes in.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

final class AmlPolicy {
    static final String ARMV7 = "armeabi-v7a";
    static final String ARM64 = "arm64-v8a";
    static final String AML_API = "1.4.1";

    private AmlPolicy() {
    }

    /**
     * Uses a full-string match: the name must be "lib", then at least one letter, digit, dot,
     * underscore or hyphen, then ".so", in at most 128 characters. "libabc.so" passes and "lib.so"
     * fails. The extra ".." test rejects names such as "lib..x.so" that the pattern alone allows.
     */
    static boolean hasSafeFilename(File file) {
        if (file == null) {
            return false;
        }
        String name = file.getName();
        return name.length() <= 128 && name.matches("lib[A-Za-z0-9._-]+\\.so") && !name.contains("..");
    }

    /**
     * Both paths are resolved, so symlinks and dot segments cannot escape the base. Requiring the
     * separator after the base means /data/lib2/x is not a child of /data/lib, and the directory
     * is not its own child.
     */
    static boolean isCanonicalChild(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String child = file.getCanonicalPath();
        return child.startsWith(base + File.separator);
    }

    static boolean isSymbolicLink(File file) {
        return file != null && Files.isSymbolicLink(file.toPath());
    }

    /**
     * isFile follows links, so the separate link test is what excludes a symlink that points at a
     * regular file.
     */
    static boolean isRegularCandidate(File file) {
        return file != null && file.isFile() && !isSymbolicLink(file);
    }

    /**
     * Only the caller that changes the flag from false to true gets true. Later or concurrent
     * callers get false, and so does a null flag.
     */
    static boolean claimBootstrap(AtomicBoolean claimed) {
        return claimed != null && claimed.compareAndSet(false, true);
    }

    /**
     * Twenty bytes are needed to reach the machine field at offsets 18-19. Byte 5 equal to 1 is
     * the little-endian data encoding that the machine decode below relies on.
     */
    static boolean hasExpectedElfHeader(byte[] header, String abi) {
        if (header == null || header.length < 20
                || header[0] != 0x7f
                || header[1] != 'E'
                || header[2] != 'L'
                || header[3] != 'F'
                || header[5] != 1) {
            return false;
        }

        // ELF class: 1 = 32 bits, 2 = 64 bits
        int elfClass = header[4] & 0xff;
        // Little-endian 16-bit read: bytes b7 00 give 0xb7, which is the ELF machine code for
        // AArch64. 0x28 is 32-bit ARM.
        int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
        if (ARMV7.equals(abi)) {
            return elfClass == 1 && machine == 0x28;
        }
        if (ARM64.equals(abi)) {
            return elfClass == 2 && machine == 0xb7;
        }
        // Any other ABI string, or a null one, is rejected.
        return false;
    }

    /**
     * A null or empty expected hash fails without reading the file. The comparison ignores case
     * because sha256 returns lowercase hex.
     */
    static boolean hashMatches(File file, String expected) throws IOException {
        return expected != null
                && !expected.isEmpty()
                && expected.equalsIgnoreCase(sha256(file));
    }

    /**
     * Streams the file in 32 KiB chunks, so memory use does not grow with file size. The result is
     * 64 lowercase hex characters.
     */
    static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            try (InputStream input = Files.newInputStream(file.toPath())) {
                for (int size; (size = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, size);
                }
            }
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking yields 0..255, so each byte becomes exactly two digits; for example, -1
                // becomes "ff".
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * True when a startup was marked as begun but never marked completed.
     */
    static boolean isIncompleteStartup(boolean started, boolean completed) {
        return started && !completed;
    }

    /**
     * Any one source on its own forces safe mode.
     */
    static boolean shouldForceSafeMode(
            boolean persistent,
            boolean once,
            boolean recoveryRequired,
            boolean incompleteStartup
    ) {
        return persistent || once || recoveryRequired || incompleteStartup;
    }

    /**
     * Every gate must hold. The last two are alternatives, so either a matching hash or a location
     * inside the library directory is enough.
     */
    static boolean shouldLoadMod(
            boolean enabled,
            boolean safeMode,
            boolean releaseConsent,
            boolean hasAbiLibrary,
            boolean sha256Match,
            boolean insideLibraryDirectory
    ) {
        return enabled
                && !safeMode
                && releaseConsent
                && hasAbiLibrary
                && (sha256Match || insideLibraryDirectory);
    }

    static boolean shouldStart(
            boolean enabled,
            boolean releaseConsent,
            boolean safeMode,
            boolean recoveryRequired
    ) {
        return enabled && releaseConsent && !safeMode && !recoveryRequired;
    }
}
