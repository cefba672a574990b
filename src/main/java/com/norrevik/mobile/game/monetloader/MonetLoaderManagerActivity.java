/*
 * Shows the MonetLoader scripts that MonetLoaderScriptRepository knows about and changes them on a
 * single worker thread. Each change, as well as the first job, ends with repository.synchronize,
 * and render uses its records to rebuild the rows. Results come back through post, which drops
 * them once the screen is finishing or destroyed. An import runs in order: prepare stages the file
 * on the worker, a preview with name, size and SHA-256 asks for confirmation, commit indexes the
 * script, and then enabling is offered behind the script consent. The staged item is held in
 * prepared until commit takes it or discardPrepared releases it on cancel, failure or destruction.
 */
package com.norrevik.mobile.game.monetloader;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.ManagerScreenActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** Lists the scripts; imports, enables, registers, accepts changed and removes them. */
public final class MonetLoaderManagerActivity extends ManagerScreenActivity {
    /** One worker thread runs every job in submission order, so repository calls never overlap. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raised by the cancel button and onDestroy, and cleared at each new selection;
     * importer.prepare reads it, and it is checked again after prepare returns.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * A null Uri in the callback means the picker was dismissed without a choice.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), this::onScriptSelected);
    /**
     * Null until the first job builds them on the worker.
     */
    private MonetLoaderScriptRepository repository; private MonetLoaderScriptImporter importer;
    private LinearLayout list; private ProgressBar progress; private TextView progressText;
    /**
     * task is null or done while the screen is idle; render, showPreview, importFailed and
     * showError set it back to null.
     */
    private MaterialButton cancelButton, importButton; private Future<?> task;
    private boolean destroyed; private MonetLoaderScriptImporter.Prepared prepared;

    /**
     * Lets job lambdas throw IOException so perform can turn it into a toast.
     */
    private interface Action { void run() throws IOException; }

