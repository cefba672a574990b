/*
 * Runs the game install as an Android foreground service. A start intent's flags are passed to one
 * background thread, which fetches the manifest and runs GameInstaller. Each progress snapshot is
 * stored in a static field, broadcast within this app and mirrored into a notification updated at
 * most once a second. A static running flag stops a second install while one is active. The
 * finally block of runInstallation clears the flag and stops the service on the main thread.
 */
package com.norrevik.mobile.launcher.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.LauncherActivity;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataMode;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground Service que mantém manifest/download/hash/extração vivos durante a
 * instalação.
 */
public final class GameDownloadService extends Service {
    public static final String ACTION_START =
            "com.norrevik.mobile.launcher.download.START";
    public static final String ACTION_PROGRESS =
            "com.norrevik.mobile.launcher.download.PROGRESS";

    /**
     * Extra keys of the progress broadcast; publish fills all seven, sending the state as its enum
     * name().
     */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_DETAIL = "detail";
    public static final String EXTRA_COMPLETED = "completed";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_ETA = "eta";
    public static final String EXTRA_ERROR = "error";

    private static final String CHANNEL_ID = "bpg_game_downloads";
    private static final String EXTRA_ISOLATED_TEST_ROOT = "isolatedTestRoot";
    private static final String EXTRA_REPLACE_MODIFIED_CONFIRMED = "replaceModifiedConfirmed";
    private static final String EXTRA_FORCE_OFFICIAL_REPAIR = "forceOfficialRepair";
    /**
     * The same id serves startForeground and every later notify, so each update replaces the
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 210;
    private static final String TAG = "BPGDownload";
    /**
     * Volatile because the worker thread writes it while the main thread and isRunning read it.
     */
    private static volatile boolean running;
    /**
     * Starts as INITIALIZING so getLatestProgress never returns null before the first publish.
     */
    private static volatile GameDownloadProgress latestProgress =
            new GameDownloadProgress(LauncherState.INITIALIZING, "", 0, 0, 0, -1, "");

