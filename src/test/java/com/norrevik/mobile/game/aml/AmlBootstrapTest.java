/*
 * Checks crash recovery at game start. The previous start was marked as begun and never finished,
 * with a mod recorded as the last one loaded. The next start must then load no mod, flag recovery
 * and name that mod in the launcher's extensions card.
 */
package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmlBootstrapTest {
    @Test
    public void aStartThatNeverCompletedBlamesTheLastModAndTheNextStartLoadsNone() throws Exception {
        arm64Device();
        AmlPreferences preferences = new AmlPreferences(context());
        // Release consent, the AML switch, the mod's external consent and its enabled flag are all
        // set, so the unfinished start is the only thing that can keep the mod from loading.
        preferences.grantReleaseConsent();
        preferences.setEnabled(true);
        AmlModRepository repository = new AmlModRepository(context());
        repository.installDisabled(mod("v1.so"), "libtestmod.so");
        AmlModRecord record = repository.findByName("libtestmod.so");
        repository.grantExternalConsent(record);
        repository.setEnabled(record, true);
        // The previous game process died while AML loaded this mod.
        preferences.markStartupStarted();
        preferences.setLastLoadedMod(record.id, record.hash);

        // Starting the game activity runs the AML bootstrap, which reads the unfinished-start
        // marker and the last loaded mod.
        Robolectric.buildActivity(SAMP.class).setup();
        assertFalse(AmlRuntimeState.isLoaded(record.id));
        assertTrue(preferences.isRecoveryRequired());
        assertEquals(record.id, preferences.possibleFailedMod());
        // The launcher is built only after the game start, so its card reflects the recovery state
        // that start recorded.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNotNull(find(launcher.findViewById(R.id.settings_build_extensions),
                "Mod que pode ter causado a falha: " + record.id));
    }
}
