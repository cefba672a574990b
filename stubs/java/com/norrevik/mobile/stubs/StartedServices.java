/*
 * The host's part of running the app's started services. On a device the system creates a service
 * the app starts and hands it the start command; under Robolectric nothing does, so this does it
 * for every service started since the last call. Used by LauncherStart and by tests.
 */
package com.norrevik.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public final class StartedServices {
    private StartedServices() {
    }

    public static void run() throws ClassNotFoundException {
        Intent intent;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while ((intent = application.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
