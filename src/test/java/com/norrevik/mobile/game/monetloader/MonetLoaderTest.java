/*
 * Exercises MonetLoader from the script index through to game start under Robolectric. Each test
 * runs on an arm64-v8a device with the legal terms accepted and a nickname saved. It builds the
 * launcher, the manager screen or the game activity, and reads script states from
 * repository.synchronize, which is called again on each check. tearDown ends any game session, so
 * a game left running by one test cannot block script removal in the next. The helpers write
 * scripts, answer the document picker with a file uri, press dialog buttons and search the view
 * tree for exact text.
 */
package com.norrevik.mobile.game.monetloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.LauncherActivity;
import com.norrevik.mobile.launcher.LauncherPreferences;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MonetLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MonetLoaderScriptRepository repository;

    @Before
    public void setUp() throws IOException {
        // The host's part: an arm64-v8a device, the ABI the game's native side is loaded for.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
        repository = new MonetLoaderScriptRepository(context);
    }

    @After
    public void tearDown() {
        MonetLoaderBootstrap.endGameSession();
    }

    @Test
    public void synchronizeFindsNewChangedAndMissingScripts() throws IOException {
        script("alterado.lua", "return 1");
        script("sumido.lua", "return 2");
        // Adopting indexes each file with its current content, so the later rewrite of
        // alterado.lua and the deletion of sumido.lua both differ from the index.
        repository.adoptExternal("alterado.lua");
        repository.adoptExternal("sumido.lua");
        script("alterado.lua", "return 3");
        assertTrue(new File(repository.scriptsDirectory(), "sumido.lua").delete());
        script("novo.lua", "return 4");

        Map<String, MonetLoaderScriptState> states = states();
        assertEquals(MonetLoaderScriptState.CHANGED, states.get("alterado.lua"));
        assertEquals(MonetLoaderScriptState.MISSING, states.get("sumido.lua"));
        // A file on disk that was never adopted is reported as found but unindexed.
        assertEquals(MonetLoaderScriptState.FOUND_UNINDEXED, states.get("novo.lua"));
    }

    @Test
    public void cardTurnsMonetLoaderOnOnlyWithConsentAndShowsTheCounts() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup card = launcher.findViewById(R.id.settings_monetloader);
        waitFor(() -> hasText(card, "Scripts: 0 indexados, 0 aprovados"));
        MonetLoaderPreferences preferences = new MonetLoaderPreferences(context);
        // Without consent, setEnabled refuses and returns false.
        assertFalse(preferences.setEnabled(true));

        SwitchMaterial enabled = find(card, SwitchMaterial.class, "Ativar MonetLoader");
        enabled.performClick();
        // The click alone must not turn the switch on; it stays off until the consent dialog is
        // accepted.
        assertFalse(enabled.isChecked());
        assertFalse(preferences.isEnabled());
        accept(latestDialog());
        assertTrue(enabled.isChecked());
        assertTrue(preferences.isEnabled());
    }

    @Test
    public void managerImportsAGoodScriptEnabledAndRefusesABrokenOne() throws IOException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        find(launcher.findViewById(R.id.settings_monetloader), View.class, "Importar script")
                .performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        MonetLoaderManagerActivity manager =
                Robolectric.buildActivity(MonetLoaderManagerActivity.class, open).setup().get();

        pick(manager, "bom.lua", "local contagem = 0\nreturn contagem");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // Accepts the first dialog the import shows. A second dialog then asks to confirm what
        // bom.lua will run, and accepting that one enables the script.
        accept(latestDialog());
        waitFor(() -> messageOf(latestDialog()).contains("bom.lua vai executar"));
        accept(latestDialog());
        waitFor(() -> "Script ativado".equals(ShadowToast.getTextOfLatestToast()));
        // The only record is the imported script, which is already enabled.
        MonetLoaderScriptRecord record = repository.synchronize().records.get(0);
        assertEquals("bom.lua", record.fileName);
        assertTrue(record.enabled);

        find(manager.getWindow().getDecorView(), View.class, "Importar script").performClick();
        pick(manager, "quebrado.lua", "if then");
        // "if then" fails to compile, and the dialog shows the Lua parser's message.
        waitFor(() -> messageOf(latestDialog()).contains("unexpected symbol"));
        assertEquals(1, repository.synchronize().records.size());
        // The refused script leaves no record and nothing in staging.
        assertEquals(0, repository.stagingDirectory().list().length);
    }

    @Test
    public void gameStartRecordsLoadedAndErrorAndRemovalWaitsForTheGameToEnd()
            throws IOException {
        enableMonetLoader();
        // The returned id is used below to remove the script.
        String loadedId = enabledScript("carrega.lua", "valor = 1 + 1");
        enabledScript("falha.lua", "error('falhou de propósito')");

        ActivityController<SAMP> game = Robolectric.buildActivity(SAMP.class).setup();
        Map<String, MonetLoaderScriptState> states = states();
        assertEquals(MonetLoaderScriptState.LOADED, states.get("carrega.lua"));
        assertEquals(MonetLoaderScriptState.ERROR, states.get("falha.lua"));
        assertEquals("falha.lua:1 falhou de propósito", record("falha.lua").lastError);
        try {
            // Removal is refused with this IOException while the game activity is alive.
            repository.remove(loadedId);
            fail("removed while the game runs");
        } catch (IOException expected) {
            assertEquals("Feche o jogo antes de remover um script.", expected.getMessage());
        }
        // Destroying the game activity ends the session; after that, the same removal succeeds and
        // deletes the file.
        game.destroy();
        repository.remove(loadedId);
        assertFalse(new File(repository.scriptsDirectory(), "carrega.lua").exists());

        // The details of the failed script show its compatibility and last load in words.
        View screen = Robolectric.buildActivity(MonetLoaderManagerActivity.class).setup().get()
                .getWindow().getDecorView();
        waitFor(() -> hasText(screen, "Detalhes"));
        // After the removal only falha.lua is indexed, so the Detalhes button found here is its
        // own.
        find(screen, View.class, "Detalhes").performClick();
        String details = messageOf(latestDialog());
        assertTrue(details, details.contains("Compatibilidade: não verificada\n")
                && details.contains("Estado: erro no script (último carregamento)"));
    }

    @Test
    public void startWithoutScriptsSkipsThemOnce() throws IOException {
        enableMonetLoader();
        enabledScript("carrega.lua", "return true");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        find(launcher.findViewById(R.id.settings_monetloader), View.class, "Iniciar sem scripts")
                .performClick();

        Robolectric.buildActivity(SAMP.class).setup().destroy();
        // The first start after the click leaves the enabled script unloaded, and its startup
        // context reports skipLuaForNextLaunch as set.
        assertEquals(MonetLoaderScriptState.ENABLED, states().get("carrega.lua"));
        assertTrue(new MonetLoaderStartupContext(context,
                MonetLoaderStorageResolver.resolve(context).internalRoot())
                .snapshot().skipLuaForNextLaunch);
        Robolectric.buildActivity(SAMP.class).setup().destroy();
        // The next start loads the script again, so the skip covers one launch only.
        assertEquals(MonetLoaderScriptState.LOADED, states().get("carrega.lua"));
    }

    private void enableMonetLoader() {
        MonetLoaderPreferences preferences = new MonetLoaderPreferences(context);
        // Consent has to come first, and && keeps setEnabled from running when grantConsent fails.
        assertTrue(preferences.grantConsent() && preferences.setEnabled(true));
    }

    private String enabledScript(String name, String text) throws IOException {
        script(name, text);
        // Writes the file, adopts it into the index and enables it by id, then returns the enabled
        // record's id.
        return repository.setEnabled(repository.adoptExternal(name).id, true).id;
    }

    private void script(String name, String text) throws IOException {
        // Writes straight into the scripts directory, bypassing the import checks; an existing
        // file is overwritten.
        Files.write(new File(repository.scriptsDirectory(), name).toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, MonetLoaderScriptState> states() throws IOException {
        Map<String, MonetLoaderScriptState> states = new HashMap<>();
        // The map is keyed by file name, and synchronize runs again so each map reflects the files
        // at that moment.
        for (MonetLoaderScriptRecord record : repository.synchronize().records) {
            states.put(record.fileName, record.state);
        }
        return states;
    }

    private MonetLoaderScriptRecord record(String name) throws IOException {
        for (MonetLoaderScriptRecord record : repository.synchronize().records) {
            if (record.fileName.equals(name)) return record;
        }
        // The error's message is the name that was not found.
        throw new AssertionError(name);
    }

    /** Answers the manager's document picker with a file of the device. */
    private void pick(Activity manager, String name, String text) throws IOException {
        waitFor(() -> shadowOf(manager).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(manager).getNextStartedActivityForResult().intent;
        File chosen = new File(context.getCacheDir(), name);
        Files.write(chosen.toPath(), text.getBytes(StandardCharsets.UTF_8));
        shadowOf(manager).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
    }

    private static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // latestDialog is null before any dialog has shown; the empty message returned then lets
        // waitFor keep polling.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to five seconds, idling the main looper between checks, and fails with an
        // AssertionError on timeout.
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean hasText(View root, String text) {
        try {
            // find signals a missing view with an AssertionError, which becomes false here.
            find(root, View.class, text);
            return true;
        } catch (AssertionError missing) {
            return false;
        }
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Matches only the whole text, never a substring, and only views of the requested type;
        // visibility is not checked.
        if (type.isInstance(view) && view instanceof TextView
                && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched depth-first and the first match is returned; an
                // AssertionError from a child only means the search moves on to the next child.
                try {
                    return find(group.getChildAt(i), type, text);
                } catch (AssertionError ignored) {
                    // Not in this branch.
                }
            }
        }
        throw new AssertionError("no view with text " + text);
    }
}
