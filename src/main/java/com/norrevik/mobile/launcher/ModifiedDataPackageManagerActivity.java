/*
 * Android screen that lists the installed modified-data packages and drives import, install,
 * update, downgrade, removal, rollback, integrity checks and diagnostic export for them. Every
 * blocking step runs as a job on one single-thread executor, and results return to the UI through
 * post, which drops them once the activity is finishing or destroyed. The `task` future marks a
 * running job: several entry points return early while it is unfinished, and each UI completion
 * path clears it. An import flows from the picker through onPackageSelected (background
 * preparation), showInstallPreview, confirmModeAndApply and apply, then refresh. The staged
 * package is held in `prepared` until it is applied or released by discardPrepared on cancel,
 * failure or destroy.
 */
package com.norrevik.mobile.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataCompatibilityResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataDiagnosticSanitizer;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataDiagnosticService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataDiagnosticSharing;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataErrorCode;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataGameplayState;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataMode;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageCompatibilityAnalyzer;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageDiffPlan;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageImporter;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageImporter.PreparedPackage;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIndex.FileRecord;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIndex.PackageRecord;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIntegrityResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageIntegrityVerifier;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageOperation;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageRepository;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Layout relies on the inherited helpers dp, text, outlined and matchWrap; all views are built in
 * code rather than inflated.
 */
