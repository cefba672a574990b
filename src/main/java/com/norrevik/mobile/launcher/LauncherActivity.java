/*
 * Runs the whole launcher screen: home with nickname and settings, the server lists, game-file
 * install and repair, app update, permissions, and the modified-data, AML and MonetLoader cards.
 * onCreate wires each section in turn and holds all network and disk work back until the terms are
 * accepted. Slow work goes to per-section executors or threads, and results come back through
 * onLauncherUi so they are dropped once the screen is going away. The game-files and update
 * sections share the Play button through two flags that refreshPlayEnabled combines. Play follows
 * a fixed chain: save the nickname, write settings.ini with the selected server, run the
 * modified-data quick scan, and only then open the game.
 */
package com.norrevik.mobile.launcher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norrevik.mobile.DistributionPolicy;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
import com.norrevik.mobile.launcher.download.GameDownloadProgress;
import com.norrevik.mobile.launcher.download.GameDownloadService;
import com.norrevik.mobile.launcher.download.GameManifestRepository;
import com.norrevik.mobile.launcher.download.InstallationStorage;
import com.norrevik.mobile.launcher.download.InstallationVerifier;
import com.norrevik.mobile.launcher.download.LauncherState;
import com.norrevik.mobile.launcher.download.LauncherStorageRecovery;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.legal.LegalAcceptancePolicy;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.launcher.legal.LegalDocuments;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataManager;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataMode;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPackageService;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataPreferences;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataQuickScanResult;
import com.norrevik.mobile.launcher.modifieddata.ModifiedDataRestoreAllService;
import com.norrevik.mobile.launcher.permission.AppPermissionManager.Permission;
import com.norrevik.mobile.launcher.permission.AppPermissionManager;
import com.norrevik.mobile.launcher.permission.AppPermissionPolicy.MicrophoneAction;
import com.norrevik.mobile.launcher.permission.AppPermissionPolicy;
import com.norrevik.mobile.launcher.permission.AppPermissionState;
import com.norrevik.mobile.launcher.permission.AppStorageAccess;
import com.norrevik.mobile.launcher.server.FavoriteServer;
import com.norrevik.mobile.launcher.server.FavoriteServersRepository;
import com.norrevik.mobile.launcher.server.OfficialServer;
import com.norrevik.mobile.launcher.server.OfficialServersRepository;
import com.norrevik.mobile.launcher.server.SampServerQuery;
import com.norrevik.mobile.launcher.server.SelectedServer;
import com.norrevik.mobile.launcher.server.SelectedServerRepository;
import com.norrevik.mobile.launcher.server.ServerEndpoint;
import com.norrevik.mobile.launcher.server.ServerEndpointValidator;
import com.norrevik.mobile.launcher.server.ServerStatus;
import com.norrevik.mobile.launcher.update.AppUpdateLocalVersion;
import com.norrevik.mobile.launcher.update.AppUpdateResult;
import com.norrevik.mobile.launcher.update.AppUpdateService;
import com.norrevik.mobile.launcher.update.AppUpdateState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The launcher screen the system opens. */
public class LauncherActivity extends AppCompatActivity {

    /**
     * setUpHome must come first because it creates preferences and animations, which later
     * sections and listeners use; the Play listener is attached before the terms gate, so Play's
     * own enabled state is what keeps it from running early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        setUpHome();
        setUpServers();
        setUpGameFiles();
        setUpAppUpdate();
        setUpModifiedData();
        setUpMonetLoader();
        findViewById(R.id.launcher_play).setOnClickListener(view -> play());
        // With current acceptance the fetches start at once; otherwise the gate blocks the screen
        // and starts the same work only after the user accepts.
        if (new LegalAcceptanceStore(this).isCurrent()) startAcceptedWork();
        else showLegalGate();
    }

    /** What fetches or asks at the start: only once the terms are accepted. */
    private void startAcceptedWork() {
        // The official tab is loaded first, matching the servers screen's default.
        loadServers(false);
        // A download already under way is shown by onResume instead of being checked again.
        if (!GameDownloadService.isRunning()) checkGameFiles();
        // false lets the update service decide whether to answer without a fresh check; the
        // settings button passes true.
        checkAppUpdate(false);
    }

    @Override
    protected void onResume() {
        // Each refresh covers something that can change while the launcher is in the background:
        // permissions changed in system settings, free space, a download progressing, and files
        // altered by the game or other apps.
        super.onResume();
        showPermissions();
        inspectStorage();
        // A running download is drawn from its latest progress straight away instead of waiting
        // for the next broadcast.
        if (GameDownloadService.isRunning()) showGameFiles(GameDownloadService.getLatestProgress());
        modifiedData.refresh();
        // The AML card is reinstalled here rather than in onCreate, so preference changes made
        // elsewhere show when the user returns.
        setUpAml();
        monetLoader.refresh();
    }

