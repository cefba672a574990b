/*
 * Drives the AML mod manager screen end to end under Robolectric. It covers importing from the
 * launcher card and loading at game start, and importing a zip and then another version either
 * alongside the old one or in its place. It also covers enabling with consent, disabling, removing
 * after a confirmation and trimming backups. Each test starts from arm64Device, which clears the
 * static bootstrap, loaded-mod and FileProvider caches so earlier tests leak nothing. Dialogs,
 * files and toasts appear only some time after a click, so they are polled with waitUntil.
 */
package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AmlModManagerActivityTest {
    @Before
    public void setUp() { arm64Device(); }

    @Test
    public void modImportedFromTheCardIsEnabledAndLoadedWhenTheGameStarts() throws Exception {
        AmlPreferences preferences = new AmlPreferences(context());
        preferences.grantReleaseConsent();
        preferences.setEnabled(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The card's import button starts the manager activity; the test captures that intent and
        // builds the manager from it.
        click(launcher.findViewById(R.id.settings_build_extensions), "Importar mod");
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class, opened).setup().get();
        pick(manager, offered(mod("v1.so"), "libtestmod.so"));
        // The negative button on the completion dialog leads to the external-mod consent dialog,
        // and that dialog's positive button enables the mod.
        dialog("Importação concluída").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog("Ativar mod externo?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File enabled = new File(modsDir("native"), "libtestmod.so");
        // Once enabled, the mod appears as mods/native/libtestmod.so.
        waitUntil(enabled::isFile);

        Robolectric.buildActivity(SAMP.class).setup();
        // The id of a loaded external mod is "external-" plus the first 16 hex digits of the
        // enabled file's SHA-256.
        assertTrue(AmlRuntimeState.isLoaded("external-" + AmlPolicy.sha256(enabled).substring(0, 16)));
    }

    @Test
    public void importsAZipThenAnotherVersionAsNewOrInPlaceOfTheOld() throws Exception {
        File zip = zipOf(mod("v1.so"), "testmod.zip");
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class).setup().get();
        File installed = new File(modsDir("disabled"), "libtestmod.so");
        importFile(manager, offered(zip, "testmod.zip"));
        assertEquals(AmlPolicy.sha256(mod("v1.so")), AmlPolicy.sha256(installed));
        // Importing a zip also keeps exactly one entry under mods/packages.
        assertEquals(1, modsDir("packages").list().length);

        String v2 = AmlPolicy.sha256(mod("v2.so"));
        click(content(manager), "Importar mod");
        pick(manager, offered(mod("v2.so"), "libtestmod.so"));
        // On a name clash, the negative choice keeps both versions. v2 is saved as libtestmod-
        // plus the first 12 hex digits of its SHA-256, followed by .so.
        dialog("Mod já existe").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        File newVersion = new File(modsDir("disabled"), "libtestmod-" + v2.substring(0, 12) + ".so");
        waitUntil(newVersion::isFile);
        dialog("Importação concluída").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(content(manager), "Importar mod");
        pick(manager, offered(mod("v2.so"), "libtestmod.so"));
        // The positive choice overwrites libtestmod.so with v2 and leaves one backup in
        // mods/backups.
        dialog("Mod já existe").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Importação concluída");
        assertEquals(v2, AmlPolicy.sha256(installed));
        assertEquals(1, modsDir("backups").list().length);
    }

    @Test
    public void enablingAnExternalModAsksItsConsentAndDisablingMovesItBack() throws Exception {
        new AmlModRepository(context()).installDisabled(mod("v1.so"), "libtestmod.so");
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class).setup().get();
        click(content(manager), "Ativar");
        dialog("Ativar mod externo?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new File(modsDir("native"), "libtestmod.so")::isFile);
        click(content(manager), "Desativar");
        waitUntil(new File(modsDir("disabled"), "libtestmod.so")::isFile);
    }

    @Test
    public void removingAModAsksFirst() throws Exception {
        File installed = new AmlModRepository(context()).installDisabled(mod("v1.so"), "libtestmod.so");
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class).setup().get();
        click(content(manager), "Remover");
        dialog("Remover mod?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast confirms that removal finished before the test checks that the file is gone.
        waitUntil(() -> "Mod removido.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(installed.exists());
    }

    @Test
    public void cleaningBackupsKeepsTheThreeNewestOfAMod() throws Exception {
        File backups = modsDir("backups");
        backups.mkdirs();
        for (int i = 1; i <= 5; i++) {
            File backup = new File(backups, i + "-libtestmod.so");
            Files.copy(mod("v1.so").toPath(), backup.toPath());
            // Modification times of 1000 to 5000 seconds make file i the i-th oldest, so the three
            // kept are files 3, 4 and 5.
            backup.setLastModified(i * 1000_000L);
        }
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class).setup().get();
        click(content(manager), "Limpar backups antigos");
        waitUntil(() -> "Backups antigos removidos.".equals(ShadowToast.getTextOfLatestToast()));
        // File.list returns names in no fixed order, so they are sorted before comparing.
        assertEquals(Arrays.asList("3-libtestmod.so", "4-libtestmod.so", "5-libtestmod.so"),
                Arrays.stream(backups.list()).sorted().collect(Collectors.toList()));
    }

    /** Imports through the picker a file that meets no other of the same name. */
    private static void importFile(AmlModManagerActivity manager, Uri uri) {
        click(content(manager), "Importar mod");
        pick(manager, uri);
        dialog("Importação concluída").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
