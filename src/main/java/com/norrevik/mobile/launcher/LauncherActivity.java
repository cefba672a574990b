package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.SAMP;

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
        monetLoader.refresh();
    }

    @Override
    protected void onDestroy() {
        monetLoader.destroy();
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

    private void setUpAppUpdate() {
    }

    // ---- Modified data ----

    private void setUpModifiedData() {
    }

    // ---- AML mods ----

    private void setUpAml() {
    }

    // ---- MonetLoader scripts ----

    private MonetLoaderUiIntegration monetLoader;

    private void setUpMonetLoader() {
        monetLoader = BuildMonetLoaderIntegration.install(this, findViewById(R.id.settings_monetloader));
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