    /** The workers can finish after the launcher has closed: what they hand back then is dropped. */
    private void onLauncherUi(Runnable action) {
        runOnUiThread(() -> {
            // isFinishing covers the time between finish() and destruction, isDestroyed the time
            // after it; either way the views may no longer be on screen.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown rather than shutdownNow lets queued settings.ini writes finish, so a setting
        // changed just before closing is still written; the other workers are interrupted.
        settingsExecutor.shutdown();
        serversExecutor.shutdownNow();
        appUpdateService.shutdown();
        // Pairs with registerReceiver in setUpGameFiles; the receiver must not outlive the
        // activity.
        unregisterReceiver(gameFilesReceiver);
        gameFilesExecutor.shutdownNow();
        modifiedData.destroy();
        modifiedDataExecutor.shutdownNow();
        monetLoader.destroy();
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
    /**
     * Kept ascending because showPreferences finds the stored count with Arrays.binarySearch, and
     * in the same order as CHAT_MESSAGE_BUTTONS so one index serves both.
     */
    private static final int[] CHAT_MESSAGES = {5, 6, 8, 10, 12, 15};
    /**
     * Index i here is the button for CHAT_MESSAGES[i]; for example index 3 pairs settings_chat_10
     * with 10 messages.
     */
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
    /**
     * Created in setUpHome; every later section and listener reads or writes settings through this
     * one instance.
     */
    private LauncherPreferences preferences;
    private LauncherAnimations animations;
    /**
     * Starts at HOME to match the home item selected in setUpHome; navigate reads it to know which
     * view to animate away from.
     */
    private LauncherRoute route = LauncherRoute.of(LauncherDestination.HOME, null);

    /**
     * Wires navigation, the nickname field, settings categories and buttons, shows the stored
     * values at once, then queues the settings.ini work on the settings worker.
     */
    private void setUpHome() {
        preferences = new LauncherPreferences(this);
        animations = new LauncherAnimations(this);
        findViewById(R.id.nav_home).setOnClickListener(v -> navigate(LauncherDestination.HOME));
        findViewById(R.id.nav_servers).setOnClickListener(v -> navigate(LauncherDestination.SERVERS));
        findViewById(R.id.nav_settings).setOnClickListener(v -> navigate(LauncherDestination.SETTINGS));
        animations.selectNavigation(findViewById(R.id.nav_home), true);
        ((TextView) findViewById(R.id.launcher_version)).setText(LauncherVersionFormatter.format(
                AppUpdateLocalVersion.read(this).versionName, getString(R.string.launcher_version_prefix),
                getString(R.string.launcher_version_fallback)));
        ((EditText) findViewById(R.id.launcher_nickname)).setOnEditorActionListener((view, action, event) -> {
            // Saving on the keyboard action writes settings.ini only when the nickname was valid
            // and stored; returning false leaves the action unconsumed so the keyboard's own
            // handling still runs.
            if (saveNickname() != null) writeSettings(null, null);
            return false;
        });
        MaterialButtonToggleGroup categories = findViewById(R.id.settings_category_group);
        categories.addOnButtonCheckedListener((group, id, checked) -> {
            // Unchecked events are ignored, so only the newly checked category changes the visible
            // content.
            if (!checked) return;
            for (int[] category : SETTINGS_CATEGORIES) {
                findViewById(category[1]).setVisibility(category[0] == id ? View.VISIBLE : View.GONE);
            }
        });
        // Checked after the listener is attached, so the listener itself shows the game category's
        // content and hides the rest.
        categories.check(R.id.settings_category_game);
        // The group keeps its buttons to one line; this label takes two where the row is narrow.
        ((TextView) findViewById(R.id.settings_category_permissions)).setMaxLines(2);
        findViewById(R.id.settings_fps_limit).setOnClickListener(v -> chooseFpsMode());
        findViewById(R.id.settings_restore).setOnClickListener(v -> confirmRestore());
        findViewById(R.id.settings_legal_documents).setOnClickListener(v -> showLegalDocuments());
        // Values are shown right away; on a first run they are shown again once the worker has
        // imported the existing settings.ini.
        showPreferences();
        settingsExecutor.execute(() -> {
            try {
                SettingsIniRepository repository = new SettingsIniRepository(this);
                // On a first run the launcher's preferences are filled from settings.ini's managed
                // values before ensureSettings runs, so an existing game configuration is taken
                // over rather than overwritten by defaults.
                if (preferences.isFirstRun()) {
                    preferences.importFirstRunSettings(repository.readManagedSettings());
                    onLauncherUi(this::showPreferences);
                }
                // Queued on the single settings worker, so any writeSettings requested meanwhile
                // runs after this step.
                repository.ensureSettings(preferences);
            } catch (IOException e) {
                onLauncherUi(this::showSettingsSaveError);
            }
        });
    }

    private void showLegalGate() {
        View content = getLayoutInflater().inflate(R.layout.dialog_legal_gate, null);
        // setCancelable(false) keeps Back and outside taps from dismissing the gate; only Accept
        // or Exit close it.
        AlertDialog gate = new MaterialAlertDialogBuilder(this).setView(content).setCancelable(false).show();
        View accept = content.findViewById(R.id.legal_gate_accept);
        CompoundButton acknowledgement = content.findViewById(R.id.legal_gate_acknowledgement);
        // Accept's enabled state follows the acknowledgement box through LegalAcceptancePolicy, so
        // the rule lives in one place.
        acknowledgement.setOnCheckedChangeListener((box, checked) ->
                accept.setEnabled(LegalAcceptancePolicy.canContinue(checked)));
        linkLegalDocuments(content, R.id.legal_gate_terms_link, R.id.legal_gate_privacy_link);
        content.findViewById(R.id.legal_gate_exit).setOnClickListener(v -> {
            gate.dismiss();
            // Exit closes the launcher entirely, so no accepted-only work ever starts.
            finish();
        });
        accept.setOnClickListener(v -> {
            // A failed save keeps the gate open.
            if (new LegalAcceptanceStore(this).acceptCurrent(System.currentTimeMillis())) {
                gate.dismiss();
                // Fetches start only after the acceptance is stored, so a failed save never starts
                // them.
                startAcceptedWork();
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
        // ACTION_VIEW throws ActivityNotFoundException when no app can open the link, which
        // becomes a toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.legal_document_open_error, Toast.LENGTH_LONG).show();
        }
    }

    private void navigate(LauncherDestination destination) {
        LauncherDestination current = route.destination;
        // The route is replaced before animating, so a second tap during the animation starts from
        // the new destination.
        route = LauncherRoute.of(destination, null);
        // The slide direction comes from the enum ordinals: moving to a later LauncherDestination
        // animates forward, to an earlier one backward.
        animations.transition(findViewById(destinationView(current)),
                findViewById(destinationView(destination)), destination.ordinal() > current.ordinal(), null);
        // The item matching the destination is selected and the other two are cleared, so exactly
        // one of the three shows as current.
        animations.selectNavigation(findViewById(R.id.nav_home), destination == LauncherDestination.HOME);
        animations.selectNavigation(findViewById(R.id.nav_servers), destination == LauncherDestination.SERVERS);
        animations.selectNavigation(findViewById(R.id.nav_settings), destination == LauncherDestination.SETTINGS);
    }

    private static int destinationView(LauncherDestination destination) {
        if (destination == LauncherDestination.SERVERS) return R.id.launcher_servers_view;
        if (destination == LauncherDestination.SETTINGS) return R.id.launcher_settings_view;
        // Any destination other than SERVERS or SETTINGS maps to the home view.
        return R.id.launcher_home_view;
    }

    /** Saves the trimmed nickname and returns it; a blank one shows the error and gives null. */
    private String saveNickname() {
        String nickname = ((EditText) findViewById(R.id.launcher_nickname)).getText().toString().trim();
        // The error label is set on every call, so it disappears as soon as a non-blank nickname
        // is saved.
        findViewById(R.id.launcher_nickname_error).setVisibility(nickname.isEmpty() ? View.VISIBLE : View.GONE);
        if (nickname.isEmpty()) return null;
        // A failed store shows the save error and returns null, so Play and settings.ini writes
        // are skipped as for a blank name.
        if (!preferences.saveNickname(nickname)) {
            showSettingsSaveError();
            return null;
        }
        return nickname;
    }

    /** Shows the stored nickname and settings; listeners are set after the values, so this saves nothing. */
    private void showPreferences() {
        ((EditText) findViewById(R.id.launcher_nickname)).setText(preferences.getNickname());
        // Each switch writes its preference and then the whole settings.ini on change; bindSwitch
        // keeps the initial setChecked from doing that.
        bindSwitch(R.id.settings_hud, preferences.isHudEnabled(), preferences::setHudEnabled);
        bindSwitch(R.id.settings_gps, preferences.isGpsEnabled(), preferences::setGpsEnabled);
        // Turning voice chat on also asks for the microphone; turning it off only stores the
        // choice.
        bindSwitch(R.id.settings_voice, preferences.isVoiceChatEnabled(), enabled -> {
            preferences.setVoiceChatEnabled(enabled);
            // request() shows the system dialog only when AppPermissionPolicy says so.
            if (enabled) permissionManager.request(Permission.MICROPHONE, REQUEST_MICROPHONE);
        });
        bindSwitch(R.id.settings_android_keyboard, preferences.isAndroidKeyboardEnabled(),
                preferences::setAndroidKeyboardEnabled);
        bindSwitch(R.id.settings_fps_counter, preferences.isFpsCounterEnabled(), preferences::setFpsCounterEnabled);
        bindSwitch(R.id.settings_kill_feed, preferences.isKillFeedEnabled(), preferences::setKillFeedEnabled);
        bindSwitch(R.id.settings_auto_aim, preferences.isAutoAimEnabled(), preferences::setAutoAimEnabled);
        bindSwitch(R.id.settings_chat_timestamp, preferences.isChatTimestampEnabled(),
                preferences::setChatTimestampEnabled);
        bindSwitch(R.id.settings_chat_collapsed, preferences.isChatCollapsed(), preferences::setChatCollapsed);
        ((TextView) findViewById(R.id.settings_fps_limit)).setText(FPS_LABELS[preferences.getFpsMode().ordinal()]);
        // binarySearch maps the stored count to its button index; a stored 10 gives index 3 and
        // checks settings_chat_10.
        bindChoice(R.id.settings_chat_messages_group, CHAT_MESSAGE_BUTTONS,
                Arrays.binarySearch(CHAT_MESSAGES, preferences.getChatMaxMessages()),
                index -> preferences.setChatMaxMessages(CHAT_MESSAGES[index]));
        // ChatPreset's ordinal picks the button, and the listener maps an index back through
        // ChatPreset.values().
        bindChoice(R.id.settings_chat_preset_group, CHAT_PRESET_BUTTONS, preferences.getChatPreset().ordinal(),
                index -> preferences.setChatPreset(ChatPreset.values()[index]));
    }

    private void bindSwitch(int id, boolean checked, Consumer<Boolean> store) {
        CompoundButton view = findViewById(id);
        // The old listener is removed before setChecked, so showing a stored value neither stores
        // it again nor writes settings.ini; that is what lets showPreferences run again after an
        // import or restore.
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, value) -> {
            store.accept(value);
            writeSettings(null, null);
        });
    }

    private void bindChoice(int groupId, int[] buttons, int checkedIndex, IntConsumer store) {
        MaterialButtonToggleGroup group = findViewById(groupId);
        // Same order as bindSwitch: clear listeners, check the stored button, then listen, so the
        // initial check saves nothing.
        group.clearOnButtonCheckedListeners();
        group.check(buttons[checkedIndex]);
        group.addOnButtonCheckedListener((view, id, checked) -> {
            for (int index = 0; index < buttons.length; index++) {
                // A toggle group reports the old button as unchecked and the new one as checked;
                // only the checked event for a known button stores and writes, so one change
                // writes once.
                if (checked && buttons[index] == id) {
                    store.accept(index);
                    writeSettings(null, null);
                }
            }
        });
    }

    private void chooseFpsMode() {
        // Only modes the display's refresh rate allows are offered, and each label is looked up by
        // that mode's ordinal.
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
                    // Defaults are stored, redrawn without triggering the listeners, then written
                    // to settings.ini in a single write.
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
        // The nickname is read on the UI thread when the write is requested, so the write uses the
        // name saved just before it.
        String nickname = preferences.getNickname();
        settingsExecutor.execute(() -> {
            try {
                // A null server leaves the stored host and port as they are; Play passes the
                // selected server's endpoint instead.
                new SettingsIniRepository(this).writeManagedSettings(preferences, nickname, server);
                // afterWrite runs only when the write succeeded, so Play never continues to the
                // game with a settings.ini that failed to save.
                if (afterWrite != null) onLauncherUi(afterWrite);
            } catch (IOException e) {
                onLauncherUi(this::showSettingsSaveError);
            }
        });
    }

    private void showSettingsSaveError() {
        Toast.makeText(this, R.string.launcher_settings_save_error, Toast.LENGTH_LONG).show();
    }

    // ---- Servers: official and favourite servers, selection, status ----

    /** Runs the list loads and each server's status query, so one slow server holds no other. */
    private final ExecutorService serversExecutor = Executors.newCachedThreadPool();
    /**
     * Repositories for the bundled or remote official list, the current selection and the user's
     * favourites.
     */
    private OfficialServersRepository officialServers;
    private SelectedServerRepository selectedServers;
    private FavoriteServersRepository favoriteServers;
    /**
     * Remembers which tab is shown so Refresh reloads the same list.
     */
    private boolean showingFavorites;
    /** Counts the list loads, so a load that ends after a newer one began is dropped. */
    private int serversLoad;

    private void setUpServers() {
        officialServers = new OfficialServersRepository(this);
        selectedServers = new SelectedServerRepository(this);
        favoriteServers = new FavoriteServersRepository(this);
        findViewById(R.id.servers_tab_official).setOnClickListener(v -> loadServers(false));
        findViewById(R.id.servers_tab_favorites).setOnClickListener(v -> loadServers(true));
        // Refresh reloads whichever tab is current, using showingFavorites.
        findViewById(R.id.servers_refresh).setOnClickListener(v -> loadServers(showingFavorites));
        findViewById(R.id.servers_add).setOnClickListener(v -> editFavorite(null));
        findViewById(R.id.launcher_change_server).setOnClickListener(v -> navigate(LauncherDestination.SERVERS));
        // Shows the stored selection on the home card before any list is loaded.
        showSelectedServer();
    }

    private void showSelectedServer() {
        SelectedServer selected = selectedServers.getSelected();
        ((TextView) findViewById(R.id.launcher_selected_server_name)).setText(selected.name);
        ((TextView) findViewById(R.id.launcher_selected_server_endpoint))
                .setText(selected.endpoint().displayValue());
    }

    /** Official servers and favourites are both listed as the selection each would store. */
    private void loadServers(boolean favorites) {
        showingFavorites = favorites;
        // The counter is only changed and compared on the UI thread: with an official load as 1
        // and a favourites load as 2, if load 1 answers last its result is dropped because 1 is no
        // longer serversLoad.
        int load = ++serversLoad;
        findViewById(R.id.servers_add).setVisibility(favorites ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.servers_state)).setText(R.string.launcher_servers_loading);
        ((LinearLayout) findViewById(R.id.servers_list)).removeAllViews();
        serversExecutor.execute(() -> {
            List<SelectedServer> servers = new ArrayList<>();
            String state;
            // Favourites are read from local storage; an unreadable store yields an empty list and
            // the empty-list text.
            if (favorites) {
                try {
                    for (FavoriteServer favorite : favoriteServers.list()) {
                        servers.add(SelectedServer.fromFavorite(favorite));
                    }
                } catch (IOException ignored) {
                    // Unreadable favourites show as none.
                }
                // A non-empty favourites list shows no state text at all.
                state = servers.isEmpty() ? getString(R.string.launcher_servers_empty) : "";
            } else {
                // The state text reflects where the official list came from: REMOTE and CACHE each
                // have their own text, and any other source shows the third one.
                OfficialServersRepository.Result result = officialServers.fetch();
                for (OfficialServer server : result.servers) servers.add(SelectedServer.fromOfficial(server));
                state = getString(result.source == OfficialServersRepository.Source.REMOTE
                        ? R.string.launcher_servers_online
                        : result.source == OfficialServersRepository.Source.CACHE
                        ? R.string.launcher_servers_online_short : R.string.launcher_official_server);
            }
            onLauncherUi(() -> {
                // A result from a superseded load is dropped here, before it can touch the list.
                if (load != serversLoad) return;
                ((TextView) findViewById(R.id.servers_state)).setText(state);
                LinearLayout list = findViewById(R.id.servers_list);
                for (SelectedServer server : servers) list.addView(serverRow(server));
            });
        });
    }

    /** Tapping the row selects the server; its status fills in when the query answers. */
    private View serverRow(SelectedServer server) {
        // 12 dp converted to pixels; at density 2.0 this is 24 px of padding and a 12 px gap below
        // each row.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundResource(R.drawable.launcher_card_background);
        // Tapping only stores the selection and updates the home card; settings.ini gets the new
        // server when Play is pressed.
        row.setOnClickListener(v -> {
            selectedServers.select(server);
            showSelectedServer();
        });
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(server.name);
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setTextColor(ContextCompat.getColor(this, R.color.bpg_text_primary));
        details.addView(name);
        TextView status = new TextView(this);
        status.setText(server.endpoint().displayValue());
        status.setTextColor(ContextCompat.getColor(this, R.color.bpg_text_secondary));
        details.addView(status);
        // Zero width with weight 1 lets the name and status take whatever space the edit and
        // delete buttons leave.
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Only favourites can be edited or deleted; official rows have no buttons.
        if (SelectedServer.TYPE_FAVORITE.equals(server.type)) {
            row.addView(serverButton(R.string.launcher_server_edit, v -> editFavorite(server)));
            row.addView(serverButton(R.string.launcher_server_delete, v -> confirmRemoveFavorite(server)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding / 2;
        row.setLayoutParams(params);
        // Each row queries its own server on the cached pool, so one server that never answers
        // delays no other row.
        serversExecutor.execute(() -> {
            ServerStatus result = new SampServerQuery().query(server.endpoint());
            // Online shows players, maximum and ping; offline shows the query's error text after
            // the endpoint.
            String text = result.online
                    ? getString(R.string.launcher_servers_metrics, result.players, result.maxPlayers, result.pingMs)
                    : getString(R.string.launcher_servers_unavailable, result.error);
            // The endpoint stays in front of the status; a row already removed by a newer load
            // still gets the text but is no longer on screen.
            onLauncherUi(() -> status.setText(server.endpoint().displayValue() + " · " + text));
        });
        return row;
    }

    private MaterialButton serverButton(int label, View.OnClickListener listener) {
        // Built in code with the outlined Material style taken from its attribute, as no layout
        // defines these buttons.
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    /** Adds a favourite when favorite is null, else edits it; a refused entry keeps the dialog open. */
    private void editFavorite(@Nullable SelectedServer favorite) {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        fields.setPadding(padding, padding / 2, padding, 0);
        // Fields start empty when adding and filled with the favourite's values when editing.
        EditText host = favoriteField(fields, R.string.launcher_server_host_hint, favorite == null ? "" : favorite.host);
        EditText port = favoriteField(fields, R.string.launcher_server_port_hint,
                favorite == null ? "" : Integer.toString(favorite.port));
        // A numeric keyboard for the port; the text is still checked by ServerEndpointValidator.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText name = favoriteField(fields, R.string.launcher_server_name_hint, favorite == null ? "" : favorite.name);
        // The Save button gets a null listener here and its real one after show(), because the
        // builder's buttons always dismiss the dialog while a listener set on the shown button
        // does not.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(favorite == null ? R.string.launcher_server_add_title : R.string.launcher_server_edit_title)
                .setView(fields)
                .setNegativeButton(R.string.launcher_server_cancel, null)
                .setPositiveButton(R.string.launcher_server_save, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            ServerEndpoint endpoint;
            try {
                // Host and port are validated together; the validator's message for a bad value is
                // shown as is and the dialog stays open.
                endpoint = ServerEndpointValidator.parse(host.getText().toString(), port.getText().toString());
            } catch (IllegalArgumentException invalid) {
                Toast.makeText(this, invalid.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                FavoriteServer saved = favorite == null
                        ? favoriteServers.add(name.getText().toString(), endpoint)
                        : favoriteServers.update(favorite.id, name.getText().toString(), endpoint);
                // Only an edit can affect the current selection; a new favourite is never selected
                // yet.
                if (favorite != null) followSelectedFavorite(favorite, saved);
            } catch (IllegalArgumentException duplicate) {
                Toast.makeText(this, R.string.launcher_server_duplicate, Toast.LENGTH_SHORT).show();
                return;
            } catch (IOException error) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // The list reloads as favourites so the added or edited entry appears.
            loadServers(true);
        });
    }

    private EditText favoriteField(LinearLayout fields, int hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setSingleLine(true);
        fields.addView(field);
        return field;
    }

    private void confirmRemoveFavorite(SelectedServer favorite) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_server_remove_title)
                .setMessage(getString(R.string.launcher_server_remove_message, favorite.name))
                .setNegativeButton(R.string.launcher_server_cancel, null)
                .setPositiveButton(R.string.launcher_server_delete, (dialog, which) -> {
                    try {
                        // A failed removal shows the error and returns before the selection is
                        // touched or the list reloaded.
                        favoriteServers.remove(favorite.id);
                    } catch (IOException error) {
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Passing null tells followSelectedFavorite that the favourite is gone.
                    followSelectedFavorite(favorite, null);
                    loadServers(true);
                })
                .show();
    }

    /** When the favourite is the selected server, the selection follows its edit (saved) or removal (null). */
    private void followSelectedFavorite(SelectedServer favorite, @Nullable FavoriteServer saved) {
        SelectedServer selected = selectedServers.getSelected();
        // Both type and id must match, so an official server that shares an id with a favourite is
        // never affected.
        if (!SelectedServer.TYPE_FAVORITE.equals(selected.type) || !favorite.id.equals(selected.id)) return;
        // A removed selected favourite falls back to resetToBpg; an edited one is replaced by its
        // saved copy so the new host and port are used.
        if (saved == null) selectedServers.resetToBpg();
        else selectedServers.select(SelectedServer.fromFavorite(saved));
        showSelectedServer();
    }

    // ---- Game files: install, update, repair, recovery ----

    /**
     * Start of the text of ModifiedDataInstallGuard's RepairConfirmationRequiredException, which
     * the service publishes as a download error; the changed file's path follows it.
     */
    private static final String REPAIR_CONFIRMATION = "Repair confirmation required for ";
    /**
     * One worker, so a manifest check and a temporary-file reset never run at the same time.
     */
    private final ExecutorService gameFilesExecutor = Executors.newSingleThreadExecutor();
    /**
     * Turns each progress broadcast from GameDownloadService into a GameDownloadProgress; a
     * missing ETA becomes -1, which showGameFiles treats as unknown.
     */
    private final BroadcastReceiver gameFilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showGameFiles(new GameDownloadProgress(
                    LauncherState.valueOf(intent.getStringExtra(GameDownloadService.EXTRA_STATE)),
                    intent.getStringExtra(GameDownloadService.EXTRA_DETAIL),
                    intent.getLongExtra(GameDownloadService.EXTRA_COMPLETED, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_TOTAL, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_SPEED, 0L),
                    intent.getLongExtra(GameDownloadService.EXTRA_ETA, -1L),
                    intent.getStringExtra(GameDownloadService.EXTRA_ERROR)));
        }
    };
    private LauncherAnimations gameFilesAnimations;
    private TextView gameFilesStatus;
    private ProgressBar gameFilesProgress;
    private TextView gameFilesDetails;
    private MaterialButton gameFilesAction;
    private MaterialButton gameFilesRepair;

    private void setUpGameFiles() {
        gameFilesAnimations = new LauncherAnimations(this);
        gameFilesStatus = findViewById(R.id.launcher_status);
        gameFilesProgress = findViewById(R.id.launcher_download_progress);
        gameFilesDetails = findViewById(R.id.launcher_download_details);
        ViewGroup block = findViewById(R.id.launcher_install_block);
        // Both buttons are created in code and start hidden; showGameFiles decides their
        // visibility for every state.
        gameFilesAction = gameFilesButton(block);
        gameFilesRepair = gameFilesButton(block);
        gameFilesRepair.setText(R.string.launcher_repair_files);
        gameFilesRepair.setOnClickListener(view -> GameDownloadService.startOfficialRepair(this));
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered to this
        // receiver.
        registerReceiver(gameFilesReceiver, new IntentFilter(GameDownloadService.ACTION_PROGRESS),
                RECEIVER_NOT_EXPORTED);
    }

    /** Fetches the manifest and inspects the installed files on a worker thread. */
    private void checkGameFiles() {
        // CHECKING_FILES has no case of its own in gameFilesStatusText and shows the default
        // checking text.
        showGameFiles(gameFilesState(LauncherState.CHECKING_FILES));
        gameFilesExecutor.execute(() -> {
            GameManifestRepository.Result fetched;
            try {
                // Without a manifest nothing can be judged, so the NO_CONNECTION state's button
                // repeats this check instead of starting a download.
                fetched = new GameManifestRepository(this).fetch();
            } catch (IOException offline) {
                onLauncherUi(() -> showGameFiles(gameFilesState(LauncherState.NO_CONNECTION)));
                return;
            }
            GameManifest manifest = fetched.manifest;
            try {
                InstallationVerifier verifier = new InstallationVerifier(this);
                InstallationVerifier.Status status =
                        verifier.inspect(manifest, fetched.sha256).status;
                // Files already present but not yet recorded are checked in full; if they pass
                // they count as READY, otherwise as needing a download.
                if (status == InstallationVerifier.Status.ADOPTION_REQUIRED) {
                    onLauncherUi(() -> showGameFiles(
                            gameFilesState(LauncherState.ADOPTING_EXISTING_INSTALLATION)));
                    try {
                        verifier.adopt(manifest, fetched.sha256);
                        status = InstallationVerifier.Status.READY;
                    } catch (IOException invalid) {
                        // Files that fail the full hash check are downloaded again.
                        status = InstallationVerifier.Status.DOWNLOAD_REQUIRED;
                    }
                }
                if (status == InstallationVerifier.Status.READY) {
                    onLauncherUi(() -> showGameFiles(gameFilesState(LauncherState.READY)));
                    return;
                }
                // The space numbers are only shown to the user here; the download itself is
                // started from the dialog.
                long required = InstallationStorage.requiredFreeBytes(manifest);
                long available = InstallationStorage.availableBytes(GameRootProvider.get(this));
                onLauncherUi(() ->
                        askGameDownload(manifest.totalDownloadSize, required, available));
            } catch (IOException storage) {
                onLauncherUi(() ->
                        showGameFiles(gameFilesState(LauncherState.STORAGE_ACCESS_ERROR)));
            }
        });
    }

    private void askGameDownload(long download, long required, long available) {
        // Showing DOWNLOAD_REQUIRED first leaves the Download button visible if the dialog is
        // cancelled.
        showGameFiles(gameFilesState(LauncherState.DOWNLOAD_REQUIRED));
        gameFilesAnimations.animateDialog(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_download_confirmation_title)
                .setMessage(getString(R.string.launcher_download_confirmation,
                        Formatter.formatFileSize(this, download),
                        Formatter.formatFileSize(this, required),
                        Formatter.formatFileSize(this, available)))
                .setNegativeButton(R.string.launcher_download_cancel, null)
                .setPositiveButton(R.string.launcher_download_confirm,
                        (dialog, which) -> GameDownloadService.start(this))
                .show());
    }

    /** An install stopped before replacing a file the user changed: asks before replacing it. */
    private void askGameFilesRepair(String message) {
        gameFilesAnimations.animateDialog(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_repair_files)
                .setMessage(message)
                .setNegativeButton(R.string.launcher_download_cancel, null)
                .setPositiveButton(R.string.launcher_repair_files,
                        (dialog, which) -> GameDownloadService.start(this, true))
                .show());
    }

    /** The recovery-required state: drops the launcher's temporary files, then downloads again. */
    private void restartGameDownload() {
        // Runs on the game-files worker because deleting temporary files touches disk; the
        // download starts only after the reset succeeded.
        gameFilesExecutor.execute(() -> {
            try {
                LauncherStorageRecovery.resetTemporaryFiles(this);
                GameDownloadService.start(this);
            } catch (IOException inaccessible) {
                onLauncherUi(() ->
                        showGameFiles(gameFilesState(LauncherState.STORAGE_ACCESS_ERROR)));
            }
        });
    }

    /** Shows a state of the game files, its progress and its action; Play only while READY. */
    private void showGameFiles(GameDownloadProgress progress) {
        LauncherState state = progress.state;
        // The failure states are the ones after READY in LauncherState.
        boolean failed = state.compareTo(LauncherState.READY) > 0;
        // busy is every in-progress state, for example DOWNLOADING or CHECKING_FILES, and shows
        // the spinner; READY and DOWNLOAD_REQUIRED are waiting, not busy.
        boolean busy = !failed && state != LauncherState.READY
                && state != LauncherState.DOWNLOAD_REQUIRED;
        // A repair request is recognised by its message prefix; for "Repair confirmation required
        // for data/file.txt" the path "data/file.txt" is put into the status text.
        boolean repairAsked = state == LauncherState.DOWNLOAD_ERROR
                && progress.error.startsWith(REPAIR_CONFIRMATION);
        String text;
        if (repairAsked) {
            text = getString(R.string.launcher_status_repair_required,
                    progress.error.substring(REPAIR_CONFIRMATION.length()));
        } else if (state == LauncherState.INSUFFICIENT_SPACE) {
            // The detail is "required:available".
            String[] space = progress.detail.split(":");
            text = getString(R.string.launcher_status_space_error,
                    Formatter.formatFileSize(this, Long.parseLong(space[0])),
                    Formatter.formatFileSize(this, Long.parseLong(space[1])));
        } else {
            text = getString(gameFilesStatusText(state));
        }
        gameFilesAnimations.animateText(gameFilesStatus, text, ContextCompat.getColor(this, failed
                ? R.color.bpg_error
                : state == LauncherState.READY ? R.color.bpg_success : R.color.bpg_text_primary));
        gameFilesAnimations.animateVisibility(findViewById(R.id.launcher_status_progress), busy);
        // Bytes and speed are shown only when the total is known; a busy state with a total of 0
        // shows just the spinner.
        boolean counting = busy && progress.totalBytes > 0;
        gameFilesAnimations.animateVisibility(gameFilesProgress, counting);
        gameFilesAnimations.animateVisibility(gameFilesDetails, counting);
        if (counting) {
            gameFilesAnimations.animateProgress(gameFilesProgress, progress.percent());
            // Reads like "120 MB / 1.0 GB · 5.0 MB/s", with an ETA of 200 seconds adding " ·
            // 03:20".
            String details = Formatter.formatFileSize(this, progress.bytesCompleted) + " / "
                    + Formatter.formatFileSize(this, progress.totalBytes) + " · "
                    + Formatter.formatFileSize(this, progress.bytesPerSecond) + "/s";
            if (progress.etaSeconds >= 0) {
                details += " · " + DateUtils.formatElapsedTime(progress.etaSeconds);
            }
            gameFilesDetails.setText(details);
        }
        // Retry, which starts the download service, is the default for failures; the branches
        // below change the label or the action for states that need something else.
        int action = R.string.launcher_retry;
        View.OnClickListener onAction = view -> GameDownloadService.start(this);
        if (state == LauncherState.DOWNLOAD_REQUIRED) {
            action = R.string.launcher_download;
        } else if (state == LauncherState.NO_CONNECTION) {
            // NO_CONNECTION retries the manifest check rather than the download, since the
            // manifest was never fetched.
            onAction = view -> checkGameFiles();
        } else if (repairAsked) {
            onAction = view -> askGameFilesRepair(text);
        } else if (state == LauncherState.INSTALL_ERROR) {
            // INSTALL_ERROR is the recovery state: its button clears temporary files before
            // downloading again.
            action = R.string.launcher_restart_download;
            onAction = view -> restartGameDownload();
        }
        gameFilesAction.setText(action);
        gameFilesAction.setOnClickListener(onAction);
        // The main button appears for failures and for a needed download; Repair appears for
        // failures and when the files are ready.
        gameFilesAnimations.animateVisibility(gameFilesAction,
                failed || state == LauncherState.DOWNLOAD_REQUIRED);
        gameFilesAnimations.animateVisibility(gameFilesRepair, failed || state == LauncherState.READY);
        // Play is enabled only while READY and no update is required.
        gameFilesReady = state == LauncherState.READY;
        refreshPlayEnabled();
        // A repair request opens its confirmation at once; the main button lets the user open it
        // again after cancelling.
        if (repairAsked) askGameFilesRepair(text);
    }

    private static int gameFilesStatusText(LauncherState state) {
        switch (state) {
            case FETCHING_MANIFEST: return R.string.launcher_status_fetching;
            case ADOPTING_EXISTING_INSTALLATION: return R.string.launcher_status_adopting;
            case DOWNLOAD_REQUIRED: return R.string.launcher_status_download_required;
            case DOWNLOADING: return R.string.launcher_status_downloading;
            case VERIFYING_OBJECT: return R.string.launcher_status_verifying;
            case EXTRACTING_PACKAGE: return R.string.launcher_status_extracting;
            case ASSEMBLING_FILE: return R.string.launcher_status_assembling;
            case VALIDATING_INSTALLATION: return R.string.launcher_status_validating;
            case FINALIZING: return R.string.launcher_status_finalizing;
            case READY: return R.string.launcher_status_ready;
            case NO_CONNECTION: return R.string.launcher_status_no_connection;
            case STORAGE_ACCESS_ERROR: return R.string.launcher_status_storage_error;
            // A manifest error and a download error share one text.
            case MANIFEST_ERROR:
            case DOWNLOAD_ERROR: return R.string.launcher_status_download_error;
            case HASH_ERROR: return R.string.launcher_status_hash_error;
            case EXTRACTION_ERROR: return R.string.launcher_status_install_error;
            case INSTALL_ERROR: return R.string.launcher_status_recovery_required;
            // CHECKING_FILES and any state without its own case fall here.
            default: return R.string.launcher_status_checking;
        }
    }

    /**
     * A state with no detail, no byte counts and an ETA of -1, for states the launcher sets itself
     * rather than the download service.
     */
    private static GameDownloadProgress gameFilesState(LauncherState state) {
        return new GameDownloadProgress(state, "", 0L, 0L, 0L, -1L, "");
    }

    private MaterialButton gameFilesButton(ViewGroup block) {
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setAllCaps(false);
        button.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8 dp above each button, converted with the screen density.
        params.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        block.addView(button, params);
        return button;
    }

    // ---- App update, permissions and storage ----

    /** Non-zero: AppPermissionManager reads 0 as "no request pending". */
    private static final int REQUEST_MICROPHONE = 601;
    /**
     * Also non-zero, and different from REQUEST_MICROPHONE so each result is told apart.
     */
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
    private void setUpAppUpdate() {
        appUpdateService = new AppUpdateService(this);
        // The permission manager is created here but also used by the voice switch and onResume.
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
    }

    private void checkAppUpdate(boolean force) {
        ((TextView) findViewById(R.id.settings_update_status))
                .setText(R.string.launcher_update_status_checking);
        // The result arrives through a callback, so it is posted to the UI thread through
        // onLauncherUi before the views are touched.
        appUpdateService.check(force, result -> onLauncherUi(() -> showAppUpdate(result)));
    }

    private void showAppUpdate(AppUpdateResult result) {
        appUpdateResult = result;
        // The notice and button show both for an optional update and for any result that blocks
        // Play.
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
        // Play is refreshed only when the blocking state changes.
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
                // These two states assume the result carries a manifest, since the latest version
                // name is read from it.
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
                // Any other state reports the check as failed.
                return getString(R.string.launcher_update_status_failed);
        }
    }

