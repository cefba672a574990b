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
        findViewById(R.id.launcher_play).setOnClickListener(view -> play());
    }

    private void play() {
        startActivity(new Intent(this, SAMP.class));
    }
}
