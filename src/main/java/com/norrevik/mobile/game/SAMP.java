/*
 * Stand-in for the game activity. The game itself runs in its native engine (libgtasa.so,
 * libsamp.so), which is not part of this tree: this screen only says so and holds the game's text
 * input. What joins the project is real: the class name that ModifiedDataGameplayState looks for,
 * the Back handling of CustomEditText and the MonetLoader start and end of the game session.
 */
package com.norrevik.mobile.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrevik.mobile.game.aml.AmlBootstrap;
import com.norrevik.mobile.game.monetloader.MonetLoaderBootstrap;
import com.norrevik.mobile.launcher.other.CustomEditText;

public class SAMP extends Activity {

    private CustomEditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmlBootstrap.start(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView engine = new TextView(this);
        engine.setText("Jogo em execução (motor nativo)");
        root.addView(engine);
        input = new CustomEditText(this, null);
        input.SetBackListener(this);
        root.addView(input);
        setContentView(root);
        MonetLoaderBootstrap.start(this);
    }

    @Override
    protected void onDestroy() {
        MonetLoaderBootstrap.endGameSession();
        super.onDestroy();
    }

    /** Back pressed in the game's text input: closes the input instead of leaving the game. */
    public void onEventBackPressed() {
        input.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
