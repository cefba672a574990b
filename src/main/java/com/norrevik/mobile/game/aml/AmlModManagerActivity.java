/*
 * Shows the AML mods that AmlModRepository lists, filtered by state, and runs each change as a job
 * on a single worker thread. After the job's action, the worker reads the mod list and the backup
 * size, and post hands them to render on the UI thread; post drops that work once the screen is
 * finishing or destroyed. The field task marks a running job and blocks new jobs, the import
 * button and the picker until the job is done. An import has two steps: prepare stages the file on
 * the worker, then a conflict choice on the UI leads to commit on the worker. Until commit takes
 * the staged item or discardPrepared releases it, it is held in prepared.
 */
package com.norrevik.mobile.game.aml;

import android.net.Uri;
import android.os.Bundle;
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
import com.norrevik.mobile.launcher.ManagerScreenActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the AML mods with filters; enables, disables and removes them, cleans old backups and
 * imports a .so or .zip chosen in the document picker. The extra "aml.open_import" opens the
 * picker as soon as the screen is ready.
 */
public final class AmlModManagerActivity extends ManagerScreenActivity {
    /** One worker runs every job in order; the repository and importer are made on it first. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by cancelImport and onDestroy, and cleared at each new selection; the flag goes into
     * importer.prepare and is checked again after prepare returns.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires; a null Uri means the picker was dismissed.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::onModSelected);
    /**
     * Both stay null until the first job has run on the worker, so openPicker refuses to launch
     * before then.
     */
    private AmlModRepository repository; private AmlModImporter importer;
    private LinearLayout list; private ProgressBar progress; private TextView progressText, backupText;
    /**
     * Null or done means idle. render, failed and chooseConflictAction set it back to null on the
     * UI thread.
     */
    private MaterialButton cancelButton, importButton; private Future<?> task;
    /**
     * openImport is consumed by the first render. prepared holds a staged import while it waits
     * for the user's conflict choice.
     */
    private boolean destroyed, openImport; private AmlModImporter.PreparedImport prepared;
    /**
     * The last listing, kept so that a filter change can redraw the rows without reading the
     * repository again.
     */
    private List<AmlModRecord> mods = Collections.emptyList();
    /** The label of the chosen filter button, which is also its view id. */
    private int filter = R.string.aml_filter_all;

