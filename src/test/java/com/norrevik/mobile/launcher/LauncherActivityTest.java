package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void playStartsTheGame() throws Exception {
        ModifiedDataTestGame.install(RuntimeEnvironment.getApplication());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        activity.findViewById(R.id.launcher_play).performClick();
        ModifiedDataTestGame.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), started.getComponent().getClassName());
    }
}
