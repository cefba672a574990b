/*
 * Checks how the launcher presents its app-update check against a version.json served for HOST and
 * PATH: the settings texts for status, installed version and channel, the notice above the version
 * label on the home view, and whether Play stays enabled. setUp accepts the terms, saves a
 * nickname, clears server failures and copies the game files in before each test. serve() rewrites
 * the version codes of the served file, and startAndWait and checkAndWait poll the main looper
 * until the "checking" status is replaced, which is the point each assertion reads from.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.stubs.StandInHttpsServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LauncherAppUpdateTest {
    /**
     * HOST and PATH address the version.json both for injected failures and for the rewritten copy
     * in serve().
     */
    private static final String HOST = "arquivos.launcher-update.example";
    private static final String PATH = "/mobile/beta/version.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
        StandInHttpsServer.start();
        // Failures are registered through static calls and would otherwise carry over from an
        // earlier test.
        StandInHttpsServer.clearFailures();
        // the placeholder game already in place: the launcher adopts it, so Play follows the update
        copy(Paths.get("stubs/game"), context.getExternalFilesDir(null).toPath());
    }

    @Test
    public void servedNewerVersionIsShownAndItsActionOpensTheLink() throws Exception {
        // The default served file has latestVersionCode 2 and minimumVersionCode 1, the texts
        // serve() replaces; with installed code 1 an update is offered but not required, so Play
        // stays enabled.
        LauncherActivity activity = startAndWait();
        assertEquals("Nova versão disponível: 1.1.0.",
                text(activity, R.id.settings_update_status));
        assertEquals("Versão instalada: 1.0.0 (1)",
                text(activity, R.id.settings_update_installed));
        assertEquals("Canal: beta", text(activity, R.id.settings_update_channel));
        assertEquals(View.VISIBLE, homeNotice(activity).getVisibility());
        assertTrue(activity.findViewById(R.id.launcher_play).isEnabled());

        // The action opens the APK link through an ACTION_VIEW intent instead of downloading it in
        // place.
        activity.findViewById(R.id.settings_update_action).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://files.launcher.example/mobile/beta/norrevik-launcher-1.1.0.apk",
                opened.getDataString());
    }

    @Test
    public void upToDateShowsNoUpdate() throws Exception {
        // Latest 1 equals installed code 1, so nothing is offered: the action and the home notice
        // are both hidden.
        serve(1, 1);
        LauncherActivity activity = startAndWait();
        assertEquals("O aplicativo está atualizado.", text(activity, R.id.settings_update_status));
        assertEquals(View.GONE, activity.findViewById(R.id.settings_update_action).getVisibility());
        assertEquals(View.GONE, homeNotice(activity).getVisibility());
    }

    @Test
    public void requiredUpdateDisablesPlayWithItsMessage() throws Exception {
        // Minimum 2 is above installed code 1, so the update is required; the notice carries a
        // title line and the message, and Play is disabled.
        serve(2, 2);
        LauncherActivity activity = startAndWait();
        assertFalse(activity.findViewById(R.id.launcher_play).isEnabled());
        assertEquals("Atualização obrigatória\nAtualização obrigatória para a versão 1.1.0. "
                + "Atualize para jogar.", homeNotice(activity).getText().toString());
    }

    @Test
    public void failedCheckSaysSoOrFallsBackToTheCachedAnswer() throws Exception {
        // A 500 before any successful check leaves nothing cached: the status says the check
        // failed and the channel is unknown.
        StandInHttpsServer.fail(HOST, PATH, 500);
        LauncherActivity activity = startAndWait();
        assertEquals("Não foi possível verificar atualizações.",
                text(activity, R.id.settings_update_status));
        assertEquals("Canal: desconhecido", text(activity, R.id.settings_update_channel));

        StandInHttpsServer.clearFailures();
        // A successful check stores its answer; the failure after it then shows that cached answer
        // with a note that it comes from the last check.
        checkAndWait(activity);
        StandInHttpsServer.fail(HOST, PATH, 500);
        checkAndWait(activity);
        assertEquals("Nova versão disponível: 1.1.0 (última verificação; sem conexão agora).",
                text(activity, R.id.settings_update_status));
    }

    /** Serves a copy of the stand-in's version.json with other version codes. */
    private void serve(int latest, int minimum) throws Exception {
        // The replacements match exact text, including the spacing after the colon; if the served
        // file were laid out differently the codes would stay unchanged.
        String json = new String(Files.readAllBytes(
                new File("stubs/hosts/" + HOST + PATH).toPath()), StandardCharsets.UTF_8)
                .replace("\"latestVersionCode\": 2", "\"latestVersionCode\": " + latest)
                .replace("\"minimumVersionCode\": 1", "\"minimumVersionCode\": " + minimum);
        // The rewritten file goes under HOST plus PATH, the same layout as stubs/hosts, so the
        // server finds it once it serves from this folder.
        File file = new File(folder.getRoot(), HOST + PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // serveFrom switches the server to this folder, so the usual served tree is copied in
        // alongside the rewritten file.
        copy(Paths.get("target/stubs/served"), folder.getRoot().toPath());
        StandInHttpsServer.serveFrom(folder.getRoot());
    }

    private static LauncherActivity startAndWait() throws InterruptedException {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits first for the update result, then up to ten more seconds for the ready status;
        // neither wait asserts, so a timeout surfaces in the test's own checks.
        waitForResult(activity);
        String ready = activity.getString(R.string.launcher_status_ready);
        long until = System.currentTimeMillis() + 10000;
        while (!ready.equals(text(activity, R.id.launcher_status)) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            // Casting the method reference to Iterable lets the stream be looped with for-each
            // inside the try, which closes the walk.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Each file keeps its path relative to the source root, so stubs/game/data/gta.dat
                // lands at data/gta.dat under the target.
                Path target = to.resolve(from.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // REPLACE_EXISTING lets repeated copies overwrite files already there instead of
                // throwing.
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void checkAndWait(LauncherActivity activity) throws InterruptedException {
        activity.findViewById(R.id.settings_update_check).performClick();
        waitForResult(activity);
    }

    private static void waitForResult(LauncherActivity activity) throws InterruptedException {
        String checking = activity.getString(R.string.launcher_update_status_checking);
        long until = System.currentTimeMillis() + 10000;
        // Ends as soon as the status differs from the "checking" text or after ten seconds; if no
        // check has set "checking" yet, it returns at once.
        while (checking.equals(text(activity, R.id.settings_update_status))
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static TextView homeNotice(LauncherActivity activity) {
        // The notice is taken as the first child of the view group holding the version label.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.launcher_version).getParent())
                .getChildAt(0);
    }

    private static String text(LauncherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
