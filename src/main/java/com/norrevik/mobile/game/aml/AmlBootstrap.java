/*
 * Runs a once-per-process startup that loads a native core library from the app's own package and
 * then stages and loads mod plugins into it. It first checks availability, reads preferences to
 * decide on safe mode (forced after an earlier startup that did not complete), and honours the
 * enabled flag. The core is extracted into a private runtime directory, loaded, and given paths
 * and version data through native calls. Each candidate mod is then copied into that same
 * directory, rechecked and passed to the native loader. markStartupStarted is called before any
 * loading and markStartupCompleted in a finally block, so only a process that ends between them
 * skips the second call.
 */
package com.norrevik.mobile.game.aml;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.norrevik.mobile.DistributionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AmlBootstrap {
    private static final String TAG = "BPG-AML";
    /**
     * Passed to AmlPolicy.claimBootstrap; when the claim is refused, start returns before touching
     * preferences.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private AmlBootstrap() { }

    public static void start(Activity activity) {
        if (!AmlPolicy.claimBootstrap(STARTED)) {
            Log.i(TAG, "duplicate bootstrap ignored");
            return;
        }
        if (AmlAvailability.get(activity) != AmlAvailability.State.AVAILABLE) {
            return;
        }
        final AmlPreferences prefs = new AmlPreferences(activity);
        // Read before this run's markStartupStarted below, so it reflects the previous launch
        // rather than this one.
        final boolean previousIncomplete = prefs.hasIncompleteStartup();
        final boolean oneShot = prefs.consumeSafeModeOnce();
        if (previousIncomplete) {
            prefs.recordIncompleteStartup();
            Log.w(TAG, "incomplete previous startup; safe mode forced");
        }
        final boolean manualSafeMode = prefs.isPersistentSafeMode();
        final boolean safeMode = AmlPolicy.shouldForceSafeMode(
                manualSafeMode, oneShot, previousIncomplete, prefs.isRecoveryRequired());
        // A safe-mode launch returns here, before markStartupStarted, so it never writes a start
        // mark of its own.
        if (AmlAvailability.forStartup(AmlAvailability.State.AVAILABLE, safeMode)
                == AmlAvailability.State.SAFE_MODE_ONLY) {
            Log.i(TAG, oneShot ? "one-shot safe mode active" : "safe mode active");
            return;
        }
        // Only the enabled preference varies here; the other arguments are fixed for this call.
        if (!AmlPolicy.shouldStart(true, prefs.isEnabled(), false, false)) {
            Log.i(TAG, "disabled");
            return;
        }
        Log.i(TAG, "startup begin");
        // Written before any native work, so a crash inside the try block leaves the startup
        // recorded as incomplete.
        prefs.markStartupStarted();
        int loaded = 0;
        try {
            final AmlModRepository mods = new AmlModRepository(activity);
            mods.ensureReady();
            // The candidate list is built before the core is loaded, and external plugins are
            // included only when DistributionPolicy allows them.
            final List<AmlLoadCandidate> candidates =
                    mods.activeCandidates(DistributionPolicy.allowsExternalAmlPlugins());
            final File runtime = activity.getDir("aml-runtime", Context.MODE_PRIVATE);
            final File core = new File(runtime, "libAML.so");
            // Extracts lib/arm64-v8a/libAML.so from the APK; the ABI is fixed, so other device
            // ABIs fail here and land in the fallback catch.
            copyPackagedLibrary(activity, core, "arm64-v8a", "libAML.so");
            if (!AmlPolicy.isRegularCandidate(core)) {
                throw new IOException("invalid AML core");
            }
            // A load failure throws UnsatisfiedLinkError, an Error rather than an Exception, which
            // the outer Throwable catch still turns into the fallback path.
            System.load(core.getAbsolutePath());
            Log.i(TAG, "AML core loaded abi=arm64-v8a");

            final File source = activity.getExternalFilesDir(null);
            if (source == null) {
                throw new IOException("external files directory unavailable");
            }
            final File config = new File(source, "mods/config");
            // Parsed as (not a directory and mkdirs failed) or still not a directory. For example,
            // a plain file already at that path makes mkdirs fail, and this throws.
            if (!config.isDirectory() && !config.mkdirs() || !config.isDirectory()) {
                throw new IOException("AML config directory unavailable");
            }
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases fall back to the int
            // field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // Every directory argument ends with a slash, and a null versionName is sent as an
            // empty string.
            if (!nativeConfigureCore(
                    activity.getPackageName(),
                    withTrailingSlash(config),
                    withTrailingSlash(activity.getFilesDir()),
                    withTrailingSlash(source),
                    withTrailingSlash(new File(activity.getApplicationInfo().nativeLibraryDir)),
                    activity.getApplicationInfo().sourceDir,
                    packageInfo.versionName == null ? "" : packageInfo.versionName,
                    versionCode,
                    Build.VERSION.SDK_INT)) {
                throw new IOException("AMLInterface registration failed");
            }

            for (AmlLoadCandidate candidate : candidates) {
                // Written before the candidate is validated or loaded, so the stored id and hash
                // name the mod in progress if the process ends during it.
                prefs.setLastLoadedMod(candidate.id, candidate.sha256);
                try {
                    mods.validateCandidate(candidate);
                    final File staged = new File(runtime, candidate.file.getName());
                    copyAtomically(candidate.file, staged);
                    // Verified candidates are rechecked against their approved metadata; external
                    // ones have their hash recomputed on the staged copy, which catches a source
                    // file changed between listing and copying.
                    if (candidate.verified) {
                        mods.validateApprovedFile(staged, candidate.approved, runtime);
                    } else if (!candidate.sha256.equalsIgnoreCase(AmlPolicy.sha256(staged))) {
                        throw new IOException("SHA-256 changed during private staging");
                    }
                    Log.i(TAG, "plugin validation success id=" + candidate.id
                            + " trust=" + (candidate.verified ? "verified" : "external"));
                    final AmlApprovedMod metadata = candidate.approved;
                    // External candidates have no metadata, so empty strings go to the native
                    // side, and the verified flag becomes requireStrongValidation.
                    if (!nativeLoadPlugin(
                            staged.getAbsolutePath(),
                            "arm64-v8a",
                            candidate.id,
                            metadata == null ? "" : metadata.nativeGuid,
                            metadata == null ? "" : metadata.nativeName,
                            metadata == null ? "" : metadata.version,
                            metadata == null ? "" : metadata.author,
                            candidate.verified)) {
                        throw new IOException("AML rejected mod metadata or callback");
                    }
                    AmlRuntimeState.markLoaded(candidate.id);
                    prefs.clearPossibleFailure(candidate.id, candidate.sha256);
                    loaded++;
                    Log.i(TAG, "mod load success id=" + candidate.id);
                } catch (Throwable error) {
                    // One malformed or incompatible plugin does not stop later mods.
                    Log.e(TAG, "mod load rejected id=" + candidate.id + " reason=" + safeMessage(error));
                }
            }
            // Called once after the loop, even when no mod loaded.
            nativeFinalizePlugins();
            Log.i(TAG, "AML load success mods=" + loaded);
        } catch (Throwable error) {
            // Core failure is non-fatal: startup continues without AML.
            Log.e(TAG, "non-fatal fallback: " + safeMessage(error));
        } finally {
            // Runs after success and after the fallback catch alike; only an exit of the process
            // skips it.
            prefs.markStartupCompleted();
            Log.i(TAG, "startup completed");
        }
    }

    /**
     * Turns "/data/app/files" into "/data/app/files/", and leaves a path already ending in "/"
     * unchanged.
     */
    private static String withTrailingSlash(File file) {
        final String path = file.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Copies to "name.tmp" beside the target, syncs it to disk, then renames it over the target.
     * Keeping the temporary file in the same directory lets ATOMIC_MOVE succeed, so the target
     * path never holds a partial copy.
     */
    private static void copyAtomically(File source, File target) throws IOException {
        if (!source.isFile()) {
            throw new IOException("approved mod missing");
        }
        final File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(temporary)) {
            final byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Uses the same temporary-file, sync and atomic-rename sequence as copyAtomically, but reads
     * the bytes from an entry inside the installed APK.
     */
    private static void copyPackagedLibrary(
            Activity activity, File target, String abi, String libraryName) throws IOException {
        final String entryName = "lib/" + abi + "/" + libraryName;
        final File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (ZipFile zip = new ZipFile(activity.getApplicationInfo().sourceDir)) {
            final ZipEntry entry = zip.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                throw new IOException("packaged AML core missing");
            }
            try (InputStream input = zip.getInputStream(entry);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                final byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.getFD().sync();
            }
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static native boolean nativeConfigureCore(
            String packageName, String modDir, String dataDir, String basePath,
            String nativeLibDir, String apkPath, String versionName, long versionCode, int sdkVersion);
    private static native boolean nativeLoadPlugin(
            String pluginPath, String abi, String id, String nativeGuid, String nativeName,
            String version, String author, boolean requireStrongValidation);
    private static native void nativeFinalizePlugins();

    /**
     * Keeps each log entry on one line, and falls back to the class name, such as
     * "IllegalStateException", when there is no message.
     */
    private static String safeMessage(Throwable error) {
        final String message = error.getMessage();
        return message == null ? error.getClass().getSimpleName() : message.replace('\n', ' ');
    }
}
