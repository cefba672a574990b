/*
 * Helpers the manager screens use to build views in code without XML: an outlined Material button
 * from a string resource, a styled text view, full-width layout parameters and density-independent
 * sizes.
 */
package com.norrevik.mobile.launcher;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

/** The manager screens (packages, changes, AML, MonetLoader): the small views they build in code. */
public abstract class ManagerScreenActivity extends AppCompatActivity {
    protected MaterialButton outlined(int label) {
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        // The content description is copied from the resolved label text, so accessibility
        // services read the same words the button shows; setAllCaps(false) keeps the label's own
        // case.
        button.setText(label); button.setAllCaps(false); button.setContentDescription(button.getText()); return button;
    }
    protected TextView text(String value, int sizeSp, boolean bold, int color) {
        TextView result = new TextView(this); result.setText(value); result.setTextSize(sizeSp);
        // color is a color resource id, resolved through ContextCompat, not an ARGB value.
        result.setTextColor(ContextCompat.getColor(this, color));
        if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return result;
    }
    protected static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Rounds value times screen density to pixels, e.g. 16 dp at density 1.5 gives 24 px.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
