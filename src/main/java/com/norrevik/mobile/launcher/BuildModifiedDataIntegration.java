/*
 * Builds the launcher card for game data that may differ from the official files. It holds a
 * switch that allows modified data, a file scan with progress and counts, and buttons that open
 * the change and package screens, request an official restore, or export a diagnostic JSON.
 * install clears the host and hands it to a Controller, which the caller keeps as a
 * ModifiedDataUiIntegration: refresh re-reads the allow flag, and destroy cancels a running scan
 * and stops the export thread. Scans and exports run off the UI thread and post back with
 * runOnUiThread. Their completion callbacks skip their view updates once the activity is finishing
 * or destroyed.
 */
package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataDiagnosticService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataDiagnosticSharing;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataScanResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataScanner;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataUiState;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BuildModifiedDataIntegration {
    private BuildModifiedDataIntegration() {}

    /**
     * The caller owns the returned integration and must call destroy on it, or the export thread
     * keeps running.
     */
    static ModifiedDataUiIntegration install(LauncherActivity activity, ViewGroup host) {
        host.removeAllViews();
        host.setVisibility(View.VISIBLE);
        Controller controller = new Controller(activity, host);
        controller.install();
        return controller;
    }

    private static final class Controller implements ModifiedDataUiIntegration {
        private final LauncherActivity activity;
        private final ViewGroup host;
        /**
         * A single worker thread, so diagnostic exports run one at a time in submission order. It
         * is shut down in destroy.
         */
        private final ExecutorService diagnosticExecutor = Executors.newSingleThreadExecutor();
        /**
         * Assigned in install. If the ModifiedDataManager constructor throws, manager stays null
         * and no listener that uses it is attached.
         */
        private ModifiedDataPreferences preferences;
        private ModifiedDataManager manager;
        /**
         * The current scan, or null before the first scan and after a user cancel. isDone tells a
         * finished scan from a running one.
         */
        private ModifiedDataScanner.ScanTask task;
        private SwitchMaterial allowModified;
        private TextView description;
        private TextView mode;
        private TextView state;
        private TextView counts;
        /**
         * True only while bindMode pushes stored state into the switch, so the switch listener
         * ignores those changes made by code.
         */
        private boolean binding;

        Controller(LauncherActivity activity, ViewGroup host) {
            this.activity = activity;
            this.host = host;
        }

        /**
         * All views are built before preferences and manager are created. If the manager fails,
         * the card still shows the manifest error with scan, changes and restore disabled.
         */
        void install() {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(20), dp(16), dp(20), dp(16));
            card.setBackgroundResource(R.drawable.launcher_card_background);
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = dp(16);
            host.addView(card, cardParams);

            card.addView(text(R.string.modified_data_title, 18, true, R.color.bpg_text_primary));
            allowModified = new SwitchMaterial(activity);
            allowModified.setText(R.string.modified_data_allow_switch);
            allowModified.setTextColor(ContextCompat.getColor(activity, R.color.bpg_text_primary));
            allowModified.setContentDescription(allowModified.getText());
            card.addView(allowModified, marginTop(8));

            description = text(R.string.modified_data_official_description, 13, false, R.color.bpg_text_secondary);
            mode = text(R.string.modified_data_mode_official, 14, true, R.color.bpg_text_primary);
            state = text(R.string.modified_data_verification_required, 14, false, R.color.bpg_text_secondary);
            counts = text(R.string.modified_data_counts_pending, 13, false, R.color.bpg_text_secondary);
            card.addView(description, marginTop(4));
            card.addView(mode, marginTop(10));
            card.addView(state, marginTop(4));
            card.addView(counts, marginTop(4));

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.VERTICAL);
            actions.setGravity(Gravity.END);
            card.addView(actions, marginTop(12));
            MaterialButton scan = button(R.string.modified_data_scan);
            MaterialButton changes = button(R.string.modified_data_view_changes);
            MaterialButton restore = button(R.string.modified_data_restore_official);
            // Lets the longer restore label wrap to two lines at 14 sp instead of being cut off.
            restore.setMaxLines(2);
            restore.setTextSize(14);
            actions.addView(scan, buttonParams(0));
            actions.addView(changes, buttonParams(8));
            actions.addView(restore, buttonParams(8));
            LinearLayout packages = new LinearLayout(activity);
            packages.setOrientation(LinearLayout.VERTICAL);
            packages.setGravity(Gravity.END);
            card.addView(packages, marginTop(8));
            MaterialButton importPackage = button(R.string.modified_package_import);
            MaterialButton managePackages = button(R.string.modified_package_installed_list);
            packages.addView(importPackage, buttonParams(0));
            packages.addView(managePackages, buttonParams(8));
            card.addView(text(R.string.modified_data_diagnostics_title, 14, true,
                    R.color.bpg_text_secondary), marginTop(14));
            MaterialButton globalDiagnostic = button(R.string.modified_data_export_global);
            card.addView(globalDiagnostic, marginTop(8));

            preferences = new ModifiedDataPreferences(activity);
            try {
                manager = new ModifiedDataManager(activity);
            } catch (IOException ignored) {
                // Returning here skips bindMode and every setOnClickListener call. The switch
                // stays unchecked with the official mode text, and no button reacts to taps.
                state.setText(R.string.modified_data_manifest_error);
                scan.setEnabled(false);
                changes.setEnabled(false);
                restore.setEnabled(false);
                return;
            }
            // Runs before the switch listener exists, so showing the initial stored state is not
            // treated as a user toggle.
            bindMode();
            allowModified.setOnCheckedChangeListener((button, checked) -> {
                if (binding) return;
                // Off disables without restoring files. On, with current consent, allows directly.
                // On, without consent, asks first, and the switch stays checked until the dialog
                // resyncs it.
                if (!checked) {
                    disableWithoutRestore();
                } else if (preferences.hasCurrentConsent()) {
                    preferences.allowAfterConsent();
                    bindMode();
                } else {
                    confirmEnable();
                }
            });
            scan.setOnClickListener(v -> {
                // A second press while a scan runs cancels it and clears task. Late progress posts
                // are then dropped by the null check in startScan, and the texts reset to the
                // unverified state.
                if (task != null && !task.isDone()) {
                    task.cancel();
                    task = null;
                    scan.setText(R.string.modified_data_scan);
                    state.setText(R.string.modified_data_verification_required);
                    counts.setText(R.string.modified_data_counts_pending);
                    return;
                }
                startScan(scan);
            });
            changes.setOnClickListener(v -> openChanges());
            restore.setOnClickListener(v -> activity.requestOfficialFilesRestore());
            importPackage.setOnClickListener(v -> openPackages());
            managePackages.setOnClickListener(v -> openPackages());
            globalDiagnostic.setOnClickListener(v -> exportGlobalDiagnostic(globalDiagnostic));
        }

        /**
         * Every exit ends in bindMode: cancel, allow, or a back or outside dismissal through the
         * cancel listener. The switch therefore snaps back to the stored flag unless
         * allowAfterConsent stored it.
         */
        private void confirmEnable() {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.modified_data_consent_title)
                    .setMessage(R.string.modified_data_consent_message)
                    .setNegativeButton(R.string.modified_data_cancel_action, (d, w) -> bindMode())
                    .setPositiveButton(R.string.modified_data_allow_action, (d, w) -> {
                        preferences.allowAfterConsent();
                        bindMode();
                    })
                    .setOnCancelListener(d -> bindMode())
                    .show();
        }

        /**
         * The flag is cleared and the views are resynced before the dialog opens. The dialog then
         * offers the changes screen or an official restore. Choosing done leaves the files as they
         * are.
         */
        private void disableWithoutRestore() {
            preferences.disableWithoutRestoring();
            bindMode();
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.modified_data_disabled_title)
                    .setMessage(R.string.modified_data_disabled_message)
                    .setPositiveButton(R.string.modified_data_done, null)
                    .setNeutralButton(R.string.modified_data_view_changes,
                            (d, w) -> openChanges())
                    .setNegativeButton(R.string.modified_data_restore_official,
                            (d, w) -> activity.requestOfficialFilesRestore())
                    .show();
        }

        /**
         * Copies the stored allow flag into the switch, mode and description. setChecked fires the
         * listener only when the value changes, and binding makes that listener return at once.
         */
        private void bindMode() {
            binding = true;
            boolean allowed = preferences.isAllowed();
            allowModified.setChecked(allowed);
            mode.setText(allowed ? R.string.modified_data_mode_allowed : R.string.modified_data_mode_official);
            description.setText(allowed ? R.string.modified_data_allowed_description
                    : R.string.modified_data_official_description);
            binding = false;
        }

        private void openChanges() {
            activity.startActivity(new Intent(activity, ModifiedDataChangesActivity.class));
        }

        private void openPackages() {
            activity.startActivity(new Intent(activity, ModifiedDataPackageManagerActivity.class));
        }

        /**
         * The button stays disabled during the export, so it cannot be tapped again until the UI
         * callback re-enables it. That does not happen if the activity is already finishing or
         * destroyed.
         */
        private void exportGlobalDiagnostic(MaterialButton trigger) {
            trigger.setEnabled(false);
            trigger.setText(R.string.modified_data_exporting);
            diagnosticExecutor.execute(() -> {
                try {
                    // writeGlobalJson returns the written file, which is then shared with the
                    // application/json type.
                    File output = new ModifiedDataDiagnosticService(activity, manager).writeGlobalJson();
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        trigger.setEnabled(true);
                        trigger.setText(R.string.modified_data_export_global);
                        ModifiedDataDiagnosticSharing.share(activity, output, "application/json");
                    });
                } catch (IOException error) {
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        trigger.setEnabled(true);
                        trigger.setText(R.string.modified_data_export_global);
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(R.string.modified_package_error_title)
                                .setMessage(R.string.modified_data_export_error)
                                .setPositiveButton(R.string.modified_data_done, null)
                                .show();
                    });
                }
            });
        }

        /**
         * Repeats the caller's check, so a direct call cannot start a second scan while one is
         * running.
         */
        private void startScan(MaterialButton button) {
            if (task != null && !task.isDone()) return;
            button.setText(R.string.modified_data_cancel);
            state.setText(R.string.modified_data_scanning);
            try {
                task = manager.scanner().scanAsync((current, total, path) -> {
                    // Throttles UI posts to every 8th file and the last one. If the callback
                    // reports 1 to 20, the counts update at 8, 16 and 20.
                    if (current != total && current % 8 != 0) return;
                    // A post that arrives after the scan was cancelled is dropped.
                    activity.runOnUiThread(() -> {
                        if (task != null) counts.setText(activity.getString(
                                R.string.modified_data_scan_progress, current, total));
                    });
                }, (result, error) -> activity.runOnUiThread(() -> {
                    // The label resets even when the activity is going away. The state and counts
                    // updates after it are skipped in that case.
                    button.setText(R.string.modified_data_scan);
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (error != null || result == null) {
                        state.setText(R.string.modified_data_scan_error);
                    } else if (result.cancelled) {
                        // A cancelled scan checked only part of the files.
                        state.setText(R.string.modified_data_verification_required);
                    } else {
                        bindResult(result);
                    }
                }), true);
            } catch (IOException ignored) {
                button.setText(R.string.modified_data_scan);
                state.setText(R.string.modified_data_scan_error);
            }
        }

        private void bindResult(ModifiedDataScanResult result) {
            // The backup size comes from manager.backups().totalBytes() and is shown through
            // Formatter.formatFileSize.
            ModifiedDataUiState uiState = ModifiedDataUiState.from(result, manager.backups().totalBytes());
            switch (uiState.state) {
                case ORIGINAL: state.setText(R.string.modified_data_original); break;
                case MISSING_FILES: state.setText(R.string.modified_data_missing); break;
                case MODIFIED:
                    // Modified files read as allowed changes when modified data is currently
                    // allowed, and as unexpected changes otherwise.
                    state.setText(preferences.isAllowed()
                            ? R.string.modified_data_allowed_detected : R.string.modified_data_modified);
                    break;
                // Any state other than the three named above shows verification required.
                default:
                    state.setText(R.string.modified_data_verification_required);
                    break;
            }
            // Argument order is modified, missing, additional, critical, then backup size, and it
            // must match the placeholders in the format string.
            counts.setText(activity.getString(R.string.modified_data_counts,
                    uiState.modified, uiState.missing, uiState.additional,
                    uiState.critical, Formatter.formatFileSize(activity, uiState.backupBytes)));
        }

        /**
         * Rebinds only the switch and mode texts. Scan state and counts are left as they are.
         */
        @Override public void refresh() { bindMode(); }
        @Override public void destroy() {
            // Cancels only a running scan. shutdownNow interrupts an export in progress, while UI
            // callbacks already posted still run their own activity checks.
            if (task != null && !task.isDone()) task.cancel();
            diagnosticExecutor.shutdownNow();
        }
        /**
         * Same outlined, non-capitalized style as the AML card's buttons, with the label as
         * content description.
         */
        private MaterialButton button(int text) {
            MaterialButton button = new MaterialButton(activity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(text);
            button.setAllCaps(false);
            button.setContentDescription(button.getText());
            return button;
        }
        private TextView text(int value, int sp, boolean bold, int color) {
            TextView text = new TextView(activity);
            text.setText(value);
            text.setTextSize(sp);
            text.setTextColor(ContextCompat.getColor(activity, color));
            if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return text;
        }
        private LinearLayout.LayoutParams marginTop(int dp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(dp);
            return params;
        }
        /**
         * Full-width, 48 dp tall stacked button. topDp sets the gap to the previous one, 0 for the
         * first.
         */
        private LinearLayout.LayoutParams buttonParams(int topDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            params.topMargin = dp(topDp);
            return params;
        }
        /**
         * Rounds dp times density to the nearest pixel. For example, 16 dp at density 3.0 gives 48
         * px.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
