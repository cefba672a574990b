/*
 * Checks the screen that lists changed game files and restores them, opened from a launcher card.
 * setUp installs the test game through ModifiedDataTestGame and launches the launcher. Each test
 * alters files on disk before opening ModifiedDataChangesActivity, so the scan sees those changes.
 * row() finds a row by its full label and waits for the scan to produce it, and actions are
 * pressed by their button text.
 */
package com.norrevik.mobile.launcher;

import static com.norrevik.mobile.launcher.ModifiedDataTestGame.clickPositive;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.dialog;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.openFromCard;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.waitUntil;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataIndex;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModifiedDataChangesActivityTest {
    private File game;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        game = ModifiedDataTestGame.install(RuntimeEnvironment.getApplication());
        launcher = ModifiedDataTestGame.launch();
    }

    private static CheckBox row(ModifiedDataChangesActivity activity, String path, int description) throws Exception {
        // A label is the path, a newline, the modified filter's label, " · " and the source the
        // file would be restored from. Only an exact match is found, so a different source means
        // no row and a failing wait.
        String text = path + "\n" + activity.getString(R.string.modified_data_filter_modified)
                + " · " + activity.getString(description);
        waitUntil(() -> withText(activity.getWindow().getDecorView(), text) != null);
        return (CheckBox) withText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void changedFileIsRestoredFromItsBackup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dat = new File(game, "data/gta.dat");
        byte[] official = Files.readAllBytes(dat.toPath());
        // The backup is taken while the file still holds its official bytes, so its row should
        // name the backup as its source.
        new ModifiedDataManager(context).backups().backup("data/gta.dat");
        ModifiedDataTestGame.write(dat, "changed");
        ModifiedDataChangesActivity activity = openFromCard(launcher, ModifiedDataChangesActivity.class,
                R.string.modified_data_view_changes);

        row(activity, "data/gta.dat", R.string.modified_data_source_backup).performClick();
        // The scan's own record of the change, of another size than the official file, says so too.
        File index = new File(new ModifiedDataManager(context).paths().state, "index.json");
        assertTrue(new Gson().fromJson(Files.readString(index.toPath()), ModifiedDataIndex.class).records.stream()
                .anyMatch(record -> record.path.equals("data/gta.dat") && record.backupAvailable));
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.modified_data_restore_selected)).performClick();
        // The wait ends when the file's row is gone and the counts line shows four zeros with the
        // size given. Only then are the file's bytes compared to the official ones.
        waitUntil(() -> withText(activity.getWindow().getDecorView(), "data/gta.dat\n"
                + activity.getString(R.string.modified_data_filter_modified) + " · "
                + activity.getString(R.string.modified_data_source_backup)) == null
                && withText(activity.getWindow().getDecorView(), activity.getString(R.string.modified_data_counts,
                0, 0, 0, 0, "119 B")) != null);
        assertArrayEquals(official, Files.readAllBytes(dat.toPath()));
    }

    @Test
    public void fileWithoutBackupGoesThroughTheOfficialDownloadAndSummaryIsCopied() throws Exception {
        // gta3.img is changed without a backup, so its row offers the download source. extra.dff
        // is a file the game lacks and is labelled additional.
        ModifiedDataTestGame.write(new File(game, "models/gta3.img"), "changed");
        ModifiedDataTestGame.write(new File(game, "models/extra.dff"), "mod");
        ModifiedDataChangesActivity activity = openFromCard(launcher, ModifiedDataChangesActivity.class,
                R.string.modified_data_view_changes);
        View root = activity.getWindow().getDecorView();

        row(activity, "models/gta3.img", R.string.modified_data_source_download).performClick();
        // Switching to the modified filter hides the additional row, yet the summary copied later
        // still lists both paths.
        withText(root, activity.getString(R.string.modified_data_filter_modified)).performClick();
        assertNull(withText(root, "models/extra.dff\n" + activity.getString(R.string.modified_data_additional)));
        withText(root, activity.getString(R.string.modified_data_restore_selected)).performClick();
        // Restoring a file with no backup asks for confirmation, then starts a service whose
        // intent carries forceOfficialRepair set to true.
        clickPositive(dialog(activity, R.string.modified_data_restore_official));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getBooleanExtra("forceOfficialRepair", false));

        withText(root, activity.getString(R.string.modified_data_copy_summary)).performClick();
        // The copied summary is read back from the clipboard's first item, where each path is
        // followed by " - ".
        String summary = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(summary, summary.contains("models/gta3.img - ") && summary.contains("models/extra.dff - "));
    }
}
