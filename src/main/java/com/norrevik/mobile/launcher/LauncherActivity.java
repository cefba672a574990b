package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
        serversExecutor.shutdownNow();
        super.onDestroy();
    }

    // ---- Home: terms gate, navigation, nickname, game settings, version ----

    private void setUpHome() {
    }

    // ---- Servers: official and favourite servers, selection, status ----

    /** Runs the list loads and each server's status query, so one slow server holds no other. */
    private final ExecutorService serversExecutor = Executors.newCachedThreadPool();
    private OfficialServersRepository officialServers;
    private SelectedServerRepository selectedServers;
    private FavoriteServersRepository favoriteServers;
    private boolean showingFavorites;
    /** Counts the list loads, so a load that ends after a newer one began is dropped. */
    private int serversLoad;

    private void setUpServers() {
        officialServers = new OfficialServersRepository(this);
        selectedServers = new SelectedServerRepository(this);
        favoriteServers = new FavoriteServersRepository(this);
        findViewById(R.id.servers_tab_official).setOnClickListener(v -> loadServers(false));
        findViewById(R.id.servers_tab_favorites).setOnClickListener(v -> loadServers(true));
        findViewById(R.id.servers_refresh).setOnClickListener(v -> loadServers(showingFavorites));
        findViewById(R.id.servers_add).setOnClickListener(v -> editFavorite(null));
        findViewById(R.id.launcher_change_server).setOnClickListener(v -> {
            findViewById(R.id.launcher_home_view).setVisibility(View.GONE);
            findViewById(R.id.launcher_settings_view).setVisibility(View.GONE);
            findViewById(R.id.launcher_servers_view).setVisibility(View.VISIBLE);
        });
        showSelectedServer();
        loadServers(false);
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
        int load = ++serversLoad;
        findViewById(R.id.servers_add).setVisibility(favorites ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.servers_state)).setText(R.string.launcher_servers_loading);
        ((LinearLayout) findViewById(R.id.servers_list)).removeAllViews();
        serversExecutor.execute(() -> {
            List<SelectedServer> servers = new ArrayList<>();
            String state;
            if (favorites) {
                try {
                    for (FavoriteServer favorite : favoriteServers.list()) {
                        servers.add(SelectedServer.fromFavorite(favorite));
                    }
                } catch (IOException ignored) {
                    // Unreadable favourites show as none.
                }
                state = servers.isEmpty() ? getString(R.string.launcher_servers_empty) : "";
            } else {
                OfficialServersRepository.Result result = officialServers.fetch();
                for (OfficialServer server : result.servers) servers.add(SelectedServer.fromOfficial(server));
                state = getString(result.source == OfficialServersRepository.Source.REMOTE
                        ? R.string.launcher_servers_online
                        : result.source == OfficialServersRepository.Source.CACHE
                        ? R.string.launcher_servers_online_short : R.string.launcher_official_server);
            }
            runOnUiThread(() -> {
                if (load != serversLoad || isDestroyed()) return;
                ((TextView) findViewById(R.id.servers_state)).setText(state);
                LinearLayout list = findViewById(R.id.servers_list);
                for (SelectedServer server : servers) list.addView(serverRow(server));
            });
        });
    }

    /** Tapping the row selects the server; its status fills in when the query answers. */
    private View serverRow(SelectedServer server) {
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundResource(R.drawable.launcher_card_background);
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
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (SelectedServer.TYPE_FAVORITE.equals(server.type)) {
            row.addView(serverButton(R.string.launcher_server_edit, v -> editFavorite(server)));
            row.addView(serverButton(R.string.launcher_server_delete, v -> confirmRemoveFavorite(server)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding / 2;
        row.setLayoutParams(params);
        serversExecutor.execute(() -> {
            ServerStatus result = new SampServerQuery().query(server.endpoint());
            String text = result.online
                    ? getString(R.string.launcher_servers_metrics, result.players, result.maxPlayers, result.pingMs)
                    : getString(R.string.launcher_servers_unavailable, result.error);
            runOnUiThread(() -> status.setText(server.endpoint().displayValue() + " · " + text));
        });
        return row;
    }

    private MaterialButton serverButton(int label, View.OnClickListener listener) {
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
        EditText host = favoriteField(fields, R.string.launcher_server_host_hint, favorite == null ? "" : favorite.host);
        EditText port = favoriteField(fields, R.string.launcher_server_port_hint,
                favorite == null ? "" : Integer.toString(favorite.port));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText name = favoriteField(fields, R.string.launcher_server_name_hint, favorite == null ? "" : favorite.name);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(favorite == null ? R.string.launcher_server_add_title : R.string.launcher_server_edit_title)
                .setView(fields)
                .setNegativeButton(R.string.launcher_server_cancel, null)
                .setPositiveButton(R.string.launcher_server_save, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            ServerEndpoint endpoint;
            try {
                endpoint = ServerEndpointValidator.parse(host.getText().toString(), port.getText().toString());
            } catch (IllegalArgumentException invalid) {
                Toast.makeText(this, invalid.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                FavoriteServer saved = favorite == null
                        ? favoriteServers.add(name.getText().toString(), endpoint)
                        : favoriteServers.update(favorite.id, name.getText().toString(), endpoint);
                if (favorite != null) followSelectedFavorite(favorite, saved);
            } catch (IllegalArgumentException duplicate) {
                Toast.makeText(this, R.string.launcher_server_duplicate, Toast.LENGTH_SHORT).show();
                return;
            } catch (IOException error) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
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
                        favoriteServers.remove(favorite.id);
                    } catch (IOException error) {
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    followSelectedFavorite(favorite, null);
                    loadServers(true);
                })
                .show();
    }

    /** When the favourite is the selected server, the selection follows its edit (saved) or removal (null). */
    private void followSelectedFavorite(SelectedServer favorite, @Nullable FavoriteServer saved) {
        SelectedServer selected = selectedServers.getSelected();
        if (!SelectedServer.TYPE_FAVORITE.equals(selected.type) || !favorite.id.equals(selected.id)) return;
        if (saved == null) selectedServers.resetToBpg();
        else selectedServers.select(SelectedServer.fromFavorite(saved));
        showSelectedServer();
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
        startGame();
    }

    private void startGame() {
        startActivity(new Intent(this, SAMP.class));
    }
}
