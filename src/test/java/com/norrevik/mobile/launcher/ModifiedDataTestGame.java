/*
 * Shared helpers for Robolectric tests of the launcher's modified-data screens. install copies a
 * game tree from stubs/game into the game root, records the launcher's prerequisites and fakes
 * free disk space. launch then starts LauncherActivity and waits until its play button is enabled.
 * The other helpers drive the UI by pumping the main looper and finding views and dialogs by text
 * or title. packageZip builds a package archive whose manifest lists each file's size and digest,
 * computed by sha256, and hands the archive to StandInDocumentPicker.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.stubs.StandInDocumentPicker;
import com.norrevik.mobile.stubs.StandInHttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The placeholder game installed where the app looks for it, and the UI steps the tests share. */
final class ModifiedDataTestGame {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private ModifiedDataTestGame() {}

    /**
     * Copies stubs/game into the game root, passes the launcher's gates and gives the disk room,
     * as a device would have it.
     */
    static File install(Context context) throws IOException {
        // The copy goes under the directory GameRootProvider returns for this context, and that
        // same File is what install returns.
        File root = GameRootProvider.get(context);
        // A relative path, resolved against the JVM's working directory, so the test run must
        // start where stubs/game exists.
        Path source = new File("stubs/game").toPath();
        // Files.walk keeps directory handles open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.walk(source)) {
            // Casting the method reference to Iterable lets a plain for loop consume the stream,
            // so IOException from copy propagates, which a forEach lambda would not allow.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Directories are skipped; each file's parent folders are created just before it
                // is copied.
                if (!Files.isRegularFile(file)) continue;
                // Going through toString re-resolves the relative path against the target's file
                // system, e.g. stubs/game/models/a.img lands at root/models/a.img.
                Path target = root.toPath().resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // REPLACE_EXISTING lets install run again over a root that already holds the
                // files.
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Records acceptance of the current terms, stamped with the present time.
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        // Stores a nickname, so the launcher starts with one already saved.
        new LauncherPreferences(context).saveNickname("Jogador");
        // Registers StatFs figures for the path / with 1,000,000 total, free and available blocks.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // Android always names the app's native library folder; Robolectric leaves it unset.
        context.getApplicationInfo().nativeLibraryDir = new File(context.getFilesDir(), "lib").getPath();
        // FileProvider keeps each authority's folders in a static cache, while every test gets a
        // new data folder.
        try {
            // Looked up by its private name, so a FileProvider without a field of that name makes
            // install fail with the IllegalStateException below.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            // The field is private, so reading it needs access switched on first.
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException impossible) {
            // A reflection failure stops the test rather than letting it run with the cached
            // folders of an earlier test.
            throw new IllegalStateException(impossible);
        }
        return root;
    }

    /** Starts the launcher and waits until its game-files check has adopted the game. */
    static LauncherActivity launch() throws Exception {
        // Started before the activity is built, so it is already serving when setup runs.
        StandInHttpsServer.start();
        // setup() takes the activity through creation to a resumed, visible state.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // If the button is still disabled after waitUntil's fifteen seconds, the test fails there.
        waitUntil(() -> launcher.findViewById(R.id.launcher_play).isEnabled());
        return launcher;
    }

    /** Taps the modified-data card's button and opens the screen it started. */
    static <T extends Activity> T openFromCard(LauncherActivity launcher, Class<T> screen, int button) {
        // The button is found inside the card by its label, the string resource given, not by id;
        // a missing label throws NullPointerException.
        withText(launcher.findViewById(R.id.settings_modified_data), launcher.getString(button)).performClick();
        // Robolectric records startActivity calls instead of running them; this takes the next
        // recorded intent, which is null if the click started nothing.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The new screen is built from the intent the launcher sent, so any extras on it reach the
        // screen.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Files.write creates the file or truncates an existing one before writing the UTF-8 bytes.
     */
    static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A package zip in the format bpg-mod-package.json describes, offered by the stand-in document
     * picker. Pairs are target and content.
     */
    static Uri packageZip(Context context, String id, String version, String... files) throws IOException {
        StringBuilder entries = new StringBuilder();
        // files alternates target and content; an odd count throws ArrayIndexOutOfBoundsException
        // at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            // size is the UTF-8 byte count, not the character count, so a content of "ã" gives
            // size 2.
            byte[] bytes = files[i + 1].getBytes(StandardCharsets.UTF_8);
            // A comma precedes every entry but the first; e.g. the pair ("a.txt", "hi") gives
            // {"source":"files/a.txt","target":"a.txt","size":2,"sha256":"…"}.
            entries.append(i == 0 ? "" : ",").append("{\"source\":\"files/").append(files[i])
                    .append("\",\"target\":\"").append(files[i]).append("\",\"size\":").append(bytes.length)
                    .append(",\"sha256\":\"").append(sha256(bytes)).append("\"}");
        }
        // Values are concatenated without JSON escaping, so id and version must contain no quotes
        // or backslashes.
        String manifest = "{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"Pacote " + id
                + "\",\"version\":\"" + version + "\",\"author\":\"Teste\",\"description\":\"Pacote de teste\","
                + "\"gameVersion\":\"1.0.0\",\"requiresRestart\":false,\"files\":[" + entries + "]}";
        // Named by id and version, so the same pair overwrites the earlier zip while other
        // versions sit beside it.
        File zip = new File(context.getCacheDir(), "picked/" + id + "-" + version + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The manifest is the archive's first entry.
            out.putNextEntry(new ZipEntry("bpg-mod-package.json"));
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < files.length; i += 2) {
                // Entry names equal the manifest's source paths, "files/" plus the target.
                out.putNextEntry(new ZipEntry("files/" + files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return StandInDocumentPicker.offer(context, zip);
    }

    static String sha256(byte[] bytes) {
        try {
            // BigInteger with signum 1 reads the digest as unsigned; %064x restores leading zeros
            // that BigInteger drops, giving 64 lowercase hex digits.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /** Runs posted work until the condition holds, for up to fifteen seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of a 10 ms sleep make the fifteen seconds, plus the time idling takes.
        for (int i = 0; i < 1500; i++) {
            // Runs the tasks queued on the main looper, including those posted from background
            // threads since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // One last check after the loop turns a timeout into an assertion failure.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits for a showing dialog with this title. */
    static AlertDialog dialog(Context context, int title) throws InterruptedException {
        String expected = context.getString(title);
        BooleanSupplier shown = () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an older dialog still showing beneath a newer
            // one never matches.
            return latest != null && latest.isShowing() && expected.equals(text(latest, androidx.appcompat.R.id.alertTitle));
        };
        // 500 rounds of 10 ms give about five seconds; unlike waitUntil, each round sleeps before
        // idling.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // On failure the message names the last dialog's title and text, or null if none was
        // shown.
        assertTrue("no dialog " + expected + "; last: " + (latest == null ? null
                : text(latest, androidx.appcompat.R.id.alertTitle) + ": " + message(latest)), shown.getAsBoolean());
        // The cast assumes the AppCompat AlertDialog; any other dialog class throws
        // ClassCastException.
        return (AlertDialog) latest;
    }

    static String message(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs the work the button's handler posted before click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickPositive(AlertDialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null when the dialog has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    /** The first view under root whose text is the string, or null. */
    static View withText(View root, String text) {
        // Depth-first, parent before children, matching the whole text exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are searched in order and the first match wins.
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