    /** Only reachable while an update is shown, so appUpdateResult has its manifest. */
    private void openAppUpdate() {
        // When the distribution does not allow the app to update itself, a toast says so instead
        // of opening the APK link.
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
        // Both permissions use AppPermissionPolicy.microphoneAction: OPEN_SETTINGS sends the user
        // to app settings, anything else asks through the system dialog.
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
        // The button shows only when there is something to do: a request, or a settings visit for
        // a permission the system no longer asks for.
        button.setVisibility(action == MicrophoneAction.ALLOW
                || action == MicrophoneAction.OPEN_SETTINGS ? View.VISIBLE : View.GONE);
    }

    private void inspectStorage() {
        // A plain thread on each resume keeps the storage check off the UI thread; its result goes
        // through onLauncherUi.
        new Thread(() -> {
            AppStorageAccess.Result storage = AppStorageAccess.inspect(this);
            onLauncherUi(() -> {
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
        // Only a result that matches a request the manager made refreshes the permission texts.
        if (permissionManager.consumeResult(requestCode)) showPermissions();
    }

    // ---- Modified data ----

    private ModifiedDataUiIntegration modifiedData;
    /** One worker for the restore preview and the check before Play, so they never overlap. */
    private final ExecutorService modifiedDataExecutor = Executors.newSingleThreadExecutor();

    private void setUpModifiedData() {
        // The card is built and wired by BuildModifiedDataIntegration; this activity keeps the
        // returned handle for refresh and destroy.
        modifiedData = BuildModifiedDataIntegration.install(this, findViewById(R.id.settings_modified_data));
    }

    /**
     * Called by the card: a read-only scan, its restore-all preview, the user's confirmation, then
     * the official repair, which replaces the modified and missing official files.
     */
    public void requestOfficialFilesRestore() {
        // The scan and preview read the game folder, so they run on the modified-data worker and
        // show their dialog on the UI thread.
        modifiedDataExecutor.execute(() -> {
            try {
                ModifiedDataRestoreAllService.Preview preview = new ModifiedDataRestoreAllService()
                        .preview(new ModifiedDataManager(this).scanReadOnly());
                onLauncherUi(() -> {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.modified_data_restore_preview_title)
                            .setMessage(getString(R.string.modified_data_restore_preview_message,
                                    preview.officialFilesToRestore, preview.modifiedFilesToReplace,
                                    preview.missingFilesToDownload, preview.personalFilesPreserved,
                                    preview.additionalFilesPreserved))
                            .setNegativeButton(R.string.modified_data_cancel_action, null)
                            .setPositiveButton(R.string.modified_data_restore_confirm,
                                    (d, w) -> confirmOfficialFilesRestore())
                            .show();
                });
            } catch (IOException error) {
                // A failed scan shows an error instead of a preview, so the repair never starts
                // without one.
                onLauncherUi(() -> showModifiedDataError(R.string.modified_data_scan_error));
            }
        });
    }

    /** Personal and additional files are kept: the repair only replaces official ones. */
    private void confirmOfficialFilesRestore() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_restore_confirm_title)
                .setMessage(R.string.modified_data_restore_confirm_message)
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_restore_start, (d, w) -> {
                    // The repair runs in GameDownloadService, so its progress arrives through the
                    // game-files receiver.
                    GameDownloadService.startOfficialRepair(this);
                    Toast.makeText(this, R.string.modified_data_recovery_progress, Toast.LENGTH_LONG).show();
                })
                .show();
    }

