package com.norrevik.mobile.launcher.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.norrevik.mobile.game.SAMP;

public class CustomEditText extends EditText {

    private Context mContext;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void SetBackListener(Context context) {
        mContext = context;
    }

    /**
     * Consumes Back before the IME sees it and forwards it once a press, on its key-up; mContext
     * must be a SAMP or the cast throws ClassCastException.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) ((SAMP) mContext).onEventBackPressed();
            return true;
        }
        return false;
    }
}
