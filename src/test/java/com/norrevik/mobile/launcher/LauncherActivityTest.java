/*
 * Drives the launcher screen under Robolectric and checks what it leaves behind: the settings.ini
 * under the app's external files directory, the saved nickname, started activities, dialogs and
 * toasts. Most tests launch through start(), which stores a current legal acceptance and a
 * nickname first so the terms gate is skipped, while launch() alone gives a first run with nothing
 * stored. The launcher finishes work on background workers, so checks poll through waitFor, which
 * alternates short sleeps with draining the main looper until a condition holds. The activity last
 * launched is kept in a field so that it is finished after each test.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.launcher.legal.LegalDocuments;
import com.norrevik.mobile.launcher.server.SelectedServer;
import com.norrevik.mobile.launcher.server.SelectedServerRepository;
import com.norrevik.mobile.stubs.StandInHttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Path that read() and the tests inspect, SAMP/settings.ini under the external files
     * directory.
     */
    private final File settingsIni = new File(context.getExternalFilesDir(null), "SAMP/settings.ini");
    /**
     * Set only by launch(), so finishLauncher() finishes exactly the activity this test built.
     */
    private LauncherActivity launched;

    /** The launcher's workers outlive these short tests: what they hand back afterwards is dropped. */
    @After
    public void finishLauncher() {
        // Stays null when a test builds no launcher, as the animation test does.
        if (launched != null) launched.finish();
    }

    @Test
    public void playWritesNicknameSettingsAndSelectedServerThenStartsTheGame() throws Exception {
        ModifiedDataTestGame.install(context);
        LauncherActivity activity = start();
        SelectedServer server = new SelectedServer();
        server.type = SelectedServer.TYPE_FAVORITE;
        server.id = "local";
        server.name = "Servidor local";
        server.host = "127.0.0.3";
        server.port = 7788;
        // The server is chosen only after the activity is already up, yet its host and port must
        // reach the ini, so the selection in effect when Play is pressed is the one written.
        new SelectedServerRepository(context).select(server);
        ((EditText) activity.findViewById(R.id.launcher_nickname)).setText(" Novo_Jogador ");
        // A single click flips the HUD switch from its starting state, which is why the ini must
        // end up with hud=false.
        activity.findViewById(R.id.settings_hud).performClick();
        activity.findViewById(R.id.launcher_play).performClick();
        // The game activity is started asynchronously; peek leaves it queued so
        // getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SAMP.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String ini = read();
        // The whole ini is passed as the failure message so a mismatch shows what was actually
        // written.
        assertTrue(ini, ini.contains("name=Novo_Jogador") && ini.contains("host=127.0.0.3")
                && ini.contains("port=7788") && ini.contains("hud=false"));
        assertEquals("Novo_Jogador", new LauncherPreferences(context).getNickname());
    }

    @Test
    public void newInstallShowsOnlyTheGateUntilTheTermsAreAccepted() throws Exception {
        // The server is running, so anything the launcher fetched or started under the gate could
        // actually happen and would show up below.
        StandInHttpsServer.start();
        LauncherActivity activity = launch();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // Nothing is fetched or asked under the gate: no download question, no service.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the gate itself may have been shown: a download question would be a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        View accept = gate.findViewById(R.id.legal_gate_accept);
        // Accept stays disabled until the acknowledgement is ticked.
        assertFalse(accept.isEnabled());
        gate.findViewById(R.id.legal_gate_terms_link).performClick();
        // The terms link opens its address as a started activity rather than inside the gate.
        assertEquals(LegalDocuments.TERMS_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        gate.findViewById(R.id.legal_gate_acknowledgement).performClick();
        // With the acknowledgement ticked, Accept now closes the gate and stores an acceptance the
        // store reports as current.
        accept.performClick();
        assertFalse(gate.isShowing());
        assertTrue(new LegalAcceptanceStore(context).isCurrent());
        // Once the gate is gone the download question follows; it is recognised by its positive
        // button text.
        String download = context.getString(R.string.launcher_download_confirm);
        waitFor(() -> download.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    }

    @Test
    public void navigationSwitchesViewsAndSettingsShowsTheLegalDocumentsAgain() {
        LauncherActivity activity = start();
        activity.findViewById(R.id.nav_settings).performClick();
        // Advancing the looper a second lets the view switch, including anything posted with a
        // delay, finish before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_settings_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_home_view).getVisibility());
        assertTrue(activity.findViewById(R.id.nav_settings).isSelected());
        activity.findViewById(R.id.settings_legal_documents).performClick();
        // The legal documents dialog opened from settings offers the privacy link again.
        ShadowDialog.getLatestDialog().findViewById(R.id.legal_settings_privacy_link).performClick();
        assertEquals(LegalDocuments.PRIVACY_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_home_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_settings_view).getVisibility());
    }

    @Test
    public void aGoodNicknameIsSavedAndWrittenAndABlankOneIsRefused() throws Exception {
        LauncherActivity activity = start();
        EditText nickname = activity.findViewById(R.id.launcher_nickname);
        nickname.setText("Outro");
        // The keyboard's Done action commits the nickname on its own, without pressing Play.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> read().contains("name=Outro"));
        assertEquals("Outro", new LauncherPreferences(context).getNickname());
        // A name of only spaces is blank once trimmed: Play must show the error, start nothing and
        // keep the stored "Outro".
        nickname.setText("   ");
        activity.findViewById(R.id.launcher_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_nickname_error).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Outro", new LauncherPreferences(context).getNickname());
    }

    @Test
    public void gameSettingsAreWrittenToSettingsIniAndRestored() throws Exception {
        LauncherActivity activity = start();
        // One click each turns GPS off, picks 10 chat lines and the large chat size; the FPS entry
        // opens a list dialog instead.
        activity.findViewById(R.id.settings_gps).performClick();
        activity.findViewById(R.id.settings_chat_10).performClick();
        activity.findViewById(R.id.settings_chat_large).performClick();
        activity.findViewById(R.id.settings_fps_limit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The large chat size is written as ChatFontScale=1.14.
        waitFor(() -> read().contains("gps=false") && read().contains("ChatMaxMessages=10")
                && read().contains("ChatFontScale=1.14") && read().contains("FPSMode=30"));
        assertEquals("30 FPS", ((TextView) activity.findViewById(R.id.settings_fps_limit)).getText().toString());
        activity.findViewById(R.id.settings_restore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> read().contains("gps=true") && read().contains("FPSMode=AUTO"));
        assertTrue(((Checkable) activity.findViewById(R.id.settings_gps)).isChecked());
    }

    @Test
    public void firstRunImportsAnExistingSettingsIni() throws Exception {
        // Terms are accepted but, unlike start(), no nickname is saved, so the launcher has
        // nothing stored and takes the values from the ini written next.
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        settingsIni.getParentFile().mkdirs();
        // The file holds only name, hud and ChatMaxMessages; FPSMode is absent on purpose.
        Files.write(settingsIni.toPath(), "[client]\nname=Antigo\n[gui]\nhud=false\nChatMaxMessages=12\n"
                .getBytes(StandardCharsets.UTF_8));
        LauncherActivity activity = launch();
        EditText nickname = activity.findViewById(R.id.launcher_nickname);
        waitFor(() -> nickname.getText().toString().equals("Antigo"));
        assertFalse(((Checkable) activity.findViewById(R.id.settings_hud)).isChecked());
        assertTrue(((Checkable) activity.findViewById(R.id.settings_chat_12)).isChecked());
        // The missing FPSMode is written back with its default, AUTO.
        waitFor(() -> read().contains("FPSMode=AUTO"));
    }

    /** Slip: A, then B, then A again before B's fade ended, showed B. */
    @Test
    public void aTextShownAgainBeforeAnEarlierFadeEndsStaysShown() {
        TextView status = new TextView(context);
        // The bare TextView is put in a plain activity so it has a window, with no launcher
        // involved.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(status);
        LauncherAnimations animations = new LauncherAnimations(context);
        animations.animateText(status, "A", Color.WHITE);
        // A second of looper time lets the first fade-in of "A" finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        animations.animateText(status, "B", Color.WHITE);
        // "A" is requested again with no idling after "B", so it lands while B's fade is still
        // pending.
        animations.animateText(status, "A", Color.WHITE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("A", status.getText().toString());
        // A must end fully opaque, not merely set as text.
        assertEquals(1f, status.getAlpha(), 0f);
    }

    @Test
    public void versionLabelShowsTheAppVersion() {
        LauncherActivity activity = start();
        assertEquals("Versão 1.0.0",
                ((TextView) activity.findViewById(R.id.launcher_version)).getText().toString());
    }

    @Test
    public void aFailedSettingsWriteSaysSoAndDoesNotStartTheGame() throws Exception {
        File samp = settingsIni.getParentFile();
        // Makes sure the external files directory exists, then creates a plain file named SAMP
        // where settings.ini's directory should be, so the ini cannot be written.
        assertTrue(samp.getParentFile().isDirectory() || samp.getParentFile().mkdirs());
        assertTrue(samp.createNewFile());
        LauncherActivity activity = start();
        String error = context.getString(R.string.launcher_settings_save_error);
        // The launcher already reports the failed write on start, as a toast.
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing toasts makes the next wait need a fresh toast caused by Play.
        ShadowToast.reset();
        activity.findViewById(R.id.launcher_play).performClick();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private LauncherActivity start() {
        // Accepting the current terms and storing "Jogador" means the launcher opens straight to
        // its main view.
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
        return launch();
    }

    private LauncherActivity launch() {
        // setup() runs the activity through create, start and resume; the result is remembered for
        // finishLauncher().
        launched = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return launched;
    }

    private String read() {
        try {
            // An absent file reads as "", so contains checks simply keep failing while waitFor
            // polls.
            return settingsIni.isFile() ? new String(Files.readAllBytes(settingsIni.toPath()),
                    StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // A read error fails the test instead of being taken as an empty file.
            throw new AssertionError(e);
        }
    }

    /** Runs posted work and waits for the workers, up to ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling the main looper each round runs whatever the workers posted back in the
            // meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop so a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }
}
