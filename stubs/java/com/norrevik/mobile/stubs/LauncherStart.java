/*
 * The host's part of the app's start: Android itself is not here, so this runs LauncherActivity
 * under Robolectric, as on an arm64 device, with the stand-ins of stubs/ serving (a game server for each server of the
 * served catalogue), accepts the terms of a new install as the person would, lets it work for a
 * few seconds, draws its screen (with a dialog showing on top of it, if any) to
 * target/launcher-start.png, then its servers and settings views and the
 * settings' mods to launcher-start-servers.png, -settings.png and -mods.png, and prints each path
 * and the texts on screen. Meanwhile it plays the device's part (free space on its storage, time passing,
 * the services the app starts run) and the person's answer to the question to download the game.
 * Run it with the README's start command. It does nothing else.
 */
package com.norrevik.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.LauncherActivity;
import com.norrevik.mobile.launcher.server.OfficialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h480dp-land-mdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        StandInHttpsServer.start();
        String catalogue = new String(Files.readAllBytes(Paths.get(
                "stubs/hosts/arquivos.redeexemplo.example/launcher/servers.json")), StandardCharsets.UTF_8);
        for (JsonElement entry : JsonParser.parseString(catalogue).getAsJsonObject().getAsJsonArray("servers")) {
            OfficialServer server = new Gson().fromJson(entry, OfficialServer.class);
            new SampServerStandIn(server.host, server.port, server.name, server.mode, server.language,
                    40 + 17 * server.order, 200);
        }
        // 8 GiB free in blocks of 4 KiB
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                4 << 20, 2 << 20, 2 << 20);
        // The device: arm64, and the installed app has its native library directory.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.nativeLibraryDir = new File(app.dataDir, "lib").getPath();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A new install: the person ticks the terms' box and accepts them.
        Dialog gate = ShadowDialog.getLatestDialog();
        gate.findViewById(R.id.legal_gate_acknowledgement).performClick();
        gate.findViewById(R.id.legal_gate_accept).performClick();
        long until = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StartedServices.run();
            confirmDownload(activity);
            Thread.sleep(100);
        }
        draw(activity, "launcher-start");
        // the other views, as the navigation shows them
        draw(activity, R.id.nav_servers, "launcher-start-servers");
        draw(activity, R.id.nav_settings, "launcher-start-settings");
        draw(activity, R.id.settings_category_mods, "launcher-start-mods");
    }

    private static void draw(LauncherActivity activity, int button, String name) throws Exception {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(activity, name);
    }

    private static void draw(LauncherActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View dialogView = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialogView = dialog.getWindow().getDecorView();
        }
        if (dialogView != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f,
                    (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela: " + png);
        printTexts(root);
        if (dialogView != null) printTexts(dialogView);
    }

    private static void confirmDownload(LauncherActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            Button confirm = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            String download = activity.getString(R.string.launcher_download_confirm);
            if (download.contentEquals(confirm.getText())) {
                confirm.performClick();
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
