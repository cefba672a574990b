/*
 * Robolectric test of how BpgMessagingService handles repeated messages. setUp creates the service
 * and registers it as the bind target for messaging-event intents. deliver sends a raw push
 * broadcast, then for about a second runs the main looper and hands every started messaging-event
 * intent to the service's onStartCommand. The tests then count the notifications on the shadowed
 * NotificationManager.
 */
package com.norrevik.mobile.launcher.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Messages arrive as the device's push host sends them: a broadcast to the app's package. */
@RunWith(RobolectricTestRunner.class)
public class BpgMessagingServiceTest {
    /**
     * Action of the intents the push client addresses to the app's messaging service.
     */
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private Application app;
    private BpgMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so posting a notification is not refused on API levels that require
        // this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // One created instance serves both the binding below and every onStartCommand call.
        service = Robolectric.buildService(BpgMessagingService.class).create().get();
        manager = app.getSystemService(NotificationManager.class);
        // The system's part: the push client binds the service that handles MESSAGING_EVENT.
        Intent bind = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        // Maps the bind intent to the service's own binder, so a bind for MESSAGING_EVENT reaches
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BpgMessagingService.class), service.onBind(bind));
    }

    private void deliver(String id, String body) throws InterruptedException {
        // message_id changes on every call, so a repeat the service recognises can only come from
        // the id and body extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("google.message_id", "m" + System.nanoTime()).putExtra("message_type", "gcm")
                .putExtra("category", "events").putExtra("title", "Evento");
        // A null id or body leaves the extra out entirely.
        if (id != null) message.putExtra("id", id);
        if (body != null) message.putExtra("body", body);
        app.sendBroadcast(message);
        // The push client works on its own threads; service intents that name no component are
        // the system's to start: the MESSAGING_EVENT one goes to the service.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every recorded service start; those with any other action are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MESSAGING_EVENT.equals(started.getAction())) service.onStartCommand(started, 0, 1);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void aMessageIsShownOnceAndAgainWhenItsTextChanges() throws Exception {
        deliver("42", "Evento hoje às 20h");
        // The channel is looked up from the posted notification's channel id to check its name.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Eventos", manager.getNotificationChannel(
                shadowOf(manager).getAllNotifications().get(0).getChannelId()).getName());
        deliver("42", "Evento hoje às 20h");
        // The same id and body again post nothing new.
        assertEquals(1, shadowOf(manager).size());
        deliver("42", "Evento adiado para as 21h");
        // The same id with new text posts a second notification, and the first one stays.
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void aMessageWithNoTextIsDropped() throws Exception {
        deliver("43", null);
        // A message without a body posts no notification.
        assertEquals(0, shadowOf(manager).size());
    }
}
