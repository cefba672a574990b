/*
 * Runs the launcher's game-file install against files served by StandInHttpsServer and checks the
 * outcome on disk and in the status line: a fresh download, adoption of files already present,
 * resuming after a failed chunk, hash and space errors, user-changed files, an unreadable journal
 * and the manifest cache. GAME is the reference tree installed files are compared with and SERVED
 * the tree the server answers from; tests that alter served files first copy SERVED into a
 * temporary folder. Work runs in GameDownloadService as a started service, so await drives both
 * the main looper and StartedServices, and status waits also require the service to have stopped.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.download.GameDownloadService;
import com.norrevik.mobile.launcher.download.GameManifestRepository;
import com.norrevik.mobile.launcher.download.InstallationStorage;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.stubs.StandInHttpsServer;
import com.norrevik.mobile.stubs.StartedServices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LauncherGameFilesTest {
    /**
     * Reference tree: assertGameInPlace compares installed files with it byte for byte.
     */
    private static final Path GAME = Paths.get("stubs/game");
    /**
     * Served tree for all hosts, including downloads.example with its manifest, packages and
     * chunks.
     */
    private static final Path SERVED = Paths.get("target/stubs/served");

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Set in setUp for each test, together with root.
     */
    private Context context;
    private File root;

    @Before
    public void setUp() throws Exception {
        StandInHttpsServer.start();
        StandInHttpsServer.clearFailures();
        context = RuntimeEnvironment.getApplication();
        root = context.getExternalFilesDir(null);
        // 8 GiB free in blocks of 4 KiB
        ShadowStatFs.registerStats(root, 4 << 20, 2 << 20, 2 << 20);
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
    }

    @Test
    public void freshInstallEndsReadyAndRepairPutsBackAChangedFile() throws Exception {
        LauncherActivity activity = start();
        // A fresh install asks before downloading; nothing is fetched until the question is
        // answered.
        answerDialog(R.string.launcher_download_confirm);
        awaitStatus(activity, R.string.launcher_status_ready);
        assertTrue(activity.findViewById(R.id.launcher_play).isEnabled());
        assertGameInPlace();
        // The launcher records a finished install in this state file.
        assertTrue(new File(root, ".launcher/installed-state.json").isFile());

        Path changed = root.toPath().resolve("data/gta.dat");
        Files.write(changed, "changed".getBytes(StandardCharsets.UTF_8));
        // The repair button is found by its text among the visible buttons of the install block.
        click(activity, R.string.launcher_repair_files);
        byte[] official = Files.readAllBytes(GAME.resolve("data/gta.dat"));
        // read() returns an empty array for a missing or unreadable file, so the comparison fails
        // and polling goes on until the official bytes are back.
        await(() -> Arrays.equals(official, read(changed)) && !GameDownloadService.isRunning());
        awaitStatus(activity, R.string.launcher_status_ready);
        assertGameInPlace();
    }

    @Test
    public void filesAlreadyPresentAreAdopted() throws Exception {
        // The game is in place before launch, so the first check finds every file already there.
        copyGame();
        LauncherActivity activity = start();
        awaitStatus(activity, R.string.launcher_status_ready);
        assertTrue(new File(root, ".launcher/installed-state.json").isFile());
        // No service was started: the present files are adopted without any download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void interruptedDownloadResumesOnRetry() throws Exception {
        File hosts = serveOwnCopy();
        // The second chunk answers 404, so the install stops partway with a download error.
        StandInHttpsServer.fail("downloads.example", "/chunks/gta3.img.002", 404);
        LauncherActivity activity = start();
        answerDialog(R.string.launcher_download_confirm);
        awaitStatus(activity, R.string.launcher_status_download_error);
        assertFalse(activity.findViewById(R.id.launcher_play).isEnabled());

        // What was finished before the failure is not fetched again.
        StandInHttpsServer.clearFailures();
        File served = new File(hosts, "downloads.example");
        // With these pieces deleted from the served copy, any request for them would now fail, so
        // reaching ready proves they were kept from the first attempt.
        assertTrue(new File(served, "packages/core.zip").delete());
        assertTrue(new File(served, "packages/samp.zip").delete());
        assertTrue(new File(served, "chunks/gta3.img.001").delete());
        click(activity, R.string.launcher_retry);
        awaitStatus(activity, R.string.launcher_status_ready);
        assertGameInPlace();
    }

    @Test
    public void packageWithWrongHashShowsHashError() throws Exception {
        File zip = new File(serveOwnCopy(), "downloads.example/packages/samp.zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Flipping the lowest bit of the last byte keeps the size but changes the content, so only
        // the hash check can catch it.
        bytes[bytes.length - 1] ^= 1;
        Files.write(zip.toPath(), bytes);
        LauncherActivity activity = start();
        answerDialog(R.string.launcher_download_confirm);
        awaitStatus(activity, R.string.launcher_status_hash_error);
        assertFalse(activity.findViewById(R.id.launcher_play).isEnabled());
    }

    @Test
    public void tooLittleSpaceIsShownAndStopsTheInstall() throws Exception {
        // Now 256 available blocks × 4096 bytes = 1,048,576 bytes, which the next line computes as
        // available.
        ShadowStatFs.registerStats(root, 1024, 256, 256);
        long available = 256 * 4096L;
        GameManifest manifest = new Gson().fromJson(Files.readString(
                SERVED.resolve("downloads.example/manifest.json")), GameManifest.class);
        // The expected requirement comes from the same function the launcher uses, applied to the
        // served manifest.
        long required = InstallationStorage.requiredFreeBytes(manifest);
        LauncherActivity activity = start();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = question.findViewById(android.R.id.message);
        // The question shows the download size, the space required and the space available, each
        // formatted as the launcher formats it.
        assertEquals(activity.getString(R.string.launcher_download_confirmation,
                Formatter.formatFileSize(activity, manifest.totalDownloadSize),
                Formatter.formatFileSize(activity, required),
                Formatter.formatFileSize(activity, available)), message.getText().toString());
        answerDialog(R.string.launcher_download_confirm);
        String stopped = activity.getString(R.string.launcher_status_space_error,
                Formatter.formatFileSize(activity, required),
                Formatter.formatFileSize(activity, available));
        await(() -> text(activity).equals(stopped) && !GameDownloadService.isRunning());
        // Stopping for space leaves no game file written.
        assertFalse(new File(root, "data/gta.dat").exists());
    }

    @Test
    public void fileTheUserChangedIsReplacedOnlyAfterTheQuestion() throws Exception {
        copyGame();
        Path changed = root.toPath().resolve("data/gta.dat");
        // "mine" differs from the reference content, so the file counts as changed by the user.
        Files.write(changed, "mine".getBytes(StandardCharsets.UTF_8));
        LauncherActivity activity = start();
        answerDialog(R.string.launcher_download_confirm);
        String question =
                activity.getString(R.string.launcher_status_repair_required, "data/gta.dat");
        await(() -> text(activity).equals(question) && !GameDownloadService.isRunning());
        // The changed file is untouched until the repair question is answered.
        assertEquals("mine", Files.readString(changed));

        // The repair question's positive button is the one labelled with the repair text.
        answerDialog(R.string.launcher_repair_files);
        awaitStatus(activity, R.string.launcher_status_ready);
        assertGameInPlace();
    }

    @Test
    public void unreadableJournalOffersToRestartTheDownload() throws Exception {
        File journal = new File(root, ".launcher/installation-journal.json");
        assertTrue(journal.getParentFile().mkdirs());
        // A lone "{" is incomplete JSON, so the journal cannot be parsed.
        Files.write(journal.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        LauncherActivity activity = start();
        answerDialog(R.string.launcher_download_confirm);
        awaitStatus(activity, R.string.launcher_status_recovery_required);

        click(activity, R.string.launcher_restart_download);
        awaitStatus(activity, R.string.launcher_status_ready);
        assertGameInPlace();
    }

    @Test
    public void lostManifestCacheIsFetchedWholeAndAMalformedManifestFallsBackToTheCache() throws Exception {
        File served = new File(serveOwnCopy(), "downloads.example/manifest.json");
        GameManifestRepository manifests = new GameManifestRepository(context);
        // The first fetch comes from the network and writes the cache file deleted next.
        assertFalse(manifests.fetch().fromCache);
        assertTrue(new File(context.getFilesDir(), "launcher/manifest-cache.json").delete());
        // With the cache gone the manifest must again be fetched whole from the network.
        assertFalse(manifests.fetch().fromCache);
        // The served manifest is cut off mid-array, so the fetch falls back to the cached copy.
        Files.write(served.toPath(), "{\"files\": [".getBytes(StandardCharsets.UTF_8));
        assertTrue(manifests.fetch().fromCache);
    }

    private LauncherActivity start() {
        // setUp already accepted the terms and stored a nickname, so no gate appears.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Runs the main looper and the started services until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        long until = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            // The limit is forty seconds of wall-clock time; exceeding it fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < until);
            // Each round advances the looper 50 ms so delayed posts run, then lets started
            // services do their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            StartedServices.run();
            Thread.sleep(20);
        }
    }

    private static void awaitStatus(LauncherActivity activity, int status) throws Exception {
        String expected = activity.getString(status);
        // The status text alone is not enough: the service must also have stopped, so no later
        // update changes the outcome.
        await(() -> text(activity).equals(expected) && !GameDownloadService.isRunning());
    }

    private static String text(LauncherActivity activity) {
        return ((TextView) activity.findViewById(R.id.launcher_status)).getText().toString();
    }

    /** Waits for the question whose positive button says this, then presses that button. */
    private static void answerDialog(int button) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(button);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only while showing with the matching positive
            // button text; earlier dialogs are ignored.
            return dialog != null && dialog.isShowing() && text.contentEquals(
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void click(LauncherActivity activity, int text) throws Exception {
        // Buttons can change while the service runs, so the search waits until it has stopped.
        await(() -> !GameDownloadService.isRunning());
        ViewGroup block = activity.findViewById(R.id.launcher_install_block);
        for (int i = 0; i < block.getChildCount(); i++) {
            View child = block.getChildAt(i);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE
                    && activity.getString(text).contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        // Reached only when no visible button in the block carries the text.
        fail("No button " + activity.getString(text));
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (java.io.IOException missing) {
            return new byte[0];
        }
    }

    private File serveOwnCopy() throws Exception {
        // A fresh "hosts" folder per test, so changes made to served files never reach SERVED
        // itself.
        File hosts = temporary.newFolder("hosts");
        copy(SERVED, hosts.toPath());
        StandInHttpsServer.serveFrom(hosts);
        return hosts;
    }

    private void copyGame() throws Exception {
        copy(GAME, root.toPath());
    }

    private void assertGameInPlace() throws Exception {
        for (Path file : files(GAME)) {
            // settings.ini is the launcher's own to write
            if (file.endsWith(Paths.get("SAMP", "settings.ini"))) continue;
            // The file's path is the message, so a mismatch names the file that differs.
            assertArrayEquals(file.toString(), Files.readAllBytes(file),
                    Files.readAllBytes(root.toPath().resolve(GAME.relativize(file).toString())));
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        for (Path file : files(from)) {
            Path target = to.resolve(from.relativize(file).toString());
            Files.createDirectories(target.getParent());
            // Without REPLACE_EXISTING the copy throws if a target exists, so copyGame expects
            // those paths to be free.
            Files.copy(file, target);
        }
    }

    private static List<Path> files(Path tree) throws Exception {
        try (Stream<Path> walk = Files.walk(tree)) {
            // Collected into a list so the walk is closed before the caller loops over the paths.
            return walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }
}