    /**
     * The extra counts only on a fresh start (saved is null), so a recreated screen does not open
     * the picker a second time.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        openImport = saved == null && getIntent().getBooleanExtra("aml.open_import", false);
        setContentView(buildContent());
        // The first job has no busy text and no toast (both 0). It builds the repository and
        // importer and cleans leftover staging, and its listing then reaches render, which may
        // open the requested picker.
        run(0, () -> { repository = new AmlModRepository(this);
            importer = new AmlModImporter(this, repository); importer.cleanOrphanedStaging(); }, 0);
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(18));
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.bpg_background));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton close = outlined(R.string.aml_close); close.setOnClickListener(v -> finish());
        header.addView(close, new LinearLayout.LayoutParams(dp(120), dp(48)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(text(getString(R.string.aml_manager_title), 24, true, R.color.bpg_text_primary));
        titles.addView(text(getString(R.string.aml_manager_subtitle), 13, false, R.color.bpg_text_secondary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); titleParams.leftMargin = dp(18);
        header.addView(titles, titleParams);
        importButton = outlined(R.string.aml_import); importButton.setOnClickListener(v -> openPicker());
        header.addView(importButton, new LinearLayout.LayoutParams(dp(210), dp(48)));
        root.addView(header, matchWrap());
        MaterialButtonToggleGroup filters = new MaterialButtonToggleGroup(this);
        // With single selection required, exactly one filter stays checked, so the listener only
        // acts on checked events.
        filters.setSingleSelection(true); filters.setSelectionRequired(true);
        for (int label : new int[]{R.string.aml_filter_all, R.string.aml_filter_enabled,
                R.string.aml_filter_disabled, R.string.aml_filter_incompatible}) {
            // The string id is reused as the view id, so the id the listener receives can be
            // stored in filter as it is and compared in matchesFilter.
            MaterialButton button = outlined(label); button.setId(label);
            filters.addView(button, new LinearLayout.LayoutParams(0, dp(44), 1f));
        }
        // The check happens before the listener is added, so the initial selection does not run
        // renderList on the still empty list.
        filters.check(filter);
        filters.addOnButtonCheckedListener((group, id, checked) -> { if (checked) { filter = id; renderList(); } });
        LinearLayout.LayoutParams filterParams = matchWrap(); filterParams.topMargin = dp(10);
        root.addView(filters, filterParams);
        LinearLayout backupRow = new LinearLayout(this); backupRow.setGravity(Gravity.CENTER_VERTICAL);
        backupText = text("", 13, false, R.color.bpg_text_secondary);
        backupRow.addView(backupText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        MaterialButton cleanup = outlined(R.string.aml_backup_cleanup);
        // A click while another job runs is ignored by run. Otherwise the cleanup shows a busy
        // text and a toast when it is done.
        cleanup.setOnClickListener(v -> run(R.string.aml_backup_cleaning,
                () -> repository.cleanOldBackups(), R.string.aml_backup_cleaned));
        backupRow.addView(cleanup, new LinearLayout.LayoutParams(dp(260), dp(44)));
        root.addView(backupRow, matchWrap());
        LinearLayout progressRow = new LinearLayout(this); progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        progressRow.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        progressText = text("", 13, false, R.color.bpg_text_secondary);
        LinearLayout.LayoutParams progressTextParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); progressTextParams.leftMargin = dp(10);
        progressRow.addView(progressText, progressTextParams);
        cancelButton = outlined(R.string.aml_import_cancel); cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> cancelImport());
        progressRow.addView(cancelButton, new LinearLayout.LayoutParams(dp(150), dp(44)));
        root.addView(progressRow, matchWrap());
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, matchWrap()); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); scrollParams.topMargin = dp(10);
        root.addView(scroll, scrollParams); return root;
    }

    /**
     * Runs action on the worker, then lists the mods again. busyText and doneText are string ids,
     * 0 for none; doneText is shown as a toast after a successful action.
     */
    private void run(int busyText, IoAction action, int doneText) {
        // A second request while a job runs is dropped, not queued. For example, pressing cleanup
        // during an enable does nothing.
        if (task != null && !task.isDone()) return;
        // A busyText of 0 shows the spinner with no text.
        setBusy(true, busyText == 0 ? "" : getString(busyText), false);
        task = executor.submit(() -> {
            try {
                // The listing and the backup size are read on the worker, so the UI thread does no
                // I/O. If action throws, they are skipped and failed reports the message.
                action.run(); List<AmlModRecord> records = repository.list(); long backups = repository.backupBytes();
                post(() -> { render(records, backups);
                    if (doneText != 0) Toast.makeText(this, doneText, Toast.LENGTH_SHORT).show(); });
            } catch (IOException error) { post(() -> failed(R.string.aml_manager_error, error.getMessage())); }
        });
    }

    /**
     * Clearing task here lets new jobs and the picker run again. mods is replaced before
     * renderList uses it.
     */
    private void render(List<AmlModRecord> records, long backupBytes) {
        task = null; setBusy(false, "", false); mods = records;
        backupText.setText(getString(R.string.aml_backup_usage, Formatter.formatFileSize(this, backupBytes)));
        renderList();
        // The picker asked for by the extra opens once, after the first listing made the importer.
        if (openImport) { openImport = false; openPicker(); }
    }

    /**
     * Rebuilds every row from mods on each call. When the filter leaves nothing, the empty text is
     * shown, the same as for a repository with no mods.
     */
    private void renderList() {
        list.removeAllViews();
        for (AmlModRecord record : mods) if (matchesFilter(record)) list.addView(modRow(record));
        if (list.getChildCount() == 0) {
            list.addView(text(getString(R.string.aml_manager_empty), 15, false, R.color.bpg_text_secondary), matchWrap());
        }
    }

    /**
     * Enabled and Disabled split mods on inNative alone. Incompatible is based on state, so an
     * INVALID mod that is not in native shows under both Disabled and Incompatible, and All shows
     * every mod.
     */
    private boolean matchesFilter(AmlModRecord record) {
        if (filter == R.string.aml_filter_enabled) return record.inNative;
        if (filter == R.string.aml_filter_disabled) return !record.inNative;
        if (filter == R.string.aml_filter_incompatible) return record.state == AmlModRecord.State.INVALID
                || record.state == AmlModRecord.State.INCOMPATIBLE_ABI || record.state == AmlModRecord.State.INCOMPATIBLE_API;
        return true;
    }

