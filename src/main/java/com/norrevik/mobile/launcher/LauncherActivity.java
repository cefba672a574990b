package com.norrevik.mobile.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.norrevik.mobile.DistributionPolicy;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.permission.AppPermissionManager;
import com.norrevik.mobile.launcher.permission.AppPermissionManager.Permission;
import com.norrevik.mobile.launcher.permission.AppPermissionPolicy;
import com.norrevik.mobile.launcher.permission.AppPermissionPolicy.MicrophoneAction;
import com.norrevik.mobile.launcher.permission.AppPermissionState;
import com.norrevik.mobile.launcher.permission.AppStorageAccess;
import com.norrevik.mobile.launcher.update.AppUpdateResult;
import com.norrevik.mobile.launcher.update.AppUpdateService;
import com.norrevik.mobile.launcher.update.AppUpdateState;

/** The launcher screen the system opens. */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        setUpHome();
        setUpServers();
        setUpGameFiles();
        setUpAppUpdate();
        setUpModifiedData();
        setUpAml();
        setUpMonetLoader();
        findViewById(R.id.launcher_play).setOnClickListener(view -> play());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPermissions();
        inspectStorage();
    }

    @Override
    protected void onDestroy() {
        appUpdateService.shutdown();
        super.onDestroy();
    }

    // ---- Home: terms gate, navigation, nickname, game settings, version ----

    private void setUpHome() {
    }

    // ---- Servers: official and favourite servers, selection, status ----

    private void setUpServers() {
    }

    // ---- Game files: install, update, repair, recovery ----

    private void setUpGameFiles() {
    }

    // ---- App update, permissions and storage ----

    /** Non-zero: AppPermissionManager reads 0 as "no request pending". */
    private static final int REQUEST_MICROPHONE = 601;
    private static final int REQUEST_NOTIFICATIONS = 602;
    /** Status texts in AppPermissionState's order (GRANTED ... UNAVAILABLE). */
    private static final int[] MICROPHONE_STATES = {R.string.microphone_permission_enabled,
            R.string.microphone_permission_disabled, R.string.microphone_permission_blocked,
            R.string.microphone_permission_not_required, R.string.permission_state_unavailable};
    private static final int[] NOTIFICATION_STATES = {R.string.notification_permission_enabled,
            R.string.notification_permission_disabled, R.string.notification_permission_blocked,
            R.string.notification_permission_not_required, R.string.permission_state_unavailable};
    private AppUpdateService appUpdateService;
    private AppUpdateResult appUpdateResult;
    private AppPermissionManager permissionManager;
    private TextView updateNotice;
    /**
     * Turning voice chat on (LauncherPreferences' "bpg_launcher" file) asks for the microphone;
     * request() only shows the system dialog when AppPermissionPolicy says so (never once the
     * activity is destroyed). Held in a field because SharedPreferences keeps listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener voiceChatListener =
            (preferences, key) -> {
                if ("voiceChatEnabled".equals(key) && preferences.getBoolean(key, false)) {
                    permissionManager.request(Permission.MICROPHONE, REQUEST_MICROPHONE);
                }
            };

    private void setUpAppUpdate() {
        appUpdateService = new AppUpdateService(this);
        permissionManager = new AppPermissionManager(this);
        updateNotice = new TextView(this);
        updateNotice.setTextColor(ContextCompat.getColor(this, R.color.bpg_warning));
        updateNotice.setVisibility(View.GONE);
        updateNotice.setOnClickListener(view -> openAppUpdate());
        ((ViewGroup) findViewById(R.id.launcher_version).getParent()).addView(updateNotice, 0);
        findViewById(R.id.settings_update_check).setOnClickListener(view -> checkAppUpdate(true));
        findViewById(R.id.settings_update_action).setOnClickListener(view -> openAppUpdate());
        findViewById(R.id.settings_microphone_permission).setOnClickListener(view ->
                permissionAction(Permission.MICROPHONE, REQUEST_MICROPHONE));
        findViewById(R.id.settings_notifications_permission).setOnClickListener(view ->
                permissionAction(Permission.NOTIFICATIONS, REQUEST_NOTIFICATIONS));
        findViewById(R.id.settings_application_permissions).setOnClickListener(view ->
                permissionManager.openApplicationSettings());
        getSharedPreferences("bpg_launcher", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(voiceChatListener);
        checkAppUpdate(false);
    }

    private void checkAppUpdate(boolean force) {
        ((TextView) findViewById(R.id.settings_update_status))
                .setText(R.string.launcher_update_status_checking);
        appUpdateService.check(force, result -> runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) showAppUpdate(result);
        }));
    }

    private void showAppUpdate(AppUpdateResult result) {
        appUpdateResult = result;
        boolean update = result.state == AppUpdateState.UPDATE_AVAILABLE || result.blocksPlay();
        String message = appUpdateMessage(result);
        ((TextView) findViewById(R.id.settings_update_status)).setText(message);
        ((TextView) findViewById(R.id.settings_update_installed)).setText(getString(R.string
                .launcher_update_installed, result.localVersionName, result.localVersionCode));
        ((TextView) findViewById(R.id.settings_update_channel)).setText(result.manifest == null
                ? getString(R.string.launcher_update_channel_unknown)
                : getString(R.string.launcher_update_channel, result.manifest.channel));
        findViewById(R.id.settings_update_action).setVisibility(update ? View.VISIBLE : View.GONE);
        updateNotice.setText(getString(result.blocksPlay()
                ? R.string.launcher_update_required_title
                : R.string.launcher_update_available_title) + "\n" + message);
        updateNotice.setVisibility(update ? View.VISIBLE : View.GONE);
        if (updateRequired != result.blocksPlay()) {
            updateRequired = result.blocksPlay();
            refreshPlayEnabled();
        }
    }

    private String appUpdateMessage(AppUpdateResult result) {
        // A failed check answered from the cache carries an error message and says so.
        boolean cached = !result.errorMessage.isEmpty();
        switch (result.state) {
            case UPDATE_REQUIRED:
                return getString(cached ? R.string.launcher_update_status_required_cached
                        : R.string.launcher_update_status_required,
                        result.manifest.latestVersionName);
            case UPDATE_AVAILABLE:
                return getString(cached ? R.string.launcher_update_status_available_cached
                        : R.string.launcher_update_status_available,
                        result.manifest.latestVersionName);
            case DEVELOPMENT_AHEAD:
                return getString(R.string.launcher_update_status_development);
            case UP_TO_DATE:
                return getString(cached ? R.string.launcher_update_status_cached
                        : R.string.launcher_update_status_up_to_date);
            default:
                return getString(R.string.launcher_update_status_failed);
        }
    }

    /** Only reachable while an update is shown, so appUpdateResult has its manifest. */
    private void openAppUpdate() {
        if (!DistributionPolicy.allowsApkSelfUpdate()) {
            Toast.makeText(this, R.string.launcher_update_managed_by_play,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(appUpdateResult.manifest.apk.url)));
        } catch (ActivityNotFoundException noBrowser) {
            Toast.makeText(this, R.string.launcher_update_browser_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The buttons show only for ALLOW and OPEN_SETTINGS. */
    private void permissionAction(Permission permission, int requestCode) {
        if (AppPermissionPolicy.microphoneAction(permissionManager.state(permission))
                == MicrophoneAction.OPEN_SETTINGS) {
            permissionManager.openApplicationSettings();
        } else {
            permissionManager.request(permission, requestCode);
        }
    }

    private void showPermissions() {
        showPermission(Permission.MICROPHONE, R.id.settings_microphone_permission_status,
                R.id.settings_microphone_permission, MICROPHONE_STATES,
                R.string.microphone_permission_allow);
        showPermission(Permission.NOTIFICATIONS, R.id.settings_notifications_permission_status,
                R.id.settings_notifications_permission, NOTIFICATION_STATES,
                R.string.notification_permission_enable);
    }

    private void showPermission(Permission permission, int statusId, int buttonId, int[] states,
                                int allowText) {
        AppPermissionState state = permissionManager.state(permission);
        ((TextView) findViewById(statusId)).setText(states[state.ordinal()]);
        MicrophoneAction action = AppPermissionPolicy.microphoneAction(state);
        TextView button = findViewById(buttonId);
        button.setText(action == MicrophoneAction.OPEN_SETTINGS
                ? R.string.permission_open_settings : allowText);
        button.setVisibility(action == MicrophoneAction.ALLOW
                || action == MicrophoneAction.OPEN_SETTINGS ? View.VISIBLE : View.GONE);
    }

    private void inspectStorage() {
        new Thread(() -> {
            AppStorageAccess.Result storage = AppStorageAccess.inspect(this);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                ((TextView) findViewById(R.id.settings_storage_permission_status)).setText(
                        storage.available ? R.string.storage_no_runtime_permission
                                : R.string.storage_access_unavailable);
                ((TextView) findViewById(R.id.settings_storage_available_space)).setText(
                        getString(R.string.storage_available_space,
                                Formatter.formatFileSize(this, storage.availableBytes)));
            });
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager.consumeResult(requestCode)) showPermissions();
    }

    // ---- Modified data ----

    private void setUpModifiedData() {
    }

    // ---- AML mods ----

    private void setUpAml() {
    }

    // ---- MonetLoader scripts ----

    private void setUpMonetLoader() {
    }

    // ---- Play ----

    /** Set by the game-files section: Play needs the game's files ready. */
    private boolean gameFilesReady = true;
    /** Set by the app-update section: a required update holds Play back. */
    private boolean updateRequired;

    private void refreshPlayEnabled() {
        findViewById(R.id.launcher_play).setEnabled(gameFilesReady && !updateRequired);
    }

    private void play() {
        startGame();
    }

    private void startGame() {
        startActivity(new Intent(this, SAMP.class));
    }
}