    @Override protected void onCreate(Bundle saved) {
        // The views are built before setBusy runs, because setBusy needs progress, progressText
        // and both buttons.
        super.onCreate(saved); setContentView(buildContent());
        // The card's import button asks for the picker at once; a recreated screen does not.
        boolean openImport = saved == null
                && getIntent().getBooleanExtra("monetloader.open_import", false);
        setBusy(true, getString(R.string.monetloader_scanning), false);
        // The first job creates the repository and importer, then scans. If the scan fails,
        // showError replaces the list and the requested picker is never opened.
        task = executor.submit(() -> {
            try {
                repository = new MonetLoaderScriptRepository(this);
                importer = new MonetLoaderScriptImporter(this, repository);
                List<MonetLoaderScriptRecord> records = repository.synchronize().records;
                // The picker opens only after the first listing has rendered, once task is cleared
                // and the importer exists.
                post(() -> { render(records); if (openImport) openPicker(); });
            } catch (IOException error) { post(this::showError); }
        });
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(18));
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.bpg_background));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton close = outlined(R.string.monetloader_close); close.setOnClickListener(v -> finish());
        header.addView(close, new LinearLayout.LayoutParams(dp(120), dp(48)));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); titleParams.leftMargin = dp(18);
        header.addView(text(getString(R.string.monetloader_manager_title), 24, true,
                R.color.bpg_text_primary), titleParams);
        importButton = outlined(R.string.monetloader_import); importButton.setOnClickListener(v -> openPicker());
        header.addView(importButton, new LinearLayout.LayoutParams(dp(210), dp(48)));
        root.addView(header, matchWrap());
        LinearLayout.LayoutParams descriptionParams = matchWrap(); descriptionParams.topMargin = dp(8);
        root.addView(text(getString(R.string.monetloader_manager_description), 13, false,
                R.color.bpg_warning), descriptionParams);
        LinearLayout progressRow = new LinearLayout(this); progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        progressRow.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        progressText = text("", 13, false, R.color.bpg_text_secondary);
        LinearLayout.LayoutParams progressTextParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); progressTextParams.leftMargin = dp(10);
        progressRow.addView(progressText, progressTextParams);
        cancelButton = outlined(R.string.monetloader_cancel_import); cancelButton.setVisibility(View.GONE);
        // Only raises the flag; prepare and the check after it decide when the import stops. The
        // button stays disabled until setBusy enables it again.
        cancelButton.setOnClickListener(v -> { cancelled.set(true); cancelButton.setEnabled(false);
            progressText.setText(R.string.monetloader_cancelling); });
        progressRow.addView(cancelButton, new LinearLayout.LayoutParams(dp(150), dp(44)));
        LinearLayout.LayoutParams progressParams = matchWrap(); progressParams.topMargin = dp(10);
        root.addView(progressRow, progressParams);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, matchWrap()); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); scrollParams.topMargin = dp(10);
        root.addView(scroll, scrollParams); return root;
    }

    private void openPicker() {
        // Blocked while a job runs, or before the first job has created the importer.
        if (task != null && !task.isDone() || importer == null) return;
        // The picker's filter accepts these three MIME types; the importer's prepare does the
        // checking of the file itself.
        picker.launch(new String[]{"text/*", "application/x-lua", "application/octet-stream"});
    }

    private void onScriptSelected(Uri uri) {
        if (uri == null) { Toast.makeText(this, R.string.monetloader_selection_cancelled, Toast.LENGTH_SHORT).show(); return; }
        // The flag is reset so that an earlier cancel does not stop this import; only this busy
        // state shows the cancel button.
        cancelled.set(false); setBusy(true, getString(R.string.monetloader_reading), true);
        task = executor.submit(() -> {
            try {
                MonetLoaderScriptImporter.Prepared next = importer.prepare(uri, cancelled);
                // Stored before the check, so a script staged while onDestroy runs is still
                // released by discardPrepared.
                prepared = next;
                // A cancelled or destroyed import releases its staging here and is then reported
                // as a failure carrying the selection-cancelled text; on a destroyed screen post
                // drops that report.
                if (destroyed || cancelled.get()) {
                    importer.cancel(next); prepared = null;
                    // The throw reaches the catch below; importFailed then calls discardPrepared,
                    // which finds prepared already null.
                    throw new IOException(getString(R.string.monetloader_selection_cancelled));
                }
                post(() -> showPreview(next));
            } catch (IOException error) { post(() -> importFailed(error.getMessage())); }
        });
    }

    /**
     * The screen is idle while the preview is open. The negative button and dismissing both
     * release the staged item; only the positive button commits it.
     */
    private void showPreview(MonetLoaderScriptImporter.Prepared item) {
        task = null; setBusy(false, "", false);
        new MaterialAlertDialogBuilder(this).setTitle(R.string.monetloader_preview_title)
                .setMessage(getString(R.string.monetloader_preview_message, item.fileName,
                        Formatter.formatFileSize(this, item.size), item.sha256))
                .setNegativeButton(R.string.monetloader_cancel, (d, which) -> discardPrepared())
                .setOnCancelListener(d -> discardPrepared())
                .setPositiveButton(R.string.monetloader_import_confirm, (d, which) -> commit(item))
                .show();
    }

    /** The script is indexed disabled; enabling it is offered next, with the script consent. */
    private void commit(MonetLoaderScriptImporter.Prepared item) {
        // Clearing prepared hands the item to the commit job, so a later discardPrepared cannot
        // cancel it halfway through.
        prepared = null; setBusy(true, getString(R.string.monetloader_importing), false);
        task = executor.submit(() -> {
            try {
                MonetLoaderScriptRecord record = importer.commit(item);
                List<MonetLoaderScriptRecord> records = repository.synchronize().records;
                post(() -> { render(records); confirmEnable(record); });
            } catch (IOException error) {
                // A failed commit releases the item on the worker before the failure dialog is
                // shown.
                importer.cancel(item); post(() -> importFailed(error.getMessage()));
            }
        });
    }

    /**
     * Used after an import and when the switch is turned on. Not now leaves the script disabled,
     * and the positive button enables it through perform.
     */
    private void confirmEnable(MonetLoaderScriptRecord record) {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.monetloader_script_consent_title)
                .setMessage(getString(R.string.monetloader_script_consent_message, record.displayName))
                .setNegativeButton(R.string.monetloader_now_not, null)
                .setPositiveButton(R.string.monetloader_activate_script, (d, which) -> perform(
                        () -> repository.setEnabled(record.id, true), R.string.monetloader_script_enabled))
                .show();
    }

    private void confirmAcceptChange(MonetLoaderScriptRecord record) {
        // Uses execute and leaves task and the busy state untouched, so the hash read waits behind
        // any running job on the same worker while import stays enabled.
        executor.execute(() -> {
            try {
                String current = repository.currentHash(record.fileName);
                // Shows the indexed hash next to the hash of the file on disk; accepting runs
                // acceptExternalChange with no done toast.
                post(() -> new MaterialAlertDialogBuilder(this).setTitle(R.string.monetloader_accept_update)
                        .setMessage(getString(R.string.monetloader_changed_hashes, record.sha256, current))
                        .setNegativeButton(R.string.monetloader_cancel, null)
                        .setPositiveButton(R.string.monetloader_accept_update, (d, which) -> perform(
                                () -> repository.acceptExternalChange(record.id), 0)).show());
            } catch (IOException error) { post(() -> toast(error.getMessage())); }
        });
    }

    /**
     * Removal runs only after the dialog is confirmed; cancelling does nothing.
     */
    private void confirmRemove(MonetLoaderScriptRecord record) {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.monetloader_remove_title)
                .setMessage(getString(R.string.monetloader_remove_message, record.displayName))
                .setNegativeButton(R.string.monetloader_cancel, null)
                .setPositiveButton(R.string.monetloader_remove_confirm, (d, which) -> perform(
                        () -> repository.remove(record.id), R.string.monetloader_removed))
                .show();
    }

    private void showDetails(MonetLoaderScriptRecord record) {
        // An empty lastError is replaced by the no-error text. Capabilities, when there are any,
        // are appended joined with ", ", so two of them print as "x, y".
        String details = getString(R.string.monetloader_details_message, record.fileName,
                record.declaredName, record.author, record.version, record.description,
                compatibilityLabel(record.compatibilityStatus), record.sourceType, record.sha256,
                loadStatusLabel(record.lastLoadStatus), record.lastError.isEmpty()
                        ? getString(R.string.monetloader_no_error) : record.lastError);
        if (!record.capabilities.isEmpty()) details += "\n" + getString(
                R.string.monetloader_runtime_capabilities, TextUtils.join(", ", record.capabilities));
        new MaterialAlertDialogBuilder(this).setTitle(record.displayName).setMessage(details)
                .setPositiveButton(R.string.monetloader_close, null).show();
    }

    /**
     * Runs one repository change, then lists again. The outcome is a toast: the done text, or the
     * failure's message.
     */
    private void perform(Action action, int done) {
        // task is not checked here, so this job queues behind any running one on the single worker
        // instead of being dropped.
        setBusy(true, getString(R.string.monetloader_scanning), false);
        task = executor.submit(() -> {
            String message = null;
            // A failing action does not stop the listing: its message replaces the done text. A
            // success with done of 0 leaves message null, so no toast is shown.
            try { action.run(); if (done != 0) message = getString(done); }
            catch (IOException error) { message = error.getMessage(); }
            // An effectively final copy, because the lambda cannot capture message, which is
            // assigned more than once.
            String shown = message;
            try {
                // If the scan fails, showError replaces the list and the action's message is never
                // shown.
                List<MonetLoaderScriptRecord> records = repository.synchronize().records;
                post(() -> { render(records); if (shown != null) toast(shown); });
            } catch (IOException error) { post(this::showError); }
        });
    }

    private void render(List<MonetLoaderScriptRecord> records) {
        // Every row is rebuilt from the fresh records; an empty list shows only the empty text.
        task = null; setBusy(false, "", false); list.removeAllViews();
        if (records.isEmpty()) {
            list.addView(text(getString(R.string.monetloader_empty), 15, false,
                    R.color.bpg_text_secondary), matchWrap()); return;
        }
        for (MonetLoaderScriptRecord record : records) list.addView(scriptRow(record));
    }

    private View scriptRow(MonetLoaderScriptRecord record) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(14), dp(18), dp(14));
        row.setBackgroundResource(R.drawable.launcher_card_background);
        LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL);
        details.addView(text(record.displayName, 18, true, R.color.bpg_text_primary), matchWrap());
        details.addView(text(stateLabel(record) + "\n" + getString(R.string.monetloader_script_size,
                Formatter.formatFileSize(this, record.size)), 13, false, R.color.bpg_text_secondary), matchWrap());
        if (!record.lastError.isEmpty()) details.addView(text(record.lastError, 13, false, R.color.bpg_warning), matchWrap());
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A script that is not indexed gets only the register button: no switch, no details and no
        // removal.
        if (!record.isIndexed()) {
            // A file found in scripts/ can only be registered; it comes in disabled.
            addAction(row, outlined(R.string.monetloader_register), v -> perform(
                    () -> repository.adoptExternal(record.fileName), R.string.monetloader_registered));
            return withMargin(row);
        }
        SwitchMaterial enabled = new SwitchMaterial(this); enabled.setText(R.string.monetloader_script_enabled);
        enabled.setTextColor(ContextCompat.getColor(this, R.color.bpg_text_primary));
        enabled.setChecked(record.enabled);
        // Turning on waits for the script consent, so the switch goes back until it is given.
        enabled.setOnClickListener(v -> {
            // The click has already flipped the switch, so checked means an attempt to turn it on.
            // The switch is set back off until consent is given, and the rows built after perform
            // show record.enabled. Turning the script off runs at once.
            if (enabled.isChecked()) { enabled.setChecked(false); confirmEnable(record); }
            else perform(() -> repository.setEnabled(record.id, false), 0);
        });
        addAction(row, enabled, null);
        // Accept update appears only for scripts whose file changed since indexing.
        if (record.state == MonetLoaderScriptState.CHANGED) {
            addAction(row, outlined(R.string.monetloader_accept_update), v -> confirmAcceptChange(record));
        }
        addAction(row, outlined(R.string.monetloader_details), v -> showDetails(record));
        addAction(row, outlined(R.string.monetloader_remove), v -> confirmRemove(record));
        return withMargin(row);
    }

    private void addAction(LinearLayout row, View action, View.OnClickListener listener) {
        // The switch passes null because it already has its own click listener.
        if (listener != null) action.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)); params.leftMargin = dp(8);
        row.addView(action, params);
    }

    private View withMargin(LinearLayout row) {
        LinearLayout.LayoutParams rowParams = matchWrap(); rowParams.bottomMargin = dp(10); row.setLayoutParams(rowParams);
        return row;
    }

    private String stateLabel(MonetLoaderScriptRecord record) {
        return stateLabel(record.state, record.lastLoadStatus);
    }

    /** The last load status in the rows' words: INCOMPATIBLE and STOPPED end a run, the rest are states. */
    private String loadStatusLabel(String status) {
        // INCOMPATIBLE maps to ERROR and gets the incompatible label; STOPPED maps to ENABLED. For
        // example, "LOADED" matches the enum name and gets the loaded label, while null or an
        // unknown value gets the unavailable text.
        if ("INCOMPATIBLE".equals(status)) return stateLabel(MonetLoaderScriptState.ERROR, status);
        if ("STOPPED".equals(status)) return stateLabel(MonetLoaderScriptState.ENABLED, status);
        for (MonetLoaderScriptState state : MonetLoaderScriptState.values()) {
            if (state.name().equals(status)) return stateLabel(state, status);
        }
        return getString(R.string.monetloader_state_unavailable);
    }

    private String stateLabel(MonetLoaderScriptState state, String lastLoadStatus) {
        // Only ERROR depends on lastLoadStatus. Any state without its own case falls to the
        // disabled label.
        switch (state) {
            case ENABLED: return getString(R.string.monetloader_state_enabled);
            case LOADED: return getString(R.string.monetloader_state_loaded);
            case ERROR: return getString("INCOMPATIBLE".equals(lastLoadStatus)
                    ? R.string.monetloader_state_incompatible : R.string.monetloader_state_script_error);
            case INVALID: return getString(R.string.monetloader_state_invalid);
            case MISSING: return getString(R.string.monetloader_state_missing);
            case FOUND_UNINDEXED: return getString(R.string.monetloader_state_found);
            case CHANGED: return getString(R.string.monetloader_state_changed);
            default: return getString(R.string.monetloader_state_disabled);
        }
    }

    private String compatibilityLabel(String status) {
        // status must not be null, because a switch on a null String throws NullPointerException;
        // any other unknown value gets the unknown label.
        switch (status) {
            case "SUPPORTED": return getString(R.string.monetloader_compatibility_supported);
            case "PARTIAL": return getString(R.string.monetloader_compatibility_partial);
            case "BLOCKED": return getString(R.string.monetloader_compatibility_blocked);
            default: return getString(R.string.monetloader_compatibility_unknown);
        }
    }

    private void discardPrepared() {
        // The null assignment is a separate statement, so prepared is cleared every time; cancel
        // runs only when both the item and the importer exist.
        if (prepared != null && importer != null) importer.cancel(prepared); prepared = null;
    }
    private void importFailed(String message) {
        // The staging is released before the dialog opens, and the message passes through
        // sanitizeError.
        task = null; discardPrepared(); setBusy(false, "", false);
        new MaterialAlertDialogBuilder(this).setTitle(R.string.monetloader_import_failed)
                .setMessage(MonetLoaderScriptImporter.sanitizeError(message))
                .setPositiveButton(R.string.monetloader_close, null).show();
    }
    private void showError() {
        // The rows are removed and stay gone until a later listing succeeds.
        task = null; setBusy(false, "", false); list.removeAllViews();
        list.addView(text(getString(R.string.monetloader_index_error), 14, false, R.color.bpg_warning), matchWrap());
    }
    private void toast(String message) {
        // Every toast message passes through sanitizeError, whether it is a done text or an
        // IOException message.
        Toast.makeText(this, MonetLoaderScriptImporter.sanitizeError(message), Toast.LENGTH_LONG).show();
    }
    private void setBusy(boolean busy, String message, boolean allowCancel) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE); progressText.setText(busy ? message : "");
        cancelButton.setVisibility(busy && allowCancel ? View.VISIBLE : View.GONE);
        // The cancel button is enabled again on every call, so a cancel from an earlier import
        // does not leave it greyed out.
        cancelButton.setEnabled(true); importButton.setEnabled(!busy);
    }
    /** Drops UI work once the screen is finishing or destroyed. */
    private void post(Runnable action) { runOnUiThread(() -> { if (!destroyed && !isFinishing() && !isDestroyed()) action.run(); }); }
    /**
     * The flags are set before the executor stops, so a prepare that returns later takes its own
     * cancel branch and releases its staging; shutdownNow also drops queued jobs.
     */
    @Override protected void onDestroy() { destroyed = true; cancelled.set(true);
        discardPrepared(); executor.shutdownNow(); super.onDestroy(); }
}
