package com.norrevik.mobile.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.download.GameDownloadProgress;
import com.norrevik.mobile.launcher.download.GameDownloadService;
import com.norrevik.mobile.launcher.download.GameManifestRepository;
import com.norrevik.mobile.launcher.download.InstallationStorage;
import com.norrevik.mobile.launcher.download.InstallationVerifier;
import com.norrevik.mobile.launcher.download.LauncherState;
import com.norrevik.mobile.launcher.download.LauncherStorageRecovery;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataMode;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataQuickScanResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataRestoreAllService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher screen the system opens. */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        setUpHome();
        setUpServers();
        setUpGameFiles();
        setUpAppUpdate();
        setUpModifiedData();
        setUpAml();
        setUpMonetLoader();
        findViewById(R.id.launcher_play).setOnClickListener(view -> play());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GameDownloadService.isRunning()) showGameFiles(GameDownloadService.getLatestProgress());
        modifiedData.refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(gameFilesReceiver);
        gameFilesExecutor.shutdownNow();
        modifiedData.destroy();
        modifiedDataExecutor.shutdownNow();
        super.onDestroy();
    }

    // ---- Home: terms gate, navigation, nickname, game settings, version ----

    private void setUpHome() {
    }

    // ---- Servers: official and favourite servers, selection, status ----

    private void setUpServers() {
    }

    // ---- Game files: install, update, repair, recovery ----

    /**
     * Start of the text of ModifiedDataInstallGuard's RepairConfirmationRequiredException, which
     * the service publishes as a download error; the changed file's path follows it.
     */
    private static final String REPAIR_CONFIRMATION = "Repair confirmation required for ";
    private final ExecutorService gameFilesExecutor = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver gameFilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showGameFiles(new GameDownloadProgress(
                    LauncherState.valueOf(intent.getStringExtra(GameDownloadService.EXTRA_STATE)),
                    intent.getStringExtra(GameDownloadService.EXTRA_DETAIL),
                    intent.getLongExtra(GameDownloadService.EXTRA_COMPLETED, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_TOTAL, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_SPEED, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_ETA, -1L),
                    intent.getStringExtra(GameDownloadService.EXTRA_ERROR)));
        }
    };
    private LauncherAnimations gameFilesAnimations;
    private TextView gameFilesStatus;
    private ProgressBar gameFilesProgress;
    private TextView gameFilesDetails;
    private MaterialButton gameFilesAction;
    private MaterialButton gameFilesRepair;

    private void setUpGameFiles() {
        gameFilesAnimations = new LauncherAnimations(this);
        gameFilesStatus = findViewById(R.id.launcher_status);
        gameFilesProgress = findViewById(R.id.launcher_download_progress);
        gameFilesDetails = findViewById(R.id.launcher_download_details);
        ViewGroup block = findViewById(R.id.launcher_install_block);
        gameFilesAction = gameFilesButton(block);
        gameFilesRepair = gameFilesButton(block);
        gameFilesRepair.setText(R.string.launcher_repair_files);
        gameFilesRepair.setOnClickListener(view -> GameDownloadService.startOfficialRepair(this));
        registerReceiver(gameFilesReceiver, new IntentFilter(GameDownloadService.ACTION_PROGRESS),
                RECEIVER_NOT_EXPORTED);
        // A download already under way is shown by onResume instead of being checked again.
        if (!GameDownloadService.isRunning()) checkGameFiles();
    }

    /** Fetches the manifest and inspects the installed files on a worker thread. */
    private void checkGameFiles() {
        showGameFiles(gameFilesState(LauncherState.CHECKING_FILES));
        gameFilesExecutor.execute(() -> {
            GameManifestRepository.Result fetched;
            try {
                fetched = new GameManifestRepository(this).fetch();
            } catch (IOException offline) {
                onGameFilesUi(() -> showGameFiles(gameFilesState(LauncherState.NO_CONNECTION)));
                return;
            }
            GameManifest manifest = fetched.manifest;
            try {
                InstallationVerifier verifier = new InstallationVerifier(this);
                InstallationVerifier.Status status =
                        verifier.inspect(manifest, fetched.sha256).status;
                if (status == InstallationVerifier.Status.ADOPTION_REQUIRED) {
                    onGameFilesUi(() -> showGameFiles(
                            gameFilesState(LauncherState.ADOPTING_EXISTING_INSTALLATION)));
                    try {
                        verifier.adopt(manifest, fetched.sha256);
                        status = InstallationVerifier.Status.READY;
                    } catch (IOException invalid) {
                        // Files that fail the full hash check are downloaded again.
                        status = InstallationVerifier.Status.DOWNLOAD_REQUIRED;
                    }
                }
                if (status == InstallationVerifier.Status.READY) {
                    onGameFilesUi(() -> showGameFiles(gameFilesState(LauncherState.READY)));
                    return;
                }
                long required = InstallationStorage.requiredFreeBytes(manifest);
                long available = InstallationStorage.availableBytes(GameRootProvider.get(this));
                onGameFilesUi(() ->
                        askGameDownload(manifest.totalDownloadSize, required, available));
            } catch (IOException storage) {
                onGameFilesUi(() ->
                        showGameFiles(gameFilesState(LauncherState.STORAGE_ACCESS_ERROR)));
            }
        });
    }

    private void askGameDownload(long download, long required, long available) {
        showGameFiles(gameFilesState(LauncherState.DOWNLOAD_REQUIRED));
        gameFilesAnimations.animateDialog(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_download_confirmation_title)
                .setMessage(getString(R.string.launcher_download_confirmation,
                        Formatter.formatFileSize(this, download),
                        Formatter.formatFileSize(this, required),
                        Formatter.formatFileSize(this, available)))
                .setNegativeButton(R.string.launcher_download_cancel, null)
                .setPositiveButton(R.string.launcher_download_confirm,
                        (dialog, which) -> GameDownloadService.start(this))
                .show());
    }

    /** An install stopped before replacing a file the user changed: asks before replacing it. */
    private void askGameFilesRepair(String message) {
        gameFilesAnimations.animateDialog(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_repair_files)
                .setMessage(message)
                .setNegativeButton(R.string.launcher_download_cancel, null)
                .setPositiveButton(R.string.launcher_repair_files,
                        (dialog, which) -> GameDownloadService.start(this, true))
                .show());
    }

    /** The recovery-required state: drops the launcher's temporary files, then downloads again. */
    private void restartGameDownload() {
        gameFilesExecutor.execute(() -> {
            try {
                LauncherStorageRecovery.resetTemporaryFiles(this);
                GameDownloadService.start(this);
            } catch (IOException inaccessible) {
                onGameFilesUi(() ->
                        showGameFiles(gameFilesState(LauncherState.STORAGE_ACCESS_ERROR)));
            }
        });
    }

    /** Shows a state of the game files, its progress and its action; Play only while READY. */
    private void showGameFiles(GameDownloadProgress progress) {
        LauncherState state = progress.state;
        // The failure states are the ones after READY in LauncherState.
        boolean failed = state.compareTo(LauncherState.READY) > 0;
        boolean busy = !failed && state != LauncherState.READY
                && state != LauncherState.DOWNLOAD_REQUIRED;
        boolean repairAsked = state == LauncherState.DOWNLOAD_ERROR
                && progress.error.startsWith(REPAIR_CONFIRMATION);
        String text;
        if (repairAsked) {
            text = getString(R.string.launcher_status_repair_required,
                    progress.error.substring(REPAIR_CONFIRMATION.length()));
        } else if (state == LauncherState.INSUFFICIENT_SPACE) {
            // The detail is "required:available".
            String[] space = progress.detail.split(":");
            text = getString(R.string.launcher_status_space_error,
                    Formatter.formatFileSize(this, Long.parseLong(space[0])),
                    Formatter.formatFileSize(this, Long.parseLong(space[1])));
        } else {
            text = getString(gameFilesStatusText(state));
        }
        gameFilesAnimations.animateText(gameFilesStatus, text, ContextCompat.getColor(this, failed
                ? R.color.bpg_error
                : state == LauncherState.READY ? R.color.bpg_success : R.color.bpg_text_primary));
        gameFilesAnimations.animateVisibility(findViewById(R.id.launcher_status_progress), busy);
        boolean counting = busy && progress.totalBytes > 0;
        gameFilesAnimations.animateVisibility(gameFilesProgress, counting);
        gameFilesAnimations.animateVisibility(gameFilesDetails, counting);
        if (counting) {
            gameFilesAnimations.animateProgress(gameFilesProgress, progress.percent());
            String details = Formatter.formatFileSize(this, progress.bytesCompleted) + " / "
                    + Formatter.formatFileSize(this, progress.totalBytes) + " · "
                    + Formatter.formatFileSize(this, progress.bytesPerSecond) + "/s";
            if (progress.etaSeconds >= 0) {
                details += " · " + DateUtils.formatElapsedTime(progress.etaSeconds);
            }
            gameFilesDetails.setText(details);
        }
        int action = R.string.launcher_retry;
        View.OnClickListener onAction = view -> GameDownloadService.start(this);
        if (state == LauncherState.DOWNLOAD_REQUIRED) {
            action = R.string.launcher_download;
        } else if (state == LauncherState.NO_CONNECTION) {
            onAction = view -> checkGameFiles();
        } else if (repairAsked) {
            onAction = view -> askGameFilesRepair(text);
        } else if (state == LauncherState.INSTALL_ERROR) {
            action = R.string.launcher_restart_download;
            onAction = view -> restartGameDownload();
        }
        gameFilesAction.setText(action);
        gameFilesAction.setOnClickListener(onAction);
        gameFilesAnimations.animateVisibility(gameFilesAction,
                failed || state == LauncherState.DOWNLOAD_REQUIRED);
        gameFilesAnimations.animateVisibility(gameFilesRepair, failed || state == LauncherState.READY);
        gameFilesReady = state == LauncherState.READY;
        refreshPlayEnabled();
        if (repairAsked) askGameFilesRepair(text);
    }

    private static int gameFilesStatusText(LauncherState state) {
        switch (state) {
            case FETCHING_MANIFEST: return R.string.launcher_status_fetching;
            case ADOPTING_EXISTING_INSTALLATION: return R.string.launcher_status_adopting;
            case DOWNLOAD_REQUIRED: return R.string.launcher_status_download_required;
            case DOWNLOADING: return R.string.launcher_status_downloading;
            case VERIFYING_OBJECT: return R.string.launcher_status_verifying;
            case EXTRACTING_PACKAGE: return R.string.launcher_status_extracting;
            case ASSEMBLING_FILE: return R.string.launcher_status_assembling;
            case VALIDATING_INSTALLATION: return R.string.launcher_status_validating;
            case FINALIZING: return R.string.launcher_status_finalizing;
            case READY: return R.string.launcher_status_ready;
            case NO_CONNECTION: return R.string.launcher_status_no_connection;
            case STORAGE_ACCESS_ERROR: return R.string.launcher_status_storage_error;
            case MANIFEST_ERROR:
            case DOWNLOAD_ERROR: return R.string.launcher_status_download_error;
            case HASH_ERROR: return R.string.launcher_status_hash_error;
            case EXTRACTION_ERROR: return R.string.launcher_status_install_error;
            case INSTALL_ERROR: return R.string.launcher_status_recovery_required;
            default: return R.string.launcher_status_checking;
        }
    }

    private static GameDownloadProgress gameFilesState(LauncherState state) {
        return new GameDownloadProgress(state, "", 0L, 0L, 0L, -1L, "");
    }

    private void onGameFilesUi(Runnable action) {
        runOnUiThread(() -> {
            // The worker can finish after the launcher has closed.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }

    private MaterialButton gameFilesButton(ViewGroup block) {
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setAllCaps(false);
        button.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        block.addView(button, params);
        return button;
    }

    // ---- App update, permissions and storage ----

    private void setUpAppUpdate() {
    }

    // ---- Modified data ----

    private ModifiedDataUiIntegration modifiedData;
    /** One worker for the restore preview and the check before Play, so they never overlap. */
    private final ExecutorService modifiedDataExecutor = Executors.newSingleThreadExecutor();

    private void setUpModifiedData() {
        modifiedData = BuildModifiedDataIntegration.install(this, findViewById(R.id.settings_modified_data));
    }

    /**
     * Called by the card: a read-only scan, its restore-all preview, the user's confirmation, then
     * the official repair, which replaces the modified and missing official files.
     */
    public void requestOfficialFilesRestore() {
        modifiedDataExecutor.execute(() -> {
            try {
                ModifiedDataRestoreAllService.Preview preview = new ModifiedDataRestoreAllService()
                        .preview(new ModifiedDataManager(this).scanReadOnly());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.modified_data_restore_preview_title)
                            .setMessage(getString(R.string.modified_data_restore_preview_message,
                                    preview.officialFilesToRestore, preview.modifiedFilesToReplace,
                                    preview.missingFilesToDownload, preview.personalFilesPreserved,
                                    preview.additionalFilesPreserved))
                            .setNegativeButton(R.string.modified_data_cancel_action, null)
                            .setPositiveButton(R.string.modified_data_restore_confirm,
                                    (d, w) -> confirmOfficialFilesRestore())
                            .show();
                });
            } catch (IOException error) {
                runOnUiThread(() -> showModifiedDataError(R.string.modified_data_scan_error));
            }
        });
    }

    /** Personal and additional files are kept: the repair only replaces official ones. */
    private void confirmOfficialFilesRestore() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_restore_confirm_title)
                .setMessage(R.string.modified_data_restore_confirm_message)
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_restore_start, (d, w) -> {
                    GameDownloadService.startOfficialRepair(this);
                    Toast.makeText(this, R.string.modified_data_recovery_progress, Toast.LENGTH_LONG).show();
                })
                .show();
    }

    /**
     * Play goes through here: the quick scan holds the game back while a required file is missing,
     * a critical file is damaged or an operation was left pending, and warns of known changes in
     * official-only mode.
     */
    private void startGameAfterModifiedDataCheck() {
        modifiedDataExecutor.execute(() -> {
            try {
                ModifiedDataManager manager = new ModifiedDataManager(this);
                ModifiedDataQuickScanResult result = manager.quickScan();
                boolean warnChanges = result.knownModified > 0
                        && new ModifiedDataPreferences(this).mode() == ModifiedDataMode.OFFICIAL_ONLY;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (result.restorePending || result.repairPending || result.packageOperationPending) {
                        offerModifiedDataRecovery(manager, result.repairPending);
                    } else if (result.blocksGame()) {
                        List<String> files = new ArrayList<>(result.missingRequired);
                        files.addAll(result.invalidCritical);
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.modified_data_repair_required_title)
                                .setMessage(getString(R.string.modified_data_repair_required_message,
                                        TextUtils.join("\n", files)))
                                .setNegativeButton(R.string.modified_data_cancel_action, null)
                                .setPositiveButton(R.string.modified_data_restore_official,
                                        (d, w) -> GameDownloadService.startOfficialRepair(this))
                                .show();
                    } else if (warnChanges) {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.modified_data_changes_before_play_title)
                                .setMessage(getString(R.string.modified_data_changes_before_play_message,
                                        result.knownModified))
                                .setNegativeButton(R.string.modified_data_view_changes, (d, w) ->
                                        startActivity(new Intent(this, ModifiedDataChangesActivity.class)))
                                .setNeutralButton(R.string.modified_data_restore_official,
                                        (d, w) -> requestOfficialFilesRestore())
                                .setPositiveButton(R.string.modified_data_continue_play, (d, w) -> startGame())
                                .show();
                    } else {
                        startGame();
                    }
                });
            } catch (IOException error) {
                runOnUiThread(() -> showModifiedDataError(R.string.modified_data_scan_error));
            }
        });
    }

    /**
     * A restore or package operation cut short is finished or undone from its journal, then Play's
     * check runs again; a repair cut short is run again.
     */
    private void offerModifiedDataRecovery(ModifiedDataManager manager, boolean repairPending) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_recovery_required_title)
                .setMessage(R.string.modified_data_recovery_required_message)
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_recovery_start, (d, w) -> modifiedDataExecutor.execute(() -> {
                    try {
                        manager.restoreService().recoverPendingRestore();
                        new ModifiedDataPackageService(this, manager).recoverPending();
                        if (!repairPending) {
                            runOnUiThread(this::startGameAfterModifiedDataCheck);
                            return;
                        }
                        GameDownloadService.startOfficialRepair(this);
                        runOnUiThread(() -> Toast.makeText(this, R.string.modified_data_recovery_progress,
                                Toast.LENGTH_LONG).show());
                    } catch (IOException error) {
                        runOnUiThread(() -> showModifiedDataError(R.string.modified_data_restore_error));
                    }
                }))
                .show();
    }

    private void showModifiedDataError(int message) {
        if (isFinishing() || isDestroyed()) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_package_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.modified_data_done, null)
                .show();
    }

    // ---- AML mods ----

    private void setUpAml() {
    }

    // ---- MonetLoader scripts ----

    private void setUpMonetLoader() {
    }

    // ---- Play ----

    /** Set by the game-files section: Play needs the game's files ready. */
    private boolean gameFilesReady;
    /** Set by the app-update section: a required update holds Play back. */
    private boolean updateRequired;

    private void refreshPlayEnabled() {
        findViewById(R.id.launcher_play).setEnabled(gameFilesReady && !updateRequired);
    }

    private void play() {
        startGameAfterModifiedDataCheck();
    }

    private void startGame() {
        startActivity(new Intent(this, SAMP.class));
    }
}
