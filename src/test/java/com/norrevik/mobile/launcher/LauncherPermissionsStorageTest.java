/*
 * Drives LauncherActivity under Robolectric to check the settings screen's microphone and storage
 * rows. setUp records legal acceptance and a nickname before any activity is built. Each test then
 * builds its own activity, clicks or toggles controls, and reads the resulting text through
 * text(). The microphone tests take the permission request Robolectric captured and answer it by
 * hand. The storage test registers filesystem figures with ShadowStatFs and polls the main looper
 * until the free-space row has been filled.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherPermissionsStorageTest {

    @Before
    public void setUp() {
        // Acceptance is stamped with the current time and the nickname is saved before any test
        // builds the activity that reads them.
        Context context = RuntimeEnvironment.getApplication();
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
    }

    @Test
    public void microphoneRequestAndItsAnswerAreShown() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Microfone: não permitido",
                text(activity, R.id.settings_microphone_permission_status));

        activity.findViewById(R.id.settings_microphone_permission).performClick();
        // Robolectric shows no system dialog and only records the request, so the test takes it
        // here and later replays its request code and permission array.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        // Granting in the shadow application first means a permission check made against the
        // application sees RECORD_AUDIO as granted, matching the result array passed next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("Microfone: permitido",
                text(activity, R.id.settings_microphone_permission_status));
        // Once the permission is granted, the request button is expected to be hidden.
        assertEquals(View.GONE,
                activity.findViewById(R.id.settings_microphone_permission).getVisibility());
    }

    @Test
    public void turningVoiceChatOnAsksForTheMicrophone() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CompoundButton voice = activity.findViewById(R.id.settings_voice);
        // Unchecking first makes the next setChecked(true) a real change, so the checked listener
        // fires whatever the saved voice setting was.
        voice.setChecked(false);
        voice.setChecked(true);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void storageFiguresAreShown() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File directory = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // ShadowStatFs reports these as total, free and available blocks of 4096 bytes each. The
        // expected text uses the available count: 400 × 4096 = 1,638,400 bytes, passed through
        // Formatter so the unit matches the locale.
        ShadowStatFs.registerStats(directory, 1000, 500, 400);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The loop sleeps and drains the main looper every 20 ms until the free-space text appears
        // or five seconds pass. On a timeout it falls through to the assertion, which then fails
        // on the empty text.
        long until = System.currentTimeMillis() + 5000;
        while (text(activity, R.id.settings_storage_available_space).isEmpty()
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Armazenamento do aplicativo: acessível, sem permissão extra.",
                text(activity, R.id.settings_storage_permission_status));
        assertEquals("Espaço livre: " + Formatter.formatFileSize(activity, 400L * 4096),
                text(activity, R.id.settings_storage_available_space));
    }

    private static String text(LauncherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
