package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.download.GameDownloadService;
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
        modifiedData.refresh();
    }

    @Override
    protected void onDestroy() {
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

    private void setUpGameFiles() {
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
                ModifiedDataRestoreAllService restoreAll = new ModifiedDataRestoreAllService();
                ModifiedDataRestoreAllService.Preview preview =
                        restoreAll.preview(new ModifiedDataManager(this).scanReadOnly());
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
                                    (d, w) -> confirmOfficialFilesRestore(restoreAll, preview))
                            .show();
                });
            } catch (IOException error) {
                runOnUiThread(() -> showModifiedDataError(R.string.modified_data_scan_error));
            }
        });
    }

    private void confirmOfficialFilesRestore(ModifiedDataRestoreAllService restoreAll,
                                             ModifiedDataRestoreAllService.Preview preview) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_restore_confirm_title)
                .setMessage(R.string.modified_data_restore_confirm_message)
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_restore_start, (d, w) -> {
                    // Personal and additional files are kept: the repair only replaces official ones.
                    restoreAll.confirm(preview, false);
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
     * A restore or package operation cut short is finished or undone from its journal; a repair
     * cut short is run again.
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
                        if (repairPending) GameDownloadService.startOfficialRepair(this);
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
    private boolean gameFilesReady = true;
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