    /**
     * Installs run one at a time on this thread; shutdownNow in onDestroy interrupts the running
     * one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private long lastNotificationUpdate;
    /** The newest start handed to onStartCommand; read and written on the main thread only. */
    private int lastStartId;

    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean replaceModifiedConfirmed) {
        Intent intent = new Intent(context, GameDownloadService.class)
                .setAction(ACTION_START);
        intent.putExtra(EXTRA_REPLACE_MODIFIED_CONFIRMED, replaceModifiedConfirmed);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startOfficialRepair(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context,
                GameDownloadService.class).setAction(ACTION_START)
                .putExtra(EXTRA_REPLACE_MODIFIED_CONFIRMED, true)
                .putExtra(EXTRA_FORCE_OFFICIAL_REPAIR, true));
    }

    public static void startIsolatedTest(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context,
                GameDownloadService.class).setAction(ACTION_START)
                .putExtra(EXTRA_ISOLATED_TEST_ROOT, true));
    }

    public static GameDownloadProgress getLatestProgress() {
        return latestProgress;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, even ignored ones, because a service started with
        // startForegroundService must promptly enter the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(latestProgress));
        // Recorded for every start so the final stopSelf(lastStartId) does nothing if a newer
        // start has arrived.
        lastStartId = startId;
        // A start while running, a null intent or another action only refreshes the notification
        // and start id.
        if (!running && intent != null && ACTION_START.equals(intent.getAction())) {
            running = true;
            boolean isolated = intent.getBooleanExtra(EXTRA_ISOLATED_TEST_ROOT, false);
            boolean replaceConfirmed = intent.getBooleanExtra(
                    EXTRA_REPLACE_MODIFIED_CONFIRMED, false);
            boolean officialRepair = intent.getBooleanExtra(
                    EXTRA_FORCE_OFFICIAL_REPAIR, false);
            executor.execute(() -> runInstallation(isolated, replaceConfirmed,
                    officialRepair));
        }
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void runInstallation(boolean isolatedRoot,
                                 boolean replaceConfirmed,
                                 boolean officialRepair) {
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "NorreVik:GameDownload");
                // 6 × 60 × 60 × 1000 = 21,600,000 ms; the system drops the lock after six hours
                // even if release is never reached.
                wakeLock.acquire(6 * 60 * 60 * 1000L);
            }
            publish(new GameDownloadProgress(LauncherState.FETCHING_MANIFEST,
                    "manifest", 0, 0, 0, -1, ""));
            GameManifestRepository.Result manifest = new GameManifestRepository(this).fetch();
            // An official repair overrides the user's stored modified-data preference.
            ModifiedDataMode mode = officialRepair
                    ? ModifiedDataMode.OFFICIAL_ONLY
                    : new ModifiedDataPreferences(this).mode();
            new GameInstaller(this, manifest.manifest, manifest.sha256,
                    this::publish, isolatedRoot, mode, replaceConfirmed)
                    .install();
        } catch (GameInstaller.InsufficientSpaceException e) {
            // The detail packs both byte counts as required:available, for example "5000:1200".
            publishError(LauncherState.INSUFFICIENT_SPACE, e.required + ":" + e.available, e);
        } catch (GameInstaller.HashMismatchException e) {
            publishError(LauncherState.HASH_ERROR, e.getMessage(), e);
        } catch (GameInstaller.ExtractionException e) {
            publishError(LauncherState.EXTRACTION_ERROR, e.getMessage(), e);
        } catch (GameStorageAccessException e) {
            // A fixed user-facing message replaces the exception text.
            publishError(LauncherState.STORAGE_ACCESS_ERROR,
                    getString(R.string.launcher_status_storage_error), e);
        } catch (IOException e) {
            // Any IOException not caught by the clauses above is reported as a download error.
            publishError(LauncherState.DOWNLOAD_ERROR, e.getMessage(), e);
        } catch (RuntimeException e) {
            // Catching RuntimeException lets unexpected failures still publish a terminal state.
            publishError(LauncherState.INSTALL_ERROR, e.getMessage(), e);
        } finally {
            // Order matters here. The lock is released, then running is cleared so a new start is
            // accepted. On the main thread, where starts are accepted, the service then stops,
            // keeping the notification (false) so the final state stays visible, unless a new
            // start was accepted meanwhile or is still on its way.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            running = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running) return;
                stopForeground(false);
                stopSelf(lastStartId);
            });
        }
    }

    /**
     * Keeps the byte counts, speed and ETA of the last snapshot so the UI still shows how far the
     * install got. The detail also becomes the error text.
     */
    private void publishError(LauncherState state, String detail, Throwable error) {
        Log.e(TAG, state + ": " + detail, error);
        GameDownloadProgress previous = latestProgress;
        publish(new GameDownloadProgress(state, detail, previous.bytesCompleted,
                previous.totalBytes, previous.bytesPerSecond, previous.etaSeconds,
                detail));
    }

    private void publish(GameDownloadProgress progress) {
        latestProgress = progress;
        // setPackage restricts delivery to receivers in this app.
        Intent event = new Intent(ACTION_PROGRESS).setPackage(getPackageName());
        event.putExtra(EXTRA_STATE, progress.state.name());
        event.putExtra(EXTRA_DETAIL, progress.detail);
        event.putExtra(EXTRA_COMPLETED, progress.bytesCompleted);
        event.putExtra(EXTRA_TOTAL, progress.totalBytes);
        event.putExtra(EXTRA_SPEED, progress.bytesPerSecond);
        event.putExtra(EXTRA_ETA, progress.etaSeconds);
        event.putExtra(EXTRA_ERROR, progress.error);
        sendBroadcast(event);

        long now = System.currentTimeMillis();
        // Updates are throttled to one per second, but terminal states always pass so the final
        // result reaches the notification.
        if (now - lastNotificationUpdate >= 1000 || isTerminal(progress.state)) {
            lastNotificationUpdate = now;
            try {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
                        buildNotification(progress));
            } catch (SecurityException dismissed) {
                // Posting throws when notification permission is missing. The broadcast has
                // already gone out, so only the notification is lost.
                Log.w(TAG, "Notification permission is unavailable");
            }
        }
    }

    private Notification buildNotification(GameDownloadProgress progress) {
        // CLEAR_TOP with SINGLE_TOP brings an existing LauncherActivity forward instead of
        // stacking a new one.
        PendingIntent pending = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // The notification stays ongoing only until a terminal state, after which it can be
        // dismissed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_bpg)
                .setContentTitle(getString(R.string.launcher_download_notification_title))
                .setContentText(notificationText(progress))
                .setOnlyAlertOnce(true)
                .setOngoing(!isTerminal(progress.state))
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // The progress bar needs a known total and an active install.
        if (progress.totalBytes > 0 && !isTerminal(progress.state)) {
            builder.setProgress(100, progress.percent(), false);
        }
        return builder.build();
    }

    /**
     * Checks READY first, then any error text, and otherwise shows percent and detail, for example
     * "0% - manifest".
     */
    private String notificationText(GameDownloadProgress progress) {
        if (progress.state == LauncherState.READY) {
            return getString(R.string.launcher_status_ready);
        }
        if (!progress.error.isEmpty()) return progress.error;
        return progress.percent() + "% - " + progress.detail;
    }

    private void createNotificationChannel() {
        // Creating a channel whose id already exists does not reset the user's channel settings.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.launcher_download_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.launcher_download_channel_description));
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * States not listed here, such as INITIALIZING and FETCHING_MANIFEST, count as in progress.
     */
    private static boolean isTerminal(LauncherState state) {
        return state == LauncherState.READY
                || state == LauncherState.INSUFFICIENT_SPACE
                || state == LauncherState.MANIFEST_ERROR
                || state == LauncherState.DOWNLOAD_ERROR
                || state == LauncherState.HASH_ERROR
                || state == LauncherState.EXTRACTION_ERROR
                || state == LauncherState.INSTALL_ERROR
                || state == LauncherState.STORAGE_ACCESS_ERROR;
    }
}
