/*
 * Checks that the AML extensions card is hidden on a device without arm64-v8a and appears once the
 * ABI changes and the launcher resumes. It also checks that the card's switch enables AML only
 * after the consent dialog is accepted.
 */
package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AmlSettingsCardTest {
    @Test
    public void cardShowsOnArm64AndItsSwitchAsksConsentBeforeEnabling() {
        arm64Device();
        // Overrides the arm64 ABI that arm64Device set, so the first launch sees only 32-bit ARM.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        View card = controller.get().findViewById(R.id.settings_build_extensions);
        assertEquals(View.GONE, card.getVisibility());

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Pausing and resuming makes the card check the ABI again.
        controller.pause().resume();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertNotNull(find(card, "Estado: desativado"));
        click(card, "Ativar mods AML");
        dialog("Ativar mods externos?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state text changes only after the click returns, so the test polls for it.
        waitUntil(() -> find(card, "Estado: ativado") != null);
        assertTrue(new AmlPreferences(context()).isEnabled());
    }
}