    /**
     * Play goes through here: the quick scan holds the game back while a required file is missing,
     * a critical file is damaged or an operation was left pending, and warns of known changes in
     * official-only mode.
     */
    private void startGameAfterModifiedDataCheck() {
        // The scan runs on the same single worker as the restore preview, so Play's check never
        // reads files while a preview scan is running.
        modifiedDataExecutor.execute(() -> {
            try {
                ModifiedDataManager manager = new ModifiedDataManager(this);
                ModifiedDataQuickScanResult result = manager.quickScan();
                // Computed on the worker because the mode is read from preferences; changes in
                // other modes are allowed without a warning.
                boolean warnChanges = result.knownModified > 0
                        && new ModifiedDataPreferences(this).mode() == ModifiedDataMode.OFFICIAL_ONLY;
                onLauncherUi(() -> {
                    // The checks go in order: an interrupted operation first, then missing or
                    // damaged files, then the official-only warning, and only when none applies
                    // does the game start.
                    if (result.restorePending || result.repairPending || result.packageOperationPending) {
                        offerModifiedDataRecovery(manager, result.repairPending);
                    } else if (result.blocksGame()) {
                        // Missing required files are listed first, then invalid critical ones, one
                        // per line in the message.
                        List<String> files = new ArrayList<>(result.missingRequired);
                        files.addAll(result.invalidCritical);
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.modified_data_repair_required_title)
                                .setMessage(getString(R.string.modified_data_repair_required_message,
                                        TextUtils.join("\n", files)))
                                .setNegativeButton(R.string.modified_data_cancel_action, null)
                                .setPositiveButton(R.string.modified_data_restore_official,
                                        (d, w) -> GameDownloadService.startOfficialRepair(this))
                                .show();
                    } else if (warnChanges) {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.modified_data_changes_before_play_title)
                                .setMessage(getString(R.string.modified_data_changes_before_play_message,
                                        result.knownModified))
                                .setNegativeButton(R.string.modified_data_view_changes, (d, w) ->
                                        startActivity(new Intent(this, ModifiedDataChangesActivity.class)))
                                .setNeutralButton(R.string.modified_data_restore_official,
                                        (d, w) -> requestOfficialFilesRestore())
                                .setPositiveButton(R.string.modified_data_continue_play, (d, w) -> startGame())
                                .show();
                    } else {
                        startGame();
                    }
                });
            } catch (IOException error) {
                onLauncherUi(() -> showModifiedDataError(R.string.modified_data_scan_error));
            }
        });
    }

    /**
     * A restore or package operation cut short is finished or undone from its journal, then Play's
     * check runs again; a repair cut short is run again.
     */
    private void offerModifiedDataRecovery(ModifiedDataManager manager, boolean repairPending) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_data_recovery_required_title)
                .setMessage(R.string.modified_data_recovery_required_message)
                .setNegativeButton(R.string.modified_data_cancel_action, null)
                .setPositiveButton(R.string.modified_data_recovery_start, (d, w) -> modifiedDataExecutor.execute(() -> {
                    try {
                        // The restore is recovered before pending package operations, and both
                        // before any repair.
                        manager.restoreService().recoverPendingRestore();
                        new ModifiedDataPackageService(this, manager).recoverPending();
                        // Without a pending repair, Play's check runs again and can start the game
                        // once recovery leaves nothing pending.
                        if (!repairPending) {
                            onLauncherUi(this::startGameAfterModifiedDataCheck);
                            return;
                        }
                        // With a repair pending, the official repair is started instead and the
                        // game is not started from here.
                        GameDownloadService.startOfficialRepair(this);
                        onLauncherUi(() -> Toast.makeText(this, R.string.modified_data_recovery_progress,
                                Toast.LENGTH_LONG).show());
                    } catch (IOException error) {
                        onLauncherUi(() -> showModifiedDataError(R.string.modified_data_restore_error));
                    }
                }))
                .show();
    }

    private void showModifiedDataError(int message) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.modified_package_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.modified_data_done, null)
                .show();
    }

    // ---- AML mods ----

    /** Installs the AML card on every resume: it rebuilds the card from the preferences. */
    private void setUpAml() {
        // Rebuilt from scratch on each call, so it runs from onResume and not only once.
        BuildAmlLauncherIntegration.install(this, findViewById(R.id.settings_build_extensions));
    }

    // ---- MonetLoader scripts ----

    private MonetLoaderUiIntegration monetLoader;

    private void setUpMonetLoader() {
        // The returned handle is kept for refresh in onResume and destroy in onDestroy.
        monetLoader = BuildMonetLoaderIntegration.install(this, findViewById(R.id.settings_monetloader));
    }

    // ---- Play ----

    /** Set by the game-files section: Play needs the game's files ready. */
    private boolean gameFilesReady;
    /** Set by the app-update section: a required update holds Play back. */
    private boolean updateRequired;

    private void refreshPlayEnabled() {
        // Both flags start false, so Play is enabled once the game-files section reports READY and
        // stays disabled while a required update is known.
        findViewById(R.id.launcher_play).setEnabled(gameFilesReady && !updateRequired);
    }

    private void play() {
        // A blank or unsaved nickname stops Play here with its error shown.
        if (saveNickname() == null) return;
        // The current selection is read when Play is pressed, so the game starts with the server
        // chosen last.
        writeSettings(new SelectedServerRepository(this).getSelected().endpoint(),
                this::startGameAfterModifiedDataCheck);
    }

    private void startGame() {
        // Reached only through startGameAfterModifiedDataCheck, after settings.ini was written.
        startActivity(new Intent(this, SAMP.class));
    }
}
