package com.norrevik.mobile.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.legal.LegalAcceptancePolicy;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.launcher.legal.LegalDocuments;
import com.norrevik.mobile.launcher.server.SelectedServerRepository;
import com.norrevik.mobile.launcher.server.ServerEndpoint;
import com.norrevik.mobile.launcher.update.AppUpdateLocalVersion;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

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
    }

    @Override
    protected void onDestroy() {
        settingsExecutor.shutdown();
        super.onDestroy();
    }

    // ---- Home: terms gate, navigation, nickname, game settings, version ----

    /** Each settings category button with the content it shows. */
    private static final int[][] SETTINGS_CATEGORIES = {
            {R.id.settings_category_game, R.id.settings_category_game_content},
            {R.id.settings_category_chat, R.id.settings_category_chat_content},
            {R.id.settings_category_updates, R.id.settings_category_updates_content},
            {R.id.settings_category_permissions, R.id.settings_category_permissions_content},
            {R.id.settings_category_mods, R.id.settings_category_mods_content}};
    private static final int[] CHAT_MESSAGES = {5, 6, 8, 10, 12, 15};
    private static final int[] CHAT_MESSAGE_BUTTONS = {R.id.settings_chat_5, R.id.settings_chat_6,
            R.id.settings_chat_8, R.id.settings_chat_10, R.id.settings_chat_12, R.id.settings_chat_15};
    /** In ChatPreset order. */
    private static final int[] CHAT_PRESET_BUTTONS = {R.id.settings_chat_small,
            R.id.settings_chat_standard, R.id.settings_chat_large};
    /** In FpsMode order. */
    private static final int[] FPS_LABELS = {R.string.launcher_fps_auto, R.string.launcher_fps_30,
            R.string.launcher_fps_60, R.string.launcher_fps_90, R.string.launcher_fps_120};
    /** One worker writes settings.ini, so the writes land in the order they were asked for. */
    private final ExecutorService settingsExecutor = Executors.newSingleThreadExecutor();
    private LauncherPreferences preferences;
    private LauncherAnimations animations;
    private LauncherRoute route = LauncherRoute.of(LauncherDestination.HOME, null);

    private void setUpHome() {
        preferences = new LauncherPreferences(this);
        animations = new LauncherAnimations(this);
        if (!new LegalAcceptanceStore(this).isCurrent()) showLegalGate();
        findViewById(R.id.nav_home).setOnClickListener(v -> navigate(LauncherDestination.HOME));
        findViewById(R.id.nav_servers).setOnClickListener(v -> navigate(LauncherDestination.SERVERS));
        findViewById(R.id.nav_settings).setOnClickListener(v -> navigate(LauncherDestination.SETTINGS));
        animations.selectNavigation(findViewById(R.id.nav_home), true);
        ((TextView) findViewById(R.id.launcher_version)).setText(LauncherVersionFormatter.format(
                AppUpdateLocalVersion.read(this).versionName, getString(R.string.launcher_version_prefix),
                getString(R.string.launcher_version_fallback)));
        ((EditText) findViewById(R.id.launcher_nickname)).setOnEditorActionListener((view, action, event) -> {
            if (saveNickname() != null) writeSettings(null, null);
            return false;
        });
        MaterialButtonToggleGroup categories = findViewById(R.id.settings_category_group);
        categories.addOnButtonCheckedListener((group, id, checked) -> {
            if (!checked) return;
            for (int[] category : SETTINGS_CATEGORIES) {
                findViewById(category[1]).setVisibility(category[0] == id ? View.VISIBLE : View.GONE);
            }
        });
        categories.check(R.id.settings_category_game);
        findViewById(R.id.settings_fps_limit).setOnClickListener(v -> chooseFpsMode());
        findViewById(R.id.settings_restore).setOnClickListener(v -> confirmRestore());
        findViewById(R.id.settings_legal_documents).setOnClickListener(v -> showLegalDocuments());
        showPreferences();
        settingsExecutor.execute(() -> {
            try {
                SettingsIniRepository repository = new SettingsIniRepository(this);
                if (preferences.isFirstRun()) {
                    preferences.importFirstRunSettings(repository.readManagedSettings());
                    runOnUiThread(this::showPreferences);
                }
                repository.ensureSettings(preferences);
            } catch (IOException e) {
                runOnUiThread(this::showSettingsSaveError);
            }
        });
    }

    private void showLegalGate() {
        View content = getLayoutInflater().inflate(R.layout.dialog_legal_gate, null);
        AlertDialog gate = new MaterialAlertDialogBuilder(this).setView(content).setCancelable(false).show();
        View accept = content.findViewById(R.id.legal_gate_accept);
        CompoundButton acknowledgement = content.findViewById(R.id.legal_gate_acknowledgement);
        acknowledgement.setOnCheckedChangeListener((box, checked) ->
                accept.setEnabled(LegalAcceptancePolicy.canContinue(checked)));
        linkLegalDocuments(content, R.id.legal_gate_terms_link, R.id.legal_gate_privacy_link);
        content.findViewById(R.id.legal_gate_exit).setOnClickListener(v -> {
            gate.dismiss();
            finish();
        });
        accept.setOnClickListener(v -> {
            // A failed save keeps the gate open.
            if (new LegalAcceptanceStore(this).acceptCurrent(System.currentTimeMillis())) {
                gate.dismiss();
            } else {
                Toast.makeText(this, R.string.legal_gate_save_error, Toast.LENGTH_LONG).show();
            }
        });
        animations.animateDialog(gate);
    }

    private void showLegalDocuments() {
        View content = getLayoutInflater().inflate(R.layout.dialog_legal_information, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle(R.string.legal_settings_title)
                .setView(content).show();
        linkLegalDocuments(content, R.id.legal_settings_terms_link, R.id.legal_settings_privacy_link);
        content.findViewById(R.id.legal_settings_close).setOnClickListener(v -> dialog.dismiss());
        animations.animateDialog(dialog);
    }

    private void linkLegalDocuments(View content, int termsId, int privacyId) {
        content.findViewById(termsId).setOnClickListener(v -> openDocument(LegalDocuments.TERMS_URL));
        content.findViewById(privacyId).setOnClickListener(v -> openDocument(LegalDocuments.PRIVACY_URL));
    }

    private void openDocument(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.legal_document_open_error, Toast.LENGTH_LONG).show();
        }
    }

    private void navigate(LauncherDestination destination) {
        LauncherDestination current = route.destination;
        route = LauncherRoute.of(destination, null);
        animations.transition(findViewById(destinationView(current)),
                findViewById(destinationView(destination)), destination.ordinal() > current.ordinal(), null);
        animations.selectNavigation(findViewById(R.id.nav_home), destination == LauncherDestination.HOME);
        animations.selectNavigation(findViewById(R.id.nav_servers), destination == LauncherDestination.SERVERS);
        animations.selectNavigation(findViewById(R.id.nav_settings), destination == LauncherDestination.SETTINGS);
    }

    private static int destinationView(LauncherDestination destination) {
        if (destination == LauncherDestination.SERVERS) return R.id.launcher_servers_view;
        if (destination == LauncherDestination.SETTINGS) return R.id.launcher_settings_view;
        return R.id.launcher_home_view;
    }

    /** Saves the trimmed nickname and returns it; a blank one shows the error and gives null. */
    private String saveNickname() {
        String nickname = ((EditText) findViewById(R.id.launcher_nickname)).getText().toString().trim();
        findViewById(R.id.launcher_nickname_error).setVisibility(nickname.isEmpty() ? View.VISIBLE : View.GONE);
        if (nickname.isEmpty()) return null;
        if (!preferences.saveNickname(nickname)) {
            showSettingsSaveError();
            return null;
        }
        return nickname;
    }

    /** Shows the stored nickname and settings; listeners are set after the values, so this saves nothing. */
    private void showPreferences() {
        ((EditText) findViewById(R.id.launcher_nickname)).setText(preferences.getNickname());
        bindSwitch(R.id.settings_hud, preferences.isHudEnabled(), preferences::setHudEnabled);
        bindSwitch(R.id.settings_gps, preferences.isGpsEnabled(), preferences::setGpsEnabled);
        bindSwitch(R.id.settings_voice, preferences.isVoiceChatEnabled(), preferences::setVoiceChatEnabled);
        bindSwitch(R.id.settings_android_keyboard, preferences.isAndroidKeyboardEnabled(),
                preferences::setAndroidKeyboardEnabled);
        bindSwitch(R.id.settings_fps_counter, preferences.isFpsCounterEnabled(), preferences::setFpsCounterEnabled);
        bindSwitch(R.id.settings_kill_feed, preferences.isKillFeedEnabled(), preferences::setKillFeedEnabled);
        bindSwitch(R.id.settings_auto_aim, preferences.isAutoAimEnabled(), preferences::setAutoAimEnabled);
        bindSwitch(R.id.settings_chat_timestamp, preferences.isChatTimestampEnabled(),
                preferences::setChatTimestampEnabled);
        bindSwitch(R.id.settings_chat_collapsed, preferences.isChatCollapsed(), preferences::setChatCollapsed);
        ((TextView) findViewById(R.id.settings_fps_limit)).setText(FPS_LABELS[preferences.getFpsMode().ordinal()]);
        bindChoice(R.id.settings_chat_messages_group, CHAT_MESSAGE_BUTTONS,
                Arrays.binarySearch(CHAT_MESSAGES, preferences.getChatMaxMessages()),
                index -> preferences.setChatMaxMessages(CHAT_MESSAGES[index]));
        bindChoice(R.id.settings_chat_preset_group, CHAT_PRESET_BUTTONS, preferences.getChatPreset().ordinal(),
                index -> preferences.setChatPreset(ChatPreset.values()[index]));
    }

    private void bindSwitch(int id, boolean checked, Consumer<Boolean> store) {
        CompoundButton view = findViewById(id);
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, value) -> {
            store.accept(value);
            writeSettings(null, null);
        });
    }

    private void bindChoice(int groupId, int[] buttons, int checkedIndex, IntConsumer store) {
        MaterialButtonToggleGroup group = findViewById(groupId);
        group.clearOnButtonCheckedListeners();
        group.check(buttons[checkedIndex]);
        group.addOnButtonCheckedListener((view, id, checked) -> {
            for (int index = 0; index < buttons.length; index++) {
                if (checked && buttons[index] == id) {
                    store.accept(index);
                    writeSettings(null, null);
                }
            }
        });
    }

    private void chooseFpsMode() {
        List<FpsMode> modes = FpsMode.supportedModes(DisplayRefreshRate.read(this));
        String[] labels = new String[modes.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = getString(FPS_LABELS[modes.get(index).ordinal()]);
        }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.launcher_setting_fps_limit)
                .setSingleChoiceItems(labels, modes.indexOf(preferences.getFpsMode()), (dialog, which) -> {
                    preferences.setFpsMode(modes.get(which));
                    ((TextView) findViewById(R.id.settings_fps_limit)).setText(labels[which]);
                    writeSettings(null, null);
                    dialog.dismiss();
                })
                .show();
    }

    private void confirmRestore() {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.launcher_settings_restore_title)
                .setMessage(R.string.launcher_settings_restore_message)
                .setNegativeButton(R.string.launcher_settings_restore_cancel, null)
                .setPositiveButton(R.string.launcher_settings_restore_confirm, (dialog, which) -> {
                    preferences.restoreSettingsDefaults();
                    showPreferences();
                    writeSettings(null, null);
                })
                .show();
    }

    /**
     * Writes settings.ini with the saved nickname on the settings worker; a null server keeps the
     * stored host and port. afterWrite, if any, runs on the UI thread once the write succeeded.
     */
    private void writeSettings(ServerEndpoint server, Runnable afterWrite) {
        String nickname = preferences.getNickname();
        settingsExecutor.execute(() -> {
            try {
                new SettingsIniRepository(this).writeManagedSettings(preferences, nickname, server);
                if (afterWrite != null) runOnUiThread(afterWrite);
            } catch (IOException e) {
                runOnUiThread(this::showSettingsSaveError);
            }
        });
    }

    private void showSettingsSaveError() {
        Toast.makeText(this, R.string.launcher_settings_save_error, Toast.LENGTH_LONG).show();
    }

    // ---- Servers: official and favourite servers, selection, status ----

    private void setUpServers() {
    }

    // ---- Game files: install, update, repair, recovery ----

    private void setUpGameFiles() {
    }

    // ---- App update, permissions and storage ----

    private void setUpAppUpdate() {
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
        if (saveNickname() == null) return;
        writeSettings(new SelectedServerRepository(this).getSelected().endpoint(), this::startGame);
    }

    private void startGame() {
        startActivity(new Intent(this, SAMP.class));
    }
}
