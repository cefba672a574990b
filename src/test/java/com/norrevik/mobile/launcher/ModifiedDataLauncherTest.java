/*
 * Drives the modified-data card in the launcher's settings through consent, scanning, a cancelled
 * scan, restoring the official files, the play check on a damaged required file, and the global
 * diagnostic export. setUp installs the test game and launches the launcher. card() looks up a
 * control by its text only inside the card's container. Background results are awaited with
 * waitUntil, and repairs and started activities are checked as intents Robolectric captured rather
 * than run.
 */
package com.norrevik.mobile.launcher;

import static com.norrevik.mobile.launcher.ModifiedDataTestGame.clickPositive;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.dialog;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.message;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.waitUntil;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.download.GameDownloadService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModifiedDataLauncherTest {
    private File game;
    private LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        game = ModifiedDataTestGame.install(RuntimeEnvironment.getApplication());
        activity = ModifiedDataTestGame.launch();
    }

    private View card(int text) {
        // Searching only inside settings_modified_data keeps the same text elsewhere on screen
        // from matching.
        return withText(activity.findViewById(R.id.settings_modified_data), activity.getString(text));
    }

    @Test
    public void cardAsksConsentThenScansTheGame() throws Exception {
        ViewGroup host = activity.findViewById(R.id.settings_modified_data);
        SwitchMaterial allow = (SwitchMaterial) card(R.string.modified_data_allow_switch);
        // Turning the switch on shows a consent dialog. Only after its positive button do the
        // preferences report allowed and the card show its allowed mode.
        allow.performClick();
        clickPositive(dialog(activity, R.string.modified_data_consent_title));
        assertTrue(new ModifiedDataPreferences(activity).isAllowed());
        assertNotNull(card(R.string.modified_data_mode_allowed));

        card(R.string.modified_data_scan).performClick();
        waitUntil(() -> withText(host, activity.getString(R.string.modified_data_original)) != null);
        // The untouched install is expected to scan as original, with all four counts at zero and
        // 0 B.
        assertNotNull(withText(host, activity.getString(R.string.modified_data_counts, 0, 0, 0, 0, "0 B")));
    }

    /** Slips: a scan cancelled while it ran was shown as "original", or with its partial counts. */
    @Test
    public void cancelledScanStaysUnverified() throws Exception {
        View scan = card(R.string.modified_data_scan);
        Thread worker;
        // Holding the main queue's lock stops the scan at its first progress post, so the cancel
        // lands while it runs.
        synchronized (Looper.getMainLooper().getQueue()) {
            // The first click starts the scan, and blockedScanWorker waits until its thread is
            // stuck on the held lock. The second click, still inside the block, then cancels it.
            scan.performClick();
            worker = blockedScanWorker();
            scan.performClick();
        }
        // Leaving the block lets the worker make its progress post. join waits up to five seconds
        // for it to end, and idle then runs what it posted before the card is checked.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(card(R.string.modified_data_original));
        assertNotNull(card(R.string.modified_data_verification_required));
        // the counts as unverified, also after the scan's late progress post
        assertNotNull(card(R.string.modified_data_counts_pending));
    }

    private static Thread blockedScanWorker() throws InterruptedException {
        // Polls every live thread up to 500 times, 10 ms apart, which is about five seconds. It
        // looks for a BLOCKED thread whose stack mentions ModifiedDataScanner, meaning the scan is
        // waiting on the queue's lock.
        for (int i = 0; i < 500; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.toString(thread.getValue()).contains("ModifiedDataScanner")) return thread.getKey();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the scan did not start");
    }

    @Test
    public void restoreOfficialShowsThePreviewThenStartsTheRepair() throws Exception {
        ModifiedDataTestGame.write(new File(game, "data/gta.dat"), "changed");
        // With one file changed and one deleted, the preview's message must equal the string
        // formatted with 2, 1, 1, 0, 0.
        new File(game, "models/gta3.img").delete();
        card(R.string.modified_data_restore_official).performClick();
        AlertDialog preview = dialog(activity, R.string.modified_data_restore_preview_title);
        assertEquals(activity.getString(R.string.modified_data_restore_preview_message, 2, 1, 1, 0, 0),
                message(preview));
        clickPositive(preview);
        // The repair takes two confirmations, the preview and a final confirm. It ends in a
        // GameDownloadService start intent with forceOfficialRepair set.
        clickPositive(dialog(activity, R.string.modified_data_restore_confirm_title));
        Intent repair = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GameDownloadService.ACTION_START, repair.getAction());
        assertTrue(repair.getBooleanExtra("forceOfficialRepair", false));
    }

    @Test
    public void damagedRequiredFileHoldsPlayBackUntilRepaired() throws Exception {
        File adjustable = new File(game, "Adjustable.cfg");
        byte[] official = java.nio.file.Files.readAllBytes(adjustable.toPath());
        // Emptying Adjustable.cfg makes a required file damaged. Pressing play must then show the
        // repair dialog naming that file and start no activity.
        ModifiedDataTestGame.write(adjustable, "");
        activity.findViewById(R.id.launcher_play).performClick();
        AlertDialog repair = dialog(activity, R.string.modified_data_repair_required_title);
        assertTrue(message(repair).contains("Adjustable.cfg"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickPositive(repair);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getBooleanExtra("forceOfficialRepair", false));

        // Once the official bytes are back, play starts the game activity. That happens only after
        // background work, hence the wait before the class name is compared.
        java.nio.file.Files.write(adjustable.toPath(), official);
        activity.findViewById(R.id.launcher_play).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SAMP.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void globalDiagnosticIsSharedAsJson() throws Exception {
        card(R.string.modified_data_export_global).performClick();
        // The export arrives as a chooser whose EXTRA_INTENT holds the send intent, typed as JSON
        // with a stream attached.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
