/*
 * Shows the changed, missing and additional files from a cached scan of the game data and lets the
 * user restore selected official files. onCreate builds the views and calls load, which scans on
 * the single worker, finds a verified backup for each restorable entry, then hands the result,
 * backup map and counts to the UI thread, where render rebuilds the checkbox list. restoreSelected
 * copies the selection and backup map, restores the files that have a backup on the worker, offers
 * the official download repair for the rest, and then posts a fresh load. The scan, backups and
 * selected fields are only written on the UI thread, so render and the click handlers see one
 * state.
 */
package com.norrevik.mobile.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.download.GameDownloadService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataFileCategory;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataScanEntry;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataScanResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataUiState;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the changed, missing and additional files of the last scan, restores selected official
 * files from a verified backup or by the official download, and copies a summary.
 */
public final class ModifiedDataChangesActivity extends ManagerScreenActivity {
    /** One worker, so a restore never overlaps the scan that refreshes the list. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Paths of ticked rows, kept in insertion order so restores run in the order the user ticked
     * them; cleared by each successful load because the paths belong to the previous scan.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Created lazily on the worker by the first load; copySummary only reads it once scan is
     * non-null, and scan is only set by a load that already created it.
     */
    private ModifiedDataManager manager;
    /**
     * Null until the first scan succeeds; render and copySummary do nothing while it is null.
     */
    private ModifiedDataScanResult scan;
    /** Verified backup per official path, found on the worker with the scan. */
    private Map<String, File> backups = new HashMap<>();
    /**
     * Holds the string resource id of the chosen filter button; shown compares against these ids,
     * and the all id falls through to listing every changed entry.
     */
    private int filter = R.string.modified_data_filter_all;
    private TextView status;
    private LinearLayout list;
    private MaterialButton restore;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // buildContent must run first, because load uses the status and restore views it assigns.
        setContentView(buildContent());
        load();
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(18));
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.bpg_background));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton back = outlined(R.string.modified_data_back); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(120), dp(48)));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); titleParams.leftMargin = dp(18);
        header.addView(text(getString(R.string.modified_data_changes_title), 24, true,
                R.color.bpg_text_primary), titleParams);
        root.addView(header, matchWrap());
        status = text(getString(R.string.modified_data_scanning), 13, false, R.color.bpg_text_secondary);
        root.addView(status, matchWrap());
        LinearLayout filters = new LinearLayout(this);
        // Each button captures its own label id, so a click stores that id in filter and redraws
        // from the existing scan without scanning again.
        for (int label : new int[]{R.string.modified_data_filter_all, R.string.modified_data_filter_modified,
                R.string.modified_data_filter_missing, R.string.modified_data_filter_additional,
                R.string.modified_data_filter_protected}) {
            MaterialButton button = outlined(label);
            button.setOnClickListener(v -> { filter = label; render(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)); params.rightMargin = dp(8);
            filters.addView(button, params);
        }
        // Scrolls sideways so the five filter buttons still fit on narrow screens.
        HorizontalScrollView filterScroll = new HorizontalScrollView(this); filterScroll.addView(filters);
        root.addView(filterScroll, matchWrap());
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, matchWrap());
        // Zero height with weight 1 gives the list whatever space the header, status, filters and
        // actions leave, so the action buttons stay visible with long lists.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); scrollParams.topMargin = dp(10);
        root.addView(scroll, scrollParams);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.END);
        MaterialButton copy = outlined(R.string.modified_data_copy_summary);
        copy.setOnClickListener(v -> copySummary());
        restore = outlined(R.string.modified_data_restore_selected);
        restore.setOnClickListener(v -> restoreSelected());
        actions.addView(copy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        LinearLayout.LayoutParams restoreParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)); restoreParams.leftMargin = dp(8);
        actions.addView(restore, restoreParams);
        root.addView(actions, matchWrap());
        return root;
    }

    /** A cached scan: files unchanged in size and time since the last scan are not hashed again. */
    private void load() {
        // Disabled until the scan finishes, so restoreSelected never runs against a backup map
        // that is about to be replaced.
        restore.setEnabled(false);
        executor.execute(() -> {
            try {
                if (manager == null) manager = new ModifiedDataManager(this);
                ModifiedDataScanResult result = manager.scanner().scan(new AtomicBoolean(), null, true);
                Map<String, File> found = new HashMap<>();
                // Backups are looked up here on the worker, only for entries that could be
                // restored; entries without a verified backup stay out of the map, which makes
                // describe and restoreSelected treat them as download-only.
                for (ModifiedDataScanEntry entry : result.entries) {
                    if (!restorable(entry)) continue;
                    File backup = manager.officialBackupSource(entry.path);
                    if (backup != null) found.put(entry.path, backup);
                }
                ModifiedDataUiState counts = ModifiedDataUiState.from(result, manager.backups().totalBytes());
                post(() -> {
                    // The three fields change together on the UI thread, and the selection is
                    // cleared so no path from the old scan survives.
                    scan = result; backups = found; selected.clear();
                    status.setText(getString(R.string.modified_data_counts, counts.modified, counts.missing,
                            counts.additional, counts.critical, Formatter.formatFileSize(this, counts.backupBytes)));
                    restore.setEnabled(true);
                    render();
                });
            } catch (IOException error) {
                // On failure the previous scan and list stay on screen, and restore stays disabled
                // until a later load succeeds.
                post(() -> status.setText(R.string.modified_data_scan_error));
            }
        });
    }

    private void render() {
        // Rebuilt from scratch on every call; tick states come from selected, so ticks on rows
        // hidden by a filter survive filter changes.
        list.removeAllViews();
        if (scan == null) return;
        for (ModifiedDataScanEntry entry : scan.entries) {
            if (!shown(entry)) continue;
            CheckBox row = new CheckBox(this);
            row.setText(entry.path + "\n" + describe(entry));
            row.setTextColor(ContextCompat.getColor(this, R.color.bpg_text_primary));
            // Only official files that may be restored can be selected.
            row.setEnabled(restorable(entry));
            row.setChecked(selected.contains(entry.path));
            // Attached after setChecked, so restoring the initial tick does not fire the listener.
            row.setOnCheckedChangeListener((button, checked) -> {
                if (checked) selected.add(entry.path); else selected.remove(entry.path);
            });
            list.addView(row, matchWrap());
        }
    }

    /** Unchanged official files are never listed; the filter narrows the rest. */
    private boolean shown(ModifiedDataScanEntry entry) {
        // For example, with the missing filter an OFFICIAL_MODIFIED entry is hidden, and with the
        // protected filter any changed entry whose protectedCritical flag is set is shown whatever
        // its state.
        if (!changed(entry)) return false;
        if (filter == R.string.modified_data_filter_modified) return entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED;
        if (filter == R.string.modified_data_filter_missing) return entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING;
        if (filter == R.string.modified_data_filter_additional) return entry.state == ModifiedDataFileCategory.ADDITIONAL_MOD_FILE;
        if (filter == R.string.modified_data_filter_protected) return entry.protectedCritical;
        return true;
    }

    private String describe(ModifiedDataScanEntry entry) {
        String state = entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
                ? getString(R.string.modified_data_filter_modified)
                : entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING
                ? getString(R.string.modified_data_filter_missing)
                : entry.state == ModifiedDataFileCategory.ADDITIONAL_MOD_FILE
                ? getString(R.string.modified_data_additional) : getString(R.string.modified_data_unknown);
        // A modified, protected file with a backup reads as the modified label, then the protected
        // label, then the backup label, joined by middle dots.
        if (entry.protectedCritical) state += " · " + getString(R.string.modified_data_protected);
        // Additional files and entries that cannot be restored get no source label.
        if (!restorable(entry)) return state;
        // A verified backup wins; without one, an empty officialSource means no restore source,
        // otherwise the official download.
        return state + " · " + getString(backups.containsKey(entry.path) ? R.string.modified_data_source_backup
                : TextUtils.isEmpty(entry.officialSource) ? R.string.modified_data_no_restore_source
                : R.string.modified_data_source_download);
    }

    private static boolean changed(ModifiedDataScanEntry entry) {
        // PROTECTED_CRITICAL entries count as unchanged here and are never listed or copied.
        return entry.state != ModifiedDataFileCategory.OFFICIAL_UNCHANGED
                && entry.state != ModifiedDataFileCategory.PROTECTED_CRITICAL;
    }

    private static boolean restorable(ModifiedDataScanEntry entry) {
        // Both the entry's own restorable flag and an official modified or missing state are
        // required; an additional mod file can never be selected.
        return entry.restorable && (entry.state == ModifiedDataFileCategory.OFFICIAL_MODIFIED
                || entry.state == ModifiedDataFileCategory.OFFICIAL_MISSING);
    }

    /**
     * Files with a verified backup are restored here one by one; the others can only come back
     * through the official download, which the user is asked about afterwards.
     */
    private void restoreSelected() {
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.modified_data_select_in_changes, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both are copied before the worker starts, so ticking rows or a load replacing the
        // backups field cannot change the list being restored.
        List<String> paths = new ArrayList<>(selected);
        Map<String, File> sources = backups;
        restore.setEnabled(false);
        status.setText(R.string.modified_data_recovery_progress);
        executor.execute(() -> {
            int restored = 0;
            List<String> download = new ArrayList<>();
            try {
                for (String path : paths) {
                    File backup = sources.get(path);
                    // Paths with no backup are collected for the download repair instead of being
                    // restored here.
                    if (backup == null) { download.add(path); continue; }
                    manager.restoreService().restore(path, backup);
                    restored++;
                }
                // Copied into an effectively final local so the lambda can capture it.
                int count = restored;
                post(() -> {
                    Toast.makeText(this, getString(R.string.modified_data_restore_success, count),
                            Toast.LENGTH_SHORT).show();
                    // For example, with three selected paths of which two have backups, the toast
                    // reports 2 and the dialog offers the download repair for 1 file.
                    if (!download.isEmpty()) confirmDownloadRepair(download.size());
                });
            } catch (IOException error) {
                post(() -> new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.modified_package_error_title)
                        .setMessage(R.string.modified_data_restore_error)
                        .setPositiveButton(R.string.modified_data_done, null).show());
            }
            // Runs after success or after an IOException, so the list and counts reflect the disk
            // again; the single worker runs that scan only after this task ends.
            post(this::load);
        });
    }

    private void confirmDownloadRepair(int files) {
        // The repair only starts from the positive button; cancelling leaves the remaining files
        // as they are.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_restore_official)
                .setMessage(getString(R.string.modified_data_download_repair_warning, files))
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_restore_start,
                        (d, w) -> GameDownloadService.startOfficialRepair(this))
                .show();
    }

    private void copySummary() {
        if (scan == null) return;
        StringBuilder summary = new StringBuilder(getString(R.string.modified_data_changes_summary,
                manager.manifest().gameVersion, status.getText()));
        for (ModifiedDataScanEntry entry : scan.entries) {
            // Uses changed rather than the active filter, so the summary lists every changed file
            // whatever filter is on screen.
            if (changed(entry)) summary.append('\n').append(entry.path).append(" - ").append(describe(entry));
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast is shown.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.modified_data_changes_title), summary));
        Toast.makeText(this, R.string.modified_data_summary_copied, Toast.LENGTH_SHORT).show();
    }

    /** Drops UI work once the screen is closing, so a late scan never touches dead views. */
    private void post(Runnable action) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }
    /**
     * shutdownNow interrupts a running scan or restore, and results that still arrive are dropped
     * by post's finishing and destroyed checks.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
