package com.norrevik.mobile.launcher.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BpgMessagingServiceTest {
    private BpgMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(BpgMessagingService.class).create().get();
        manager = app.getSystemService(NotificationManager.class);
    }

    private void deliver(String id, String body) {
        Bundle data = new Bundle();
        if (id != null) data.putString("id", id);
        data.putString("category", "events");
        data.putString("title", "Evento");
        if (body != null) data.putString("body", body);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aMessageIsShownOnceAndAgainWhenItsTextChanges() {
        deliver("42", "Evento hoje às 20h");
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Eventos", manager.getNotificationChannel(
                shadowOf(manager).getAllNotifications().get(0).getChannelId()).getName());
        deliver("42", "Evento hoje às 20h");
        assertEquals(1, shadowOf(manager).size());
        deliver("42", "Evento adiado para as 21h");
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void aMessageWithNoTextIsDropped() {
        deliver("43", null);
        assertEquals(0, shadowOf(manager).size());
    }
}
