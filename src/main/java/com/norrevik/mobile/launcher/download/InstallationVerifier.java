/*
 * Decides whether the installed game can be used as is, can be adopted, or has to be downloaded
 * again. The decision combines the recorded installed state with critical-file checks delegated to
 * CriticalFileRules. inspect only reads; adopt and validateAndRecord check the critical files with
 * verifyHashes set to true and then write a canonical state built from the manifest. That state,
 * saved under the game root, is what makes a later inspect return READY.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;
import android.util.Log;

import com.norrevik.mobile.launcher.GameRootProvider;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.download.model.GamePackage;

import java.io.File;
import java.io.IOException;

/**
 * Única fonte para decidir entre jogo pronto, adoção de instalação completa ou download.
 */
public final class InstallationVerifier {

    private static final String TAG = "BPGLauncher";

    public enum Status {
        READY, ADOPTION_REQUIRED, DOWNLOAD_REQUIRED
    }

    public static final class Result {
        public final Status status;
        public final InstalledGameState state;
        public final String reason;

        public Result(Status status, InstalledGameState state, String reason) {
            this.status = status;
            this.state = state;
            this.reason = reason;
        }
    }

    private final File gameRoot;
    private final InstalledGameStateStore stateStore;

    public InstallationVerifier(Context context) throws IOException {
        this(GameRootProvider.get(context));
    }

    InstallationVerifier(File gameRoot) {
        this.gameRoot = gameRoot;
        this.stateStore = new InstalledGameStateStore(gameRoot);
    }

    /**
     * READY needs a current state and passing critical files. When the files fail, the result is
     * DOWNLOAD_REQUIRED. When the files pass but the state is missing or stale, the result is
     * ADOPTION_REQUIRED. Both checks here use verifyHashes false.
     */
    public Result inspect(GameManifest manifest, String manifestSha256) throws IOException {
        InstalledGameState state = stateStore.read();
        if (isStateCurrent(state, manifest, manifestSha256)
                && validateCriticalFiles(manifest, false)) {
            return new Result(Status.READY, state, null);
        }
        if (!validateCriticalFiles(manifest, false)) {
            return new Result(Status.DOWNLOAD_REQUIRED, state, "critical-files-invalid");
        }
        return new Result(Status.ADOPTION_REQUIRED, state, null);
    }

    public InstalledGameState adopt(GameManifest manifest, String manifestSha256)
            throws IOException {
        // Adoption re-checks the critical files with verifyHashes true, which is stricter than
        // inspect. A failure throws, and no state is written.
        if (!validateCriticalFiles(manifest, true)) {
            throw new IOException("Existing installation failed critical file validation");
        }
        logAcceptedMutableFiles();
        // The state is derived from the manifest, not from the files on disk.
        InstalledGameState state = createCanonicalState(manifest, manifestSha256);
        stateStore.write(state);
        logCanonicalState(state);
        Log.i(TAG, "[InstallAdoption] result=success");
        return state;
    }

    public InstalledGameState validateAndRecord(GameManifest manifest, String manifestSha256)
            throws IOException {
        if (!validateCriticalFiles(manifest, true)) {
            throw new IOException("Installed critical file validation failed");
        }
        InstalledGameState state = createCanonicalState(manifest, manifestSha256);
        stateStore.write(state);
        logCanonicalState(state);
        return state;
    }

    public boolean validateCriticalFiles(GameManifest manifest, boolean verifyHashes)
            throws IOException {
        return CriticalFileRules.validateExisting(gameRoot, manifest, verifyHashes);
    }

    private static boolean isStateCurrent(InstalledGameState state, GameManifest manifest,
                                          String manifestSha256) {
        // Every field must match for the state to be current, and installationComplete must be
        // true. The manifest hash is compared case-insensitively.
        return state != null
                && state.installationComplete
                && manifest.releaseId.equals(state.releaseId)
                && manifest.filesVersion.equals(state.filesVersion)
                && manifestSha256.equalsIgnoreCase(state.manifestSha256);
    }

    static InstalledGameState createCanonicalState(GameManifest manifest, String manifestSha256) {
        InstalledGameState state = new InstalledGameState();
        state.releaseId = manifest.releaseId;
        state.filesVersion = manifest.filesVersion;
        state.manifestSha256 = manifestSha256;
        state.installedAt = System.currentTimeMillis();
        state.installationComplete = true;
        state.installedSize = manifest.totalInstalledSize;
        state.fileCount = expectedFileCount(manifest);
        return state;
    }

    private static void logCanonicalState(InstalledGameState state) {
        Log.i(TAG, "[InstallVerify] canonicalFileCount=" + state.fileCount
                + " canonicalInstalledSize=" + state.installedSize);
    }

    private static void logAcceptedMutableFiles() {
        // These fixed log lines record how the two named files are classified; the method checks
        // nothing itself.
        Log.i(TAG, "[InstallVerify] path=Adjustable.cfg classification=MUTABLE_RUNTIME result=accepted");
        Log.i(TAG, "[InstallVerify] path=SAMP/settings.ini classification=MANAGED_BY_LAUNCHER result=accepted");
    }

    /**
     * Each chunked file counts as one file, and each package adds its declared fileCount. For
     * example, packages with 100 and 50 files plus 3 chunked files give 153.
     */
    private static int expectedFileCount(GameManifest manifest) {
        int count = manifest.chunkedFiles.size();
        for (GamePackage item : manifest.packages) count += item.fileCount;
        return count;
    }
}