public final class ModifiedDataPackageManagerActivity extends ManagerScreenActivity {
    /**
     * One worker thread runs jobs in submission order, so a refresh submitted during an apply
     * waits for the apply to finish, and no two package operations overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared cancel flag for the import preparation: reset at each new selection, set by the
     * cancel button and by onDestroy, and passed into importer.prepare.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Registered as a field initializer so the launcher exists before the activity starts; the
     * selected document Uri, or null, arrives in onPackageSelected.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::onPackageSelected);
    /**
     * These collaborators are assigned on the worker thread inside initialize and stay null until
     * that job has run; openPicker, discardPrepared and writeFailure check importer or diagnostics
     * for null for that reason.
     */
    private ModifiedDataManager manager;
    private ModifiedDataPackageImporter importer;
    private ModifiedDataPackageRepository repository;
    private ModifiedDataPackageService service;
    private ModifiedDataPackageCompatibilityAnalyzer compatibilityAnalyzer;
    private ModifiedDataDiagnosticService diagnostics;
    private LinearLayout list; private ProgressBar progress; private TextView progressText;
    /**
     * Future of the most recently submitted job; non-null and not done means busy, and the UI
     * paths that finish a job set it back to null.
     */
    private MaterialButton cancelButton, importButton; private Future<?> task;
    /**
     * Both are volatile because the worker reads and writes them; prepared holds the staged
     * package between preparation and either apply or discard.
     */
    private volatile boolean destroyed; private volatile ModifiedDataPackageImporter.PreparedPackage prepared;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The views must exist before initialize, because initialize calls setBusy, which touches
        // the progress and button fields created by buildContent.
        setContentView(buildContent()); initialize();
    }

    /**
     * Builds a header (back, title, import), a warning line, a progress row with a cancel button,
     * and a scrolling list. It assigns the list, progress, progressText, cancelButton and
     * importButton fields that later methods use.
     */
    private View buildContent() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(18));
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.bpg_background));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton back = outlined(R.string.modified_package_back); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(120), dp(48)));
        TextView title = text(getString(R.string.modified_package_title), 24, true,
                R.color.bpg_text_primary);
        // Zero width with weight 1 lets the title take whatever horizontal space the fixed-size
        // back and import buttons leave.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); titleParams.leftMargin = dp(18);
        header.addView(title, titleParams);
        importButton = outlined(R.string.modified_package_import);
        importButton.setOnClickListener(v -> openPicker());
        header.addView(importButton, new LinearLayout.LayoutParams(dp(210), dp(48)));
        root.addView(header, matchWrap());
        TextView warning = text(getString(R.string.modified_package_warning), 13, false,
                R.color.bpg_warning); LinearLayout.LayoutParams warningParams = matchWrap();
        warningParams.topMargin = dp(8); root.addView(warning, warningParams);
        LinearLayout progressRow = new LinearLayout(this); progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        progressRow.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        progressText = text("", 13, false, R.color.bpg_text_secondary);
        LinearLayout.LayoutParams progressTextParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); progressTextParams.leftMargin = dp(10);
        progressRow.addView(progressText, progressTextParams);
        cancelButton = outlined(R.string.modified_package_cancel); cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> cancelImport());
        progressRow.addView(cancelButton, new LinearLayout.LayoutParams(dp(150), dp(44)));
        LinearLayout.LayoutParams progressParams = matchWrap(); progressParams.topMargin = dp(10);
        root.addView(progressRow, progressParams);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 makes the scroll area fill the vertical space left under the
        // header, warning and progress rows.
        scroll.addView(list, matchWrap()); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); scrollParams.topMargin = dp(10);
        root.addView(scroll, scrollParams); return root;
    }

    /**
     * Shows a non-cancellable busy state, which also disables import, then constructs the
     * collaborators on the worker thread. It uses execute rather than submit, so `task` stays
     * null, and the list appears through render, or showError on an IOException.
     */
    private void initialize() {
        setBusy(true, getString(R.string.modified_package_loading), false);
        executor.execute(() -> {
            try {
                manager = new ModifiedDataManager(this); importer = new ModifiedDataPackageImporter(this, manager);
                service = new ModifiedDataPackageService(this, manager);
                repository = new ModifiedDataPackageRepository(manager.paths());
                compatibilityAnalyzer = new ModifiedDataPackageCompatibilityAnalyzer(manager);
                diagnostics = new ModifiedDataDiagnosticService(this, manager);
                // Pending operations are recovered and orphaned staging is cleaned before the list
                // is read, so the first rendered list comes after both steps.
                service.recoverPending(); importer.cleanOrphanedStaging();
                List<PackageRecord> packages = repository.list(); post(() -> render(packages));
            } catch (IOException error) { post(() -> showError(error.getMessage())); }
        });
    }

    private void openPicker() {
        // Refuses a new pick while a job is still running, or before initialize has created the
        // importer.
        if (task != null && !task.isDone() || importer == null) return;
        // The octet-stream type is accepted alongside the zip types, so archives that the document
        // provider does not label as zip can still be picked.
        picker.launch(new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
    }

    private void onPackageSelected(Uri uri) {
        // A null Uri means the picker closed without a choice; nothing is staged, so only a toast
        // is shown.
        if (uri == null) { Toast.makeText(this, R.string.modified_package_selection_cancelled, Toast.LENGTH_SHORT).show(); return; }
        // This is the only job started with allowCancel true, so the cancel button appears only
        // during import preparation.
        cancelled.set(false); setBusy(true, getString(R.string.modified_package_reading), true);
        task = executor.submit(() -> {
            try {
                // Progress text from the importer is posted back to the UI thread; the lambda
                // parameter named progress hides the ProgressBar field inside this callback.
                PreparedPackage next = importer.prepare(uri, cancelled, progress ->
                        post(() -> progressText.setText(progress)));
                // Compatibility depends on the current stored mode and on whether gameplay is in
                // the foreground at preparation time.
                next.compatibility = compatibilityAnalyzer.analyze(next,
                        new ModifiedDataPreferences(this).mode(),
                        ModifiedDataGameplayState.isGameplayForeground(this));
                // A transition plan is built only when a package with the same manifest id is
                // already installed and the new one is installable; otherwise transitionPlan stays
                // null, which every later step reads as a fresh install.
                if (repository.find(next.manifest.id) != null && next.compatibility.installable()) {
                    next.transitionPlan = service.previewTransition(next);
                }
                // Stored before the destroyed/cancel check, so a package staged while onDestroy
                // runs is still reachable by discardPrepared. If the screen is gone or the user
                // cancelled, the staging is released here, no preview is shown and the screen is
                // freed.
                prepared = next;
                // Because post skips its action once the screen is destroyed, the busy-state reset
                // here only takes visible effect after a user cancel.
                if (destroyed || cancelled.get()) { importer.cancel(next); prepared = null;
                    post(() -> { task = null; setBusy(false, "", false); }); return; }
                // prepared stays set while the preview is open, so closing or cancelling the
                // dialog can still release the staging.
                post(() -> showInstallPreview(next));
            } catch (IOException error) {
                // No manifest exists when preparation fails, so the failure is recorded under the
                // package id "unknown".
                writeFailure("import", "unknown", "prepare", error);
                // Failure compatibility is worked out on the worker thread before posting, so the
                // error dialog can add its summary.
                ModifiedDataCompatibilityResult compatibility = compatibilityAnalyzer.analyzeFailure(error);
                post(() -> importFailed("import", error.getMessage(), compatibility));
            }
        });
    }

    /**
     * Clears the busy state, then builds the preview text; empty conflict or blocked-file lists
     * show the "none" string, and non-empty ones are joined one per line.
     */
    private void showInstallPreview(PreparedPackage item) {
        task = null; setBusy(false, "", false);
        String conflicts = item.conflicts.isEmpty() ? getString(R.string.modified_package_none) : TextUtils.join("\n", item.conflicts);
        String blocked = item.blockedFiles.isEmpty() ? getString(R.string.modified_package_none) : TextUtils.join("\n", item.blockedFiles);
        String preview = getString(R.string.modified_package_preview, item.manifest.name,
                item.manifest.version, item.manifest.author, item.manifest.description,
                item.manifest.gameVersion, item.files.size(),
                Formatter.formatFileSize(this, item.totalUncompressed),
                Formatter.formatFileSize(this, item.requiredSpace), item.newFiles,
                item.replacedFiles, item.identicalFiles, conflicts, blocked,
                item.manifest.requiresRestart ? getString(R.string.modified_package_yes)
                        : getString(R.string.modified_package_no));
        if (item.compatibility != null) {
            preview += "\n\n" + getString(R.string.modified_package_compatibility)
                    + "\n" + item.compatibility.summary();
        }
        // The update or downgrade text replaces the preview built above instead of appending to
        // it, so for transitions the file counts and compatibility summary are not shown; instead
        // it shows counts for each change kind, the space needed, rollback and restart.
        if (item.transitionPlan != null) {
            ModifiedDataPackageDiffPlan plan = item.transitionPlan;
            preview = getString(plan.operation == ModifiedDataPackageOperation.UPDATE
                            ? R.string.modified_package_update_preview
                            : R.string.modified_package_downgrade_preview,
                    item.manifest.name, plan.oldVersion, plan.newVersion,
                    plan.count(ModifiedDataPackageDiffPlan.Change.UNCHANGED),
                    plan.count(ModifiedDataPackageDiffPlan.Change.MODIFIED),
                    plan.count(ModifiedDataPackageDiffPlan.Change.ADDED),
                    plan.count(ModifiedDataPackageDiffPlan.Change.REMOVED),
                    plan.count(ModifiedDataPackageDiffPlan.Change.CONFLICT),
                    plan.count(ModifiedDataPackageDiffPlan.Change.USER_CHANGED),
                    plan.count(ModifiedDataPackageDiffPlan.Change.BACKUP_MISSING),
                    Formatter.formatFileSize(this, plan.requiredSpace),
                    plan.rollbackAvailable ? getString(R.string.modified_package_yes)
                            : getString(R.string.modified_package_no),
                    plan.requiresRestart ? getString(R.string.modified_package_yes)
                            : getString(R.string.modified_package_no));
        }
        // Both the cancel button and dismissing the dialog release the staged package; the install
        // path does not, because apply takes it over.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_package_preview_title).setMessage(preview)
                .setNegativeButton(R.string.modified_package_cancel,
                        (d, which) -> discardPrepared())
                .setOnCancelListener(d -> discardPrepared());
        // The confirm button is offered only when the package is installable and no plan is
        // blocked. Its label is install for a null plan, update for an UPDATE plan, and downgrade
        // for any other operation.
        if (item.installable() && (item.transitionPlan == null || !item.transitionPlan.blocked())) {
            dialog.setPositiveButton(item.transitionPlan == null
                            ? R.string.modified_package_install
                            : item.transitionPlan.operation == ModifiedDataPackageOperation.UPDATE
                            ? R.string.modified_package_update_confirm
                            : R.string.modified_package_downgrade_confirm,
                    (d, which) -> confirmModeAndApply(item, false));
        } else if (item.transitionPlan != null
                && item.transitionPlan.count(ModifiedDataPackageDiffPlan.Change.USER_CHANGED) > 0
                && item.transitionPlan.count(ModifiedDataPackageDiffPlan.Change.CONFLICT) == 0
                && item.transitionPlan.count(ModifiedDataPackageDiffPlan.Change.BACKUP_MISSING) == 0) {
            dialog.setNeutralButton(R.string.modified_package_backup_and_continue,
                    (d, which) -> confirmModeAndApply(item, true));
        }
        dialog.show();
    }

    /**
     * Applies at once when the mode already allows modified data; otherwise it asks for consent
     * first. Cancelling the consent dialog releases the staged package.
     */
    private void confirmModeAndApply(PreparedPackage item, boolean preserveUserChanges) {
        ModifiedDataPreferences preferences = new ModifiedDataPreferences(this);
        if (preferences.mode() == ModifiedDataMode.MODIFIED_ALLOWED) { apply(item, preserveUserChanges); }
        else new MaterialAlertDialogBuilder(this).setTitle(R.string.modified_package_enable_title)
                .setMessage(R.string.modified_package_enable_message)
                .setNegativeButton(R.string.modified_package_cancel, (d, which) -> discardPrepared())
                .setPositiveButton(R.string.modified_package_enable_confirm, (d, which) -> {
                    // If storing the consent fails, importFailed reports a preference error and,
                    // through discardPrepared, also releases the staging.
                    if (preferences.allowAfterConsent()) apply(item, preserveUserChanges);
                    else importFailed("install", getString(R.string.modified_package_preference_error));
                }).setOnCancelListener(d -> discardPrepared()).show();
    }

    /**
     * Clears prepared before the job starts, so a later discardPrepared from onDestroy or
     * importFailed cannot cancel a package that is mid-apply. A failed apply instead cancels the
     * item explicitly in its catch block.
     */
    private void apply(PreparedPackage item, boolean preserveUserChanges) {
        prepared = null;
        // The busy text follows the same three-way choice as the preview: installing for no plan,
        // updating for UPDATE, downgrading otherwise; no cancel button is offered.
        setBusy(true, item.transitionPlan == null ? getString(R.string.modified_package_installing)
                : getString(item.transitionPlan.operation == ModifiedDataPackageOperation.UPDATE
                        ? R.string.modified_package_updating
                        : R.string.modified_package_downgrading), false);
        task = executor.submit(() -> {
            try {
                PackageRecord installed = preserveUserChanges
                        ? service.applyPreservingUserChanges(item)
                        : service.apply(item);
                // Both closing paths of the success dialog call refresh, and refresh's render is
                // what finally clears `task` and the busy state after an apply.
                post(() -> new MaterialAlertDialogBuilder(this)
                        .setTitle(item.transitionPlan == null
                                ? R.string.modified_package_installed_title
                                : item.transitionPlan.operation == ModifiedDataPackageOperation.UPDATE
                                ? R.string.modified_package_updated_title
                                : R.string.modified_package_downgraded_title)
                        .setMessage(getString(item.transitionPlan == null
                                        ? R.string.modified_package_installed_message
                                        : item.transitionPlan.operation == ModifiedDataPackageOperation.UPDATE
                                        ? R.string.modified_package_updated_message
                                        : R.string.modified_package_downgraded_message,
                                installed.name, installed.version))
                        .setPositiveButton(R.string.modified_package_done,
                                (dialog, which) -> refresh())
                        .setOnCancelListener(dialog -> refresh()).show());
            } catch (IOException error) {
                importer.cancel(item);
                // The failure stage is "install" for a fresh package, or the lowercased operation
                // name, e.g. UPDATE becomes "update", which writeFailure counts as an operation
                // stage. Locale.US keeps the lowercasing independent of the device locale.
                String operation = item.transitionPlan == null ? "install"
                        : item.transitionPlan.operation.name().toLowerCase(Locale.US);
                writeFailure(operation, item.manifest.id, operation, error);
                post(() -> importFailed(operation, error.getMessage()));
            }
        });
    }

    /**
     * Has no busy guard; the reload is queued on the single worker and runs after any job already
     * in progress.
     */
    private void refresh() {
        setBusy(true, getString(R.string.modified_package_loading), false);
        task = executor.submit(() -> {
            try { List<PackageRecord> packages = repository.list(); post(() -> render(packages)); }
            catch (IOException error) { post(() -> showError(error.getMessage())); }
        });
    }

    /**
     * Clears `task` and the busy state, then rebuilds every row from scratch; an empty list shows
     * a single placeholder line instead.
     */
    private void render(List<PackageRecord> packages) {
        task = null; setBusy(false, "", false); list.removeAllViews();
        if (packages.isEmpty()) {
            list.addView(text(getString(R.string.modified_package_empty), 15, false,
                    R.color.bpg_text_secondary), matchWrap()); return;
        }
        for (PackageRecord item : packages) list.addView(packageRow(item), matchWrap());
    }

    /**
     * Builds one card with name, details, and details and remove buttons; a rollback button is
     * added only when the record says rollback is available.
     */
    private View packageRow(PackageRecord item) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(14), dp(18), dp(14));
        row.setBackgroundResource(R.drawable.launcher_card_background);
        LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL);
        details.addView(text(item.name, 18, true, R.color.bpg_text_primary), matchWrap());
        // The size shown is the overflow-guarded sum from packageBytes, and the restart label
        // reflects the record's requiresRestart flag.
        details.addView(text(getString(R.string.modified_package_row_details, item.version,
                        item.author, item.files.size(),
                        Formatter.formatFileSize(this, packageBytes(item)),
                        stateLabel(item), item.requiresRestart
                                ? getString(R.string.modified_package_restart_pending)
                                : getString(R.string.modified_package_restart_not_required)),
                13, false, R.color.bpg_text_secondary), matchWrap());
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        MaterialButton info = outlined(R.string.modified_package_details); info.setOnClickListener(v -> showDetails(item));
        row.addView(info, new LinearLayout.LayoutParams(dp(160), dp(46)));
        MaterialButton remove = outlined(R.string.modified_package_remove); remove.setOnClickListener(v -> prepareRemoval(item));
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(dp(150), dp(46));
        removeParams.leftMargin = dp(8); row.addView(remove, removeParams);
        if (item.rollbackAvailable) {
            MaterialButton rollback = outlined(R.string.modified_package_rollback);
            rollback.setOnClickListener(v -> confirmRollback(item));
            LinearLayout.LayoutParams rollbackParams = new LinearLayout.LayoutParams(dp(190), dp(46));
            rollbackParams.leftMargin = dp(8);
            row.addView(rollback, rollbackParams);
        }
        LinearLayout.LayoutParams rowParams = matchWrap(); rowParams.bottomMargin = dp(10); row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Asks for confirmation before rolling back; a null previousVersion is shown as "-".
     */
    private void confirmRollback(PackageRecord item) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_package_rollback_title)
                .setMessage(getString(R.string.modified_package_rollback_message, item.name,
                        item.version, item.previousVersion == null ? "-" : item.previousVersion))
                .setNegativeButton(R.string.modified_package_cancel, null)
                .setPositiveButton(R.string.modified_package_rollback_confirm,
                        (dialog, which) -> rollback(item))
                .show();
    }

    private void rollback(PackageRecord item) {
        // Ignored while another job is still running.
        if (task != null && !task.isDone()) return;
        setBusy(true, getString(R.string.modified_package_rolling_back), false);
        task = executor.submit(() -> {
            try {
                PackageRecord restored = service.rollbackToPrevious(item.id);
                post(() -> new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.modified_package_rollback_complete_title)
                        .setMessage(getString(R.string.modified_package_rollback_complete_message,
                                restored.name, restored.version))
                        .setPositiveButton(R.string.modified_package_done,
                                (dialog, which) -> refresh())
                        .setOnCancelListener(dialog -> refresh())
                        .show());
            } catch (IOException error) {
                // Recorded with stage "rollback", which writeFailure treats as a package
                // operation.
                writeFailure("rollback", item.id, "version-rollback", error);
                post(() -> importFailed("rollback", error.getMessage()));
            }
        });
    }

    private void showDetails(PackageRecord item) {
        // Shows at most the first 12 characters of the package hash; Math.min keeps shorter values
        // whole, so a 64-character digest becomes a 12-character prefix and a 5-character value
        // stays 5.
        String fingerprint = item.packageSha256 == null ? "-" : item.packageSha256.substring(0, Math.min(12, item.packageSha256.length()));
        String detail = getString(R.string.modified_package_detail_message, item.name, item.version, item.author,
                item.gameVersion, item.files.size(), Formatter.formatFileSize(this, packageBytes(item)),
                stateLabel(item), fingerprint, item.conflicts == null || item.conflicts.isEmpty() ?
                        getString(R.string.modified_package_none) : TextUtils.join(", ", item.conflicts));
        // Gives access to integrity verification (neutral button) and the diagnostic export
        // choices (positive button).
        new MaterialAlertDialogBuilder(this).setTitle(R.string.modified_package_details).setMessage(detail)
                .setNegativeButton(R.string.modified_package_done, null)
                .setNeutralButton(R.string.modified_package_verify, (dialog, which) -> verifyPackage(item))
                .setPositiveButton(R.string.modified_package_diagnostics, (dialog, which) -> showDiagnosticActions(item))
                .show();
    }

    /**
     * Guarded like the other actions; the removal preview is computed on the worker thread, and
     * the dialog follows on the UI thread.
     */
    private void prepareRemoval(PackageRecord item) {
        if (task != null && !task.isDone()) return;
        setBusy(true, getString(R.string.modified_package_checking_removal), false);
        task = executor.submit(() -> {
            try {
                ModifiedDataPackageService.RemovalPreview preview =
                        service.previewRemoval(item.id);
                post(() -> showRemovalPreview(preview));
            } catch (IOException error) {
                writeFailure("remove", item.id, "removal-preview", error);
                post(() -> importFailed("remove", error.getMessage()));
            }
        });
    }

    /**
     * Starts from counts of files to restore, delete, changed, missing and missing backups. When
     * files changed after install, a singular or plural warning and a backup space line (required,
     * available, and whether preserving is possible) are put in front of it, e.g. a single changed
     * file picks the single-file string.
     */
    private void showRemovalPreview(ModifiedDataPackageService.RemovalPreview preview) {
        task = null; setBusy(false, "", false);
        String message = getString(R.string.modified_package_removal_preview,
                preview.record.name, preview.filesToRestore.size(),
                preview.filesToDelete.size(), preview.changedAfterInstall.size(),
                preview.missingFiles.size(), preview.missingBackups.size());
        boolean hasUserChanges = !preview.changedAfterInstall.isEmpty();
        if (hasUserChanges) {
            message = getString(preview.changedAfterInstall.size() == 1
                    ? R.string.modified_package_removal_user_changed_single
                    : R.string.modified_package_removal_user_changed_multiple)
                    + "\n\n" + getString(R.string.modified_package_removal_backup_space,
                    Formatter.formatFileSize(this, preview.requiredBackupBytes),
                    Formatter.formatFileSize(this, preview.availableBytes),
                    preview.canPreserveUserChanges() ? getString(R.string.modified_package_yes)
                            : getString(R.string.modified_package_no)) + "\n\n" + message;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(hasUserChanges
                        ? R.string.modified_package_removal_user_changed_title
                        : R.string.modified_package_remove_title)
                .setMessage(message)
                .setNegativeButton(R.string.modified_package_cancel, null);
        // The button is picked in priority order: backup and continue when user changes can be
        // preserved, plain removal when removable, otherwise a details button when user changes
        // exist. If none applies, only cancel is offered.
        if (preview.canPreserveUserChanges()) {
            dialog.setPositiveButton(R.string.modified_package_backup_and_continue,
                    (d, which) -> remove(preview.record, preview, true));
        } else if (preview.removable()) {
            dialog.setPositiveButton(R.string.modified_package_remove_confirm,
                    (d, which) -> remove(preview.record, preview, false));
        } else if (hasUserChanges) {
            dialog.setNeutralButton(R.string.modified_package_details,
                    (d, which) -> showDetails(preview.record));
        }
        dialog.show();
    }

    /**
     * Removal with preserveUserChanges passes the earlier preview to the service; the plain path
     * needs only the id.
     */
    private void remove(PackageRecord item,
                        ModifiedDataPackageService.RemovalPreview preview,
                        boolean preserveUserChanges) {
        setBusy(true, getString(R.string.modified_package_removing), false);
        task = executor.submit(() -> {
            try {
                ModifiedDataPackageService.RemovalResult result = preserveUserChanges
                        ? service.removePreservingUserChanges(item.id, preview)
                        : service.remove(item.id);
                String message = getString(R.string.modified_package_removed_message,
                        item.name);
                // Each preserved backup is listed as "target - size - date and time", formatted in
                // SHORT style for the pt-BR locale; createdAt is read as epoch milliseconds by the
                // Date constructor.
                if (!result.preservedBackups.isEmpty()) {
                    message += "\n\n" + getString(
                            R.string.modified_package_removed_preserved_message);
                    DateFormat format = DateFormat
                            .getDateTimeInstance(DateFormat.SHORT,
                                    DateFormat.SHORT,
                                    new Locale("pt", "BR"));
                    for (ModifiedDataPackageService.RemovalResult.PreservedBackup backup
                            : result.preservedBackups) {
                        message += "\n" + backup.target + " - "
                                + Formatter.formatFileSize(this, backup.size) + " - "
                                + format.format(new Date(backup.createdAt));
                    }
                }
                // Copied into a local that is effectively final so the posted lambda can capture
                // it, since message is reassigned above.
                String finalMessage = message;
                post(() -> new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.modified_package_removed_title)
                        .setMessage(finalMessage)
                        .setPositiveButton(R.string.modified_package_done, (d, which) -> refresh())
                        .setOnCancelListener(d -> refresh()).show());
            } catch (IOException error) {
                writeFailure("remove", item.id, "remove", error);
                post(() -> importFailed("remove", error.getMessage()));
            }
        });
    }

    /**
     * Lets the user copy a summary or export TXT or JSON; each choice starts its own guarded
     * background job.
     */
    private void showDiagnosticActions(PackageRecord item) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_package_diagnostics)
                .setMessage(R.string.modified_package_diagnostic_actions)
                .setNegativeButton(R.string.modified_package_copy_summary,
                        (dialog, which) -> copyDiagnosticSummary(item))
                .setNeutralButton(R.string.modified_package_export_txt,
                        (dialog, which) -> exportDiagnostic(item, false))
                .setPositiveButton(R.string.modified_package_export_json,
                        (dialog, which) -> exportDiagnostic(item, true))
                .show();
    }

    /**
     * Builds the summary off the UI thread and copies it on the UI thread. If no clipboard service
     * is returned, nothing is copied and no toast is shown, but the busy state is still cleared.
     */
    private void copyDiagnosticSummary(PackageRecord item) {
        if (task != null && !task.isDone()) return;
        setBusy(true, getString(R.string.modified_package_generating_diagnostic), false);
        task = executor.submit(() -> {
            try {
                String summary = diagnostics.packageSummary(item);
                post(() -> {
                    task = null; setBusy(false, "", false);
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                getString(R.string.modified_package_diagnostic), summary));
                        Toast.makeText(this, R.string.modified_package_diagnostic_copied,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException error) {
                post(() -> importFailed("diagnostic", error.getMessage()));
            }
        });
    }

    /**
     * Writes a JSON or plain-text diagnostic file in the background, then passes it to the sharing
     * helper with the matching MIME type.
     */
    private void exportDiagnostic(PackageRecord item, boolean json) {
        if (task != null && !task.isDone()) return;
        setBusy(true, getString(R.string.modified_package_generating_diagnostic), false);
        task = executor.submit(() -> {
            try {
                File export = json ? diagnostics.writePackageJson(item)
                        : diagnostics.writePackageText(item);
                post(() -> {
                    task = null; setBusy(false, "", false);
                    ModifiedDataDiagnosticSharing.share(this, export,
                            json ? "application/json" : "text/plain");
                });
            } catch (IOException error) {
                post(() -> importFailed("diagnostic", error.getMessage()));
            }
        });
    }

    /**
     * Builds a fresh verifier for each check and formats the result on the worker thread; the
     * dialog shows the state label with the changed, missing, missing-backup and conflict values.
     */
    private void verifyPackage(PackageRecord item) {
        if (task != null && !task.isDone()) return;
        setBusy(true, getString(R.string.modified_package_verifying), false);
        task = executor.submit(() -> {
            try {
                ModifiedDataPackageIntegrityResult result =
                        new ModifiedDataPackageIntegrityVerifier(manager).verify(item);
                String message = getString(R.string.modified_package_integrity_result,
                        integrityLabel(result.state), result.changed, result.missing,
                        result.missingBackups, result.conflicts);
                post(() -> { task = null; setBusy(false, "", false);
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.modified_package_verify).setMessage(message)
                            .setPositiveButton(R.string.modified_package_done, null).show(); });
            } catch (IOException error) { post(() -> importFailed("verify", error.getMessage())); }
        });
    }

    /**
     * Any state not listed, including ones added later, falls through to the recovery label.
     */
    private String integrityLabel(ModifiedDataPackageIntegrityResult.State state) {
        switch (state) {
            case INTACT: return getString(R.string.modified_package_integrity_intact);
            case CHANGED_AFTER_INSTALL: return getString(R.string.modified_package_integrity_changed);
            case FILE_MISSING: return getString(R.string.modified_package_integrity_missing);
            case BACKUP_MISSING:
                return getString(R.string.modified_package_integrity_backup_missing);
            case CONFLICT: return getString(R.string.modified_package_integrity_conflict);
            default: return getString(R.string.modified_package_integrity_recovery);
        }
    }

    /**
     * Does nothing before initialize has created diagnostics. Any IOException while writing the
     * record is swallowed, so reporting a failure never replaces the error the user is shown.
     */
    private void writeFailure(String stage, String packageId, String operationId,
                              IOException error) {
        if (diagnostics == null) return;
        try {
            // Only these five stages count as package operations; "import", "verify" and
            // "diagnostic" do not.
            boolean operation = "install".equals(stage) || "remove".equals(stage)
                    || "update".equals(stage) || "downgrade".equals(stage)
                    || "rollback".equals(stage);
            diagnostics.writeFailure(stage, packageId, operationId, error, 0,
                    operation, operation && !new File(manager.paths().state,
                            "package-operation.json").isFile());
        } catch (IOException ignored) { }
    }

    /**
     * Sums file sizes into a long, skipping non-positive sizes and any size that would overflow.
     * For example, with total = Long.MAX_VALUE - 10, a 20-byte file is skipped and the total stays
     * as it was.
     */
    private long packageBytes(PackageRecord item) {
        long total = 0L;
        for (FileRecord file : item.files) {
            if (file.size <= 0 || file.size > Long.MAX_VALUE - total) continue;
            total += file.size;
        }
        return total;
    }

    /**
     * States other than the four listed show the broken label.
     */
    private String stateLabel(PackageRecord item) {
        switch (item.state) {
            case INSTALLED: return getString(R.string.modified_package_state_installed);
            case PARTIALLY_APPLIED: return getString(R.string.modified_package_state_partial);
            case RESTORE_PENDING: return getString(R.string.modified_package_state_restore_pending);
            case REMOVAL_PENDING: return getString(R.string.modified_package_state_removal_pending);
            default: return getString(R.string.modified_package_state_broken);
        }
    }

    /**
     * Only raises the flag, which the worker checks after prepare returns; the button is disabled
     * to stop repeat presses, and the next setBusy call enables it again.
     */
    private void cancelImport() { cancelled.set(true); cancelButton.setEnabled(false); progressText.setText(R.string.modified_package_cancelling); }
    /**
     * The importer null check covers onDestroy running before initialize finished; prepared is
     * cleared whether or not a cancel was issued.
     */
    private void discardPrepared() {
        if (prepared != null && importer != null) importer.cancel(prepared); prepared = null;
    }
    private void importFailed(String stage, String message) {
        importFailed(stage, message, null);
    }
    /**
     * Ends any busy state and releases staging, then maps the stage and message to an error code,
     * shown as code, meaning and recommendation, with an optional compatibility summary appended.
     */
    private void importFailed(String stage, String message,
                              ModifiedDataCompatibilityResult compatibility) {
        task = null; discardPrepared(); setBusy(false, "", false);
        ModifiedDataErrorCode code = ModifiedDataErrorCode.classify(stage, message);
        String details = code.code + " - " + code.meaning + "\n" + code.recommendation;
        if (compatibility != null) details += "\n\n" + compatibility.summary();
        new MaterialAlertDialogBuilder(this).setTitle(R.string.modified_package_error_title)
                .setMessage(details).setPositiveButton(R.string.modified_package_done, null).show();
    }
    /**
     * Replaces the package list with an error line; the message is passed through the diagnostic
     * sanitizer before it is displayed.
     */
    private void showError(String message) {
        task = null; setBusy(false, "", false); list.removeAllViews();
        String sanitized = new ModifiedDataDiagnosticSanitizer().sanitize(message);
        list.addView(text(getString(R.string.modified_package_error) + "\n" + sanitized, 14,
                false, R.color.bpg_warning), matchWrap());
    }
    /**
     * The import button is disabled for as long as the screen is busy, and the cancel button is
     * visible only when the caller allows cancelling.
     */
    private void setBusy(boolean busy, String message, boolean allowCancel) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE); progressText.setText(busy ? message : "");
        cancelButton.setVisibility(busy && allowCancel ? View.VISIBLE : View.GONE);
        cancelButton.setEnabled(true); importButton.setEnabled(!busy);
    }
    /**
     * Runs the action on the UI thread only if the screen is not destroyed or finishing, so late
     * results from the worker never touch dead views.
     */
    private void post(Runnable action) { runOnUiThread(() -> { if (!destroyed && !isFinishing() && !isDestroyed()) action.run(); }); }
    /**
     * Setting destroyed and cancelled first lets a running preparation see them at its check and
     * release its own staging. discardPrepared frees anything already staged, and shutdownNow
     * drops queued jobs and interrupts the running one.
     */
    @Override protected void onDestroy() { destroyed = true; cancelled.set(true);
        discardPrepared(); executor.shutdownNow(); super.onDestroy(); }
}
