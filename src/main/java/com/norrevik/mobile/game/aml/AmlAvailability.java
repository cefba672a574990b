/*
 * Decides whether the AML native loader can run on this device and reports the result as a State.
 * get gathers the live facts (arm64-v8a in the device ABI list, a 64-bit process, and a non-empty
 * libAML.so inside the installed APK) and passes them to evaluate. evaluate depends only on its
 * arguments, so each combination can be checked directly. forStartup then applies a safe-mode
 * restriction on top of that result.
 */
package com.norrevik.mobile.game.aml;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AmlAvailability {
    public enum State {
        AVAILABLE,
        UNSUPPORTED_ABI,
        LIBRARY_MISSING,
        DISABLED_BY_BUILD,
        SAFE_MODE_ONLY
    }

    private static final String ARM64 = "arm64-v8a";
    private static final String LIBRARY_ENTRY = "lib/arm64-v8a/libAML.so";

    private AmlAvailability() {
    }

    public static State get(Context context) {
        // The build flag is passed as true, so this path never returns DISABLED_BY_BUILD.
        return evaluate(true,
                Arrays.asList(Build.SUPPORTED_ABIS).contains(ARM64),
                android.os.Process.is64Bit(),
                hasPackagedLibrary(context));
    }

    static State evaluate(boolean supportedByBuild, boolean arm64Listed, boolean running64Bit,
            boolean libraryPresent) {
        // Checks run in priority order, so a device that fails several reports only the first; for
        // example, a 32-bit process with the library also missing yields UNSUPPORTED_ABI.
        if (!supportedByBuild) return State.DISABLED_BY_BUILD;
        if (!arm64Listed || !running64Bit) return State.UNSUPPORTED_ABI;
        if (!libraryPresent) return State.LIBRARY_MISSING;
        return State.AVAILABLE;
    }

    static State forStartup(State base, boolean safeModeOnly) {
        // Only AVAILABLE is downgraded; any failure state passes through unchanged.
        return base == State.AVAILABLE && safeModeOnly ? State.SAFE_MODE_ONLY : base;
    }

    private static boolean hasPackagedLibrary(Context context) {
        try (ZipFile archive = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = archive.getEntry(LIBRARY_ENTRY);
            // ZipEntry.getSize returns -1 when the size is unknown, which counts as missing here
            // just like an empty or directory entry.
            return entry != null && !entry.isDirectory() && entry.getSize() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
