package com.norrevik.mobile.game.aml;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the AML tests: an arm64 device in a fresh process, the test mods that
 * build/test-mods.sh makes, the document picker answering with a file, and waiting for workers.
 */
final class AmlTestHost {
    private AmlTestHost() { }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * An arm64 device in a fresh process (no statics left by an earlier test); the installed app
     * has a native library directory.
     */
    static void arm64Device() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        ApplicationInfo app = context().getApplicationInfo();
        app.nativeLibraryDir = new File(app.dataDir, "lib").getPath();
        ((AtomicBoolean) ReflectionHelpers.getStaticField(AmlBootstrap.class, "STARTED")).set(false);
        ((Set<?>) ReflectionHelpers.getStaticField(AmlRuntimeState.class, "LOADED_MODS")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** v1.so, v2.so (same mod, other bytes), large-bss.so or long-symbol.so. */
    static File mod(String name) { return new File("target/aml-mods", name).getAbsoluteFile(); }

    /** A mod zip holding mod as lib/arm64-v8a/libtestmod.so. */
    static File zipOf(File mod, String name) throws IOException {
        File zip = new File(context().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/arm64-v8a/libtestmod.so"));
            out.write(Files.readAllBytes(mod.toPath()));
        }
        return zip;
    }

    static File modsDir(String name) { return new File(context().getExternalFilesDir(null), "mods/" + name); }

    /** A document provider's uri for a copy of source shown under displayName. */
    static Uri offered(File source, String displayName) throws IOException {
        File shared = new File(context().getCacheDir(), "diagnostics/" + displayName);
        shared.getParentFile().mkdirs();
        Files.copy(source.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return FileProvider.getUriForFile(context(), "com.norrevik.mobile.provider", shared);
    }

    /** Waits for the screen to open the document picker, then answers it with uri. */
    static void pick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    static void waitUntil(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The latest dialog once it shows a title or message containing text. */
    static AlertDialog dialog(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(View root, String text) {
        waitUntil(() -> find(root, text) != null);
        find(root, text).performClick();
    }

    static View content(Activity activity) { return activity.getWindow().getDecorView(); }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
