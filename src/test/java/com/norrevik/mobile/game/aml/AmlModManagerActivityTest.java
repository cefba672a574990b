package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        click(launcher.findViewById(R.id.settings_build_extensions), "Importar mod");
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        AmlModManagerActivity manager = Robolectric.buildActivity(AmlModManagerActivity.class, opened).setup().get();
        pick(manager, offered(mod("v1.so"), "libtestmod.so"));
        dialog("Importação concluída").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog("Ativar mod externo?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File enabled = new File(modsDir("native"), "libtestmod.so");
        waitUntil(enabled::isFile);

        Robolectric.buildActivity(SAMP.class).setup();
        assertTrue(AmlRuntimeState.isLoaded("external-" + AmlPolicy.sha256(enabled).substring(0, 16)));
    }
}
