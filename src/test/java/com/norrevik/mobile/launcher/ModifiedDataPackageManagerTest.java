/*
 * Runs the modified-package manager screen through install, update, downgrade, rollback, remove,
 * verify and diagnostics flows on the test game. setUp installs the game, keeps its official
 * gta.dat text for later comparison, grants consent, opens the manager from its launcher card and
 * waits until import is enabled. pick() answers the document picker with a zip URI and returns the
 * preview dialog. apply() confirms that preview and its result dialog, then waits for the
 * refreshed list. v1() and v2() build two versions of one package that differ only in gta.dat, so
 * version changes show on that file while car.dff stays the same.
 */
package com.norrevik.mobile.launcher;

import static com.norrevik.mobile.launcher.ModifiedDataTestGame.click;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.clickPositive;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.dialog;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.message;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.openFromCard;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.packageZip;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.waitUntil;
import static com.norrevik.mobile.launcher.ModifiedDataTestGame.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The package manager's jobs on packages made for the placeholder game. */
@RunWith(RobolectricTestRunner.class)
public class ModifiedDataPackageManagerTest {
    private Context context;
    private File game;
    private String officialDat;
    private ModifiedDataPackageManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        game = ModifiedDataTestGame.install(context);
        officialDat = read("data/gta.dat");
        // Consent is given before the launcher opens, so the card leading to the package manager
        // can be used straight away.
        new ModifiedDataPreferences(context).allowAfterConsent();
        activity = openFromCard(ModifiedDataTestGame.launch(), ModifiedDataPackageManagerActivity.class,
                R.string.modified_package_installed_list);
        // Import stays disabled until the screen is ready, so each test waits on it before its
        // first pick.
        waitUntil(() -> button(R.string.modified_package_import).isEnabled());
    }

    private android.view.View button(int text) {
        return withText(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(game, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Picks the zip in the document picker and waits for the package preview. */
    private AlertDialog pick(Uri zip) throws Exception {
        button(R.string.modified_package_import).performClick();
        // Robolectric records the picker launch without running it. receiveResult hands back
        // RESULT_OK with the zip as its data, as the picker would.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(zip));
        return dialog(activity, R.string.modified_package_preview_title);
    }

    /** Confirms the preview's main action and closes the result, which refreshes the list. */
    private void apply(Uri zip, int doneTitle) throws Exception {
        clickPositive(pick(zip));
        clickPositive(dialog(activity, doneTitle));
        // The remove button appears only once an installed package is listed, so its presence
        // marks the refresh that follows the closed result.
        waitUntil(() -> button(R.string.modified_package_remove) != null);
    }

    private Uri v1() throws Exception {
        // The remaining arguments pair each path with its content, so installing v1 leaves gta.dat
        // as "dat 1" and car.dff as "car 1". v2 changes only the version, to 1.1.0, and gta.dat's
        // content, to "dat 2".
        return packageZip(context, "carros", "1.0.0", "data/gta.dat", "dat 1", "models/car.dff", "car 1");
    }

    private Uri v2() throws Exception {
        return packageZip(context, "carros", "1.1.0", "data/gta.dat", "dat 2", "models/car.dff", "car 1");
    }

    @Test
    public void importInstallsThePackage() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        assertEquals("dat 1", read("data/gta.dat"));
        assertEquals("car 1", read("models/car.dff"));
    }

    @Test
    public void aResultClosedWithBackFreesTheScreenAndShowsTheList() throws Exception {
        clickPositive(pick(v1()));
        // cancel() closes the result as Back would, without pressing its button. The wait then
        // checks that import is enabled again and the list still refreshed.
        dialog(activity, R.string.modified_package_installed_title).cancel();
        waitUntil(() -> button(R.string.modified_package_import).isEnabled()
                && button(R.string.modified_package_remove) != null);
    }

    @Test
    public void updateReplacesTheChangedFiles() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        AlertDialog preview = pick(v2());
        // With v1 installed and v2 picked, the positive button is expected to read as an update
        // rather than an install.
        assertEquals(activity.getString(R.string.modified_package_update_confirm),
                preview.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickPositive(preview);
        clickPositive(dialog(activity, R.string.modified_package_updated_title));
        assertEquals("dat 2", read("data/gta.dat"));
    }

    /** Slip: a user's change to a file both versions share failed the update's own check. */
    @Test
    public void updateBacksUpAUserChangeToAFileBothVersionsShare() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        ModifiedDataTestGame.write(new File(game, "models/car.dff"), "mine");
        // car.dff was changed by the user after v1 was installed. Pressing the v2 preview's
        // neutral button still completes the update, leaving car.dff as "car 1" and gta.dat as
        // "dat 2".
        click(pick(v2()), DialogInterface.BUTTON_NEUTRAL);
        clickPositive(dialog(activity, R.string.modified_package_updated_title));
        assertEquals("car 1", read("models/car.dff"));
        assertEquals("dat 2", read("data/gta.dat"));
    }

    @Test
    public void downgradeInstallsTheOlderVersion() throws Exception {
        apply(v2(), R.string.modified_package_installed_title);
        AlertDialog preview = pick(v1());
        // With v2 installed and v1 picked, the positive button is expected to read as a downgrade.
        assertEquals(activity.getString(R.string.modified_package_downgrade_confirm),
                preview.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickPositive(preview);
        clickPositive(dialog(activity, R.string.modified_package_downgraded_title));
        assertEquals("dat 1", read("data/gta.dat"));
    }

    @Test
    public void rollbackReturnsToThePreviousVersion() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        apply(v2(), R.string.modified_package_updated_title);
        // the list shows rollback once it is refreshed after the update
        waitUntil(() -> button(R.string.modified_package_rollback) != null);
        // Rollback asks for confirmation and then reports completion, after which gta.dat holds
        // v1's "dat 1" again.
        button(R.string.modified_package_rollback).performClick();
        clickPositive(dialog(activity, R.string.modified_package_rollback_title));
        clickPositive(dialog(activity, R.string.modified_package_rollback_complete_title));
        assertEquals("dat 1", read("data/gta.dat"));
    }

    @Test
    public void removeGivesTheGameItsFilesBack() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        button(R.string.modified_package_remove).performClick();
        clickPositive(dialog(activity, R.string.modified_package_remove_title));
        clickPositive(dialog(activity, R.string.modified_package_removed_title));
        // Removal puts back the official gta.dat and deletes car.dff, which the package added.
        assertEquals(officialDat, read("data/gta.dat"));
        assertFalse(new File(game, "models/car.dff").exists());
    }

    @Test
    public void removeKeepsTheUserChangesInABackup() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        ModifiedDataTestGame.write(new File(game, "models/car.dff"), "mine");
        button(R.string.modified_package_remove).performClick();
        // A user change to a package file turns the remove confirmation into the user-changed
        // dialog. The removed message then lists the kept file after the preserved-message text,
        // as the path followed by " - ".
        clickPositive(dialog(activity, R.string.modified_package_removal_user_changed_title));
        AlertDialog removed = dialog(activity, R.string.modified_package_removed_title);
        assertTrue(message(removed).contains(activity.getString(R.string.modified_package_removed_preserved_message)
                + "\nmodels/car.dff - "));
        assertEquals(officialDat, read("data/gta.dat"));
    }

    /** Slip: a file equal to the package's needed no backup but was reported as missing one. */
    @Test
    public void verifyFindsThePackageIntactWhereAFileNeededNoBackup() throws Exception {
        // This package's gta.dat is the official text itself, so installing it leaves that file
        // unchanged. Verification must still report intact with all four counts at zero.
        apply(packageZip(context, "mesmo", "1.0.0", "data/gta.dat", officialDat, "models/car.dff", "car 1"),
                R.string.modified_package_installed_title);
        button(R.string.modified_package_details).performClick();
        // The details dialog's neutral button opens the verification result.
        click(dialog(activity, R.string.modified_package_details), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.modified_package_integrity_result,
                        activity.getString(R.string.modified_package_integrity_intact), 0, 0, 0, 0),
                message(dialog(activity, R.string.modified_package_verify)));
    }

    @Test
    public void diagnosticsAreCopiedAndSharedAsTextAndJson() throws Exception {
        apply(v1(), R.string.modified_package_installed_title);
        // Each pass reopens details, whose positive button leads to diagnostics. There, negative
        // copies a summary naming the package, neutral shares text/plain and positive shares
        // application/json, each through a chooser's EXTRA_INTENT.
        int[] actions = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int action : actions) {
            button(R.string.modified_package_details).performClick();
            clickPositive(dialog(activity, R.string.modified_package_details));
            click(dialog(activity, R.string.modified_package_diagnostics), action);
            if (action == DialogInterface.BUTTON_NEGATIVE) {
                // The clipboard is polled first, so the summary is not read before the copy has
                // landed.
                waitUntil(() -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
                String summary = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .getPrimaryClip().getItemAt(0).getText().toString();
                assertTrue(summary, summary.contains("carros"));
                continue;
            }
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(action == DialogInterface.BUTTON_NEUTRAL ? "text/plain" : "application/json", send.getType());
        }
    }
}
