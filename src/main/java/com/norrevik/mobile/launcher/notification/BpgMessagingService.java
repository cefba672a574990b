/*
 * Turns each incoming push message into at most one shown notification. The message data is parsed
 * into a payload, which is dropped if it lacks an id or body, if notifications are off or not
 * permitted, or if the recent-notification repository declines it. Otherwise a channel is made for
 * its category, and the notification opens the launcher when tapped.
 */
package com.norrevik.mobile.launcher.notification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.LauncherActivity;
import com.norrevik.mobile.launcher.permission.AppPermissionPolicy;

/**
 * Receives the push messages and shows each one once, on the channel its category names.
 */
public final class BpgMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        BpgNotificationPayload payload = BpgNotificationPayload.fromData(message.getData());
        // Because || stops at the first true condition, shouldDisplay runs only for a complete
        // payload when posting is allowed.
        if (payload == null || !notificationsAllowed()
                || !new RecentNotificationRepository(this).shouldDisplay(payload)) {
            return;
        }
        String channelId = createChannel(payload.category);
        // CLEAR_TOP with SINGLE_TOP brings a launcher that is already running to the front instead
        // of stacking a new copy on it.
        Intent open = new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id hashes the semantic id plus the content. A repeat with the same category, id,
        // title and body therefore replaces its earlier notification, while changed text gets an
        // id of its own. For example, category news, id 7, title A and body B hash "news:7A\nB".
        NotificationManagerCompat.from(this).notify(
                (payload.semanticId() + payload.contentFingerprint()).hashCode(),
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification_bpg)
                        .setContentTitle(payload.title)
                        .setContentText(payload.body)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, open,
                                PendingIntent.FLAG_IMMUTABLE))
                        .build());
    }

    private boolean notificationsAllowed() {
        // Posting needs app-level notifications switched on. Where AppPermissionPolicy says this
        // SDK level requires it, the POST_NOTIFICATIONS runtime grant is also needed.
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
                && (!AppPermissionPolicy.notificationsRequired(Build.VERSION.SDK_INT)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /** Unknown categories go to the general channel. Creating an existing channel is harmless. */
    private String createChannel(String category) {
        int name;
        switch (category) {
            case "events": name = R.string.notification_channel_events; break;
            case "news": name = R.string.notification_channel_news; break;
            case "server": name = R.string.notification_channel_server; break;
            case "updates": name = R.string.notification_channel_updates; break;
            // A payload without a category carries an empty string, which also lands here and
            // gives the channel id bpg_general.
            default: category = "general"; name = R.string.notification_channel_general;
        }
        String channelId = "bpg_" + category;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channelId, getString(name),
                        NotificationManager.IMPORTANCE_DEFAULT));
        return channelId;
    }
}