    private View modRow(AmlModRecord record) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(14), dp(18), dp(14));
        row.setBackgroundResource(R.drawable.launcher_card_background);
        LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL);
        details.addView(text(name(record), 18, true, R.color.bpg_text_primary), matchWrap());
        // POSSIBLE_LAST_FAILURE takes priority over the enabled and disabled labels. For example,
        // an enabled mod in that state reads as a problem, followed by its reason on a second line
        // if it has one.
        String state = getString(record.state == AmlModRecord.State.POSSIBLE_LAST_FAILURE ? R.string.aml_state_problem
                : record.inNative ? R.string.aml_state_enabled : R.string.aml_state_disabled);
        details.addView(text(record.reason.isEmpty() ? state : state + "\n" + record.reason, 13, false,
                R.color.bpg_text_secondary), matchWrap());
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A mod that can be neither disabled nor enabled only offers removal.
        if (record.inNative || record.canEnable()) {
            MaterialButton toggle = outlined(record.inNative ? R.string.aml_deactivate : R.string.aml_activate);
            // Disabling runs at once; enabling goes through activate, so the consent check
            // applies.
            toggle.setOnClickListener(v -> { if (record.inNative) run(0, () -> repository.setEnabled(record, false), 0);
                else activate(record); });
            row.addView(toggle, new LinearLayout.LayoutParams(dp(150), dp(46)));
        }
        MaterialButton remove = outlined(R.string.aml_remove); remove.setOnClickListener(v -> confirmRemove(record));
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(dp(150), dp(46));
        removeParams.leftMargin = dp(8); row.addView(remove, removeParams);
        LinearLayout.LayoutParams rowParams = matchWrap(); rowParams.bottomMargin = dp(10); row.setLayoutParams(rowParams);
        return row;
    }

    /** An external mod is enabled only after its own consent, which is bound to its exact file. */
    private void activate(AmlModRecord record) {
        // A verified mod is enabled with no dialog. Otherwise consent is granted and the mod
        // enabled in one job, consent first, so a failed grant never leaves the mod enabled.
        if (record.verified()) { run(0, () -> repository.setEnabled(record, true), 0); return; }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.aml_external_confirm_title)
                .setMessage(getString(R.string.aml_external_confirm_message, name(record)))
                .setNegativeButton(R.string.aml_external_cancel, null)
                .setPositiveButton(R.string.aml_external_activate, (d, which) -> run(0, () -> {
                    repository.grantExternalConsent(record); repository.setEnabled(record, true); }, 0))
                .show();
    }

    /**
     * Removal runs only after the dialog is confirmed; the negative button and dismissing do
     * nothing.
     */
    private void confirmRemove(AmlModRecord record) {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.aml_remove_title)
                .setMessage(getString(R.string.aml_remove_message, name(record)))
                .setNegativeButton(R.string.aml_external_cancel, null)
                .setPositiveButton(R.string.aml_remove_confirm, (d, which) ->
                        run(0, () -> repository.remove(record), R.string.aml_remove_success))
                .show();
    }

    private void openPicker() {
        // && binds tighter than ||, so the picker stays shut while a job runs or while the
        // importer is not built yet.
        if (task != null && !task.isDone() || importer == null) return;
        picker.launch(new String[]{"application/octet-stream", "application/x-sharedlib", "application/zip"});
    }

    private void onModSelected(Uri uri) {
        if (uri == null) { Toast.makeText(this, R.string.aml_import_selection_cancelled, Toast.LENGTH_SHORT).show(); return; }
        // The flag is reset so that a cancel from an earlier import cannot stop this one; only
        // this busy state shows the cancel button.
        cancelled.set(false); setBusy(true, getString(R.string.aml_import_reading), true);
        task = executor.submit(() -> {
            try {
                // Each phase text that prepare reports is posted to the progress line as it
                // arrives.
                AmlModImporter.PreparedImport next = importer.prepare(uri, cancelled,
                        phase -> post(() -> progressText.setText(phase)));
                // Kept before the check, so staging made while onDestroy runs is still released.
                prepared = next;
                // A cancelled or destroyed import releases its staging on the worker and ends
                // quietly, with no error dialog; on a destroyed screen the posted reset is
                // dropped.
                if (destroyed || cancelled.get()) {
                    importer.cancel(next); prepared = null;
                    post(() -> { task = null; setBusy(false, "", false); });
                    return;
                }
                // Otherwise the staged item stays in prepared while the UI decides what to do with
                // it.
                post(() -> chooseConflictAction(next));
            } catch (IOException error) { post(() -> failed(R.string.aml_import_failed, error.getMessage())); }
        });
    }

    /** Only a file of the same name with other contents needs a choice; dismissing it cancels. */
    private void chooseConflictAction(AmlModImporter.PreparedImport item) {
        // The screen counts as idle while the dialog is open, but prepared still holds the item,
        // so failed and onDestroy can release it. Any conflict other than DIFFERENT_HASH commits
        // as NEW_VERSION with no dialog.
        task = null; setBusy(false, "", false);
        if (item.conflict != AmlModImporter.Conflict.DIFFERENT_HASH) { commit(item, AmlModImporter.ConflictAction.NEW_VERSION); return; }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.aml_import_conflict_title)
                .setMessage(getString(R.string.aml_import_conflict_message, item.destinationName,
                        Formatter.formatFileSize(this, item.selectedSize)))
                .setNeutralButton(R.string.aml_import_cancel, (d, which) -> discardPrepared())
                .setNegativeButton(R.string.aml_import_new_version,
                        (d, which) -> commit(item, AmlModImporter.ConflictAction.NEW_VERSION))
                .setPositiveButton(R.string.aml_import_replace,
                        (d, which) -> commit(item, AmlModImporter.ConflictAction.REPLACE))
                .setOnCancelListener(d -> discardPrepared()).show();
    }

    private void commit(AmlModImporter.PreparedImport item, AmlModImporter.ConflictAction action) {
        // prepared is cleared first because the commit job now owns the item, so a later
        // discardPrepared cannot cancel an item that is being committed.
        prepared = null; setBusy(true, getString(R.string.aml_import_importing), false);
        task = executor.submit(() -> {
            try {
                AmlModImporter.CommitResult result = importer.commit(item, action);
                List<AmlModRecord> records = repository.list(); long backups = repository.backupBytes();
                post(() -> { render(records, backups); showImportResult(result); });
            } catch (IOException error) {
                // A failed commit releases the item on the worker. prepared is already null, so
                // failed does not cancel it a second time.
                importer.cancel(item);
                post(() -> failed(R.string.aml_import_failed, error.getMessage()));
            }
        });
    }

    /**
     * Adds the record's reason when there is one, and a note when the AML loader is off in
     * AmlPreferences. Activate now is offered only when the record can be enabled, and it goes
     * through activate so the consent check still applies.
     */
    private void showImportResult(AmlModImporter.CommitResult result) {
        String message = getString(result.alreadyImported ? R.string.aml_import_already : R.string.aml_import_success,
                name(result.record));
        if (!result.record.reason.isEmpty()) message += "\n\n" + result.record.reason;
        if (!new AmlPreferences(this).isEnabled()) message += "\n\n" + getString(R.string.aml_import_loader_disabled);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.aml_import_result_title).setMessage(message)
                .setPositiveButton(R.string.aml_import_done, null);
        if (result.record.canEnable()) {
            dialog.setNegativeButton(R.string.aml_import_activate_now, (d, which) -> activate(result.record));
        }
        dialog.show();
    }

    /**
     * Uses the approved display name when the record has one, otherwise the bare file name.
     */
    private static String name(AmlModRecord record) {
        return record.approved != null ? record.approved.displayName : record.file.getName();
    }

    /**
     * Only raises the flag; prepare and the check after it decide when to stop. The button stays
     * disabled until the next setBusy enables it again.
     */
    private void cancelImport() { cancelled.set(true); cancelButton.setEnabled(false); progressText.setText(R.string.aml_import_cancelling); }
    private void discardPrepared() {
        // The null assignment is a separate statement, so prepared is cleared whether or not
        // cancel ran; cancel runs only when both the item and the importer exist.
        if (prepared != null && importer != null) importer.cancel(prepared); prepared = null;
    }
    /** Every failure clears the busy state and releases a staged import before it is shown. */
    private void failed(int title, String message) {
        // The staging is released before the busy state is cleared and the dialog is shown.
        task = null; discardPrepared(); setBusy(false, "", false);
        new MaterialAlertDialogBuilder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.aml_close, null).show();
    }
    private void setBusy(boolean busy, String message, boolean allowCancel) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE); progressText.setText(busy ? message : "");
        cancelButton.setVisibility(busy && allowCancel ? View.VISIBLE : View.GONE);
        // The cancel button is enabled again on every call, so a cancel from an earlier import
        // does not leave it greyed out.
        cancelButton.setEnabled(true); importButton.setEnabled(!busy);
    }
    private void post(Runnable action) { runOnUiThread(() -> { if (!destroyed && !isFinishing() && !isDestroyed()) action.run(); }); }
    /**
     * destroyed and cancelled are set before the executor stops, so a prepare that returns later
     * takes its own cancel branch and releases the staging that discardPrepared could not yet see;
     * shutdownNow also drops queued jobs.
     */
    @Override protected void onDestroy() { destroyed = true; cancelled.set(true);
        discardPrepared(); executor.shutdownNow(); super.onDestroy(); }

    /**
     * Lets job lambdas throw IOException, which Runnable cannot, so run can catch it in one place.
     */
    private interface IoAction { void run() throws IOException; }
}
