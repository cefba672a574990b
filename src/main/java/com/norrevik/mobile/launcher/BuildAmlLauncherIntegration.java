/*
 * Builds the launcher card that switches the AML mod loader on or off, starts the game once in
 * safe mode, and opens the mod manager. install either empties and hides the host, when the
 * distribution policy forbids external plugins or AML is not available, or rebuilds the whole card
 * from one AmlPreferences instance. The toggle, the status text and the button listeners all read
 * and write that instance. Each listener checks the boolean result of a preferences write, then
 * either rolls the switch back or shows a save-error toast. After a successful retry, install runs
 * again on the same host, so the card is rebuilt from the stored state.
 */
package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norrevik.mobile.DistributionPolicy;
import com.norrevik.mobile.R;
import com.norrevik.mobile.game.aml.AmlAvailability;
import com.norrevik.mobile.game.aml.AmlModManagerActivity;
import com.norrevik.mobile.game.aml.AmlPreferences;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

final class BuildAmlLauncherIntegration {
    private BuildAmlLauncherIntegration() {}

    /**
     * Creates and attaches views, so it must run on the UI thread. It clears host first, so a
     * repeat call replaces the old card instead of adding a second one. The listeners capture
     * activity, host and the preferences created below.
     */
    static void install(LauncherActivity activity, ViewGroup host) {
        if (!DistributionPolicy.allowsExternalAmlPlugins()
                || AmlAvailability.get(activity) != AmlAvailability.State.AVAILABLE) {
            // Clearing before hiding removes any card left by an earlier call that found AML
            // available.
            host.removeAllViews();
            host.setVisibility(View.GONE);
            return;
        }
        AmlPreferences preferences = new AmlPreferences(activity);
        host.removeAllViews();
        host.setVisibility(View.VISIBLE);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16));
        card.setBackgroundResource(R.drawable.launcher_card_background);
        // The card gets FrameLayout params with a 16 dp top margin above it.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(activity, 16);
        card.setLayoutParams(cardParams);
        host.addView(card);
        card.addView(text(activity, R.string.aml_settings_title, 18, true, R.color.bpg_text_primary));
        card.addView(text(activity, R.string.aml_settings_warning, 13, false, R.color.bpg_warning));
        SwitchMaterial toggle = new SwitchMaterial(activity);
        toggle.setText(R.string.aml_settings_switch);
        toggle.setTextColor(ContextCompat.getColor(activity, R.color.bpg_text_primary));
        toggle.setTextSize(15);
        toggle.setContentDescription(toggle.getText());
        // Set before the change listener is attached below, so showing the saved state does not
        // save anything or open the consent dialog.
        toggle.setChecked(preferences.isEnabled());
        toggle.setMinHeight(dp(activity, 48));
        card.addView(toggle, matchWrap());
        // A pending recovery takes priority over the enabled flag. Otherwise the text shows
        // enabled or disabled.
        TextView statusView = text(activity, preferences.isRecoveryRequired() ? R.string.aml_state_problem
                : preferences.isEnabled() ? R.string.aml_state_enabled : R.string.aml_state_disabled,
                13, true, R.color.bpg_text_secondary);
        card.addView(statusView, marginTop(activity, 4));
        card.addView(text(activity, R.string.aml_settings_description, 13, false, R.color.bpg_text_secondary));
        if (preferences.isRecoveryRequired()) {
            String suspect = preferences.possibleFailedMod();
            // A null or empty suspect falls back to the localized unknown-mod label, which is then
            // formatted into the incomplete-startup message.
            String localizedSuspect = suspect == null || suspect.isEmpty()
                    ? activity.getString(R.string.aml_unknown_mod) : suspect;
            TextView recovery = text(activity, activity.getString(R.string.aml_incomplete_startup,
                    localizedSuspect), 13, false, R.color.bpg_warning);
            LinearLayout.LayoutParams recoveryParams = matchWrap();
            recoveryParams.topMargin = dp(activity, 10);
            card.addView(recovery, recoveryParams);
            MaterialButton retry = outlinedButton(activity, R.string.aml_retry_with_mods);
            retry.setOnClickListener(v -> {
                // The card is rebuilt by re-entering install only when the retry is stored. That
                // drops this recovery block if isRecoveryRequired now returns false. On failure
                // nothing visible changes.
                if (preferences.retryWithMods()) {
                    Toast.makeText(activity, R.string.aml_retry_with_mods_ready, Toast.LENGTH_SHORT).show();
                    install(activity, host);
                }
            });
            // The retry button has a fixed 240 by 46 dp size instead of full width.
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                    dp(activity, 240), dp(activity, 46));
            retryParams.topMargin = dp(activity, 8);
            card.addView(retry, retryParams);
        }
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(android.view.Gravity.END);
        LinearLayout.LayoutParams actionsParams = matchWrap();
        actionsParams.topMargin = dp(activity, 12);
        card.addView(actions, actionsParams);
        MaterialButton safeStart = outlinedButton(activity, R.string.aml_safe_start);
        MaterialButton manage = outlinedButton(activity, R.string.aml_manage);
        MaterialButton importButton = outlinedButton(activity, R.string.aml_import);
        actions.addView(safeStart, stackedButtonParams(activity, 0));
        actions.addView(manage, stackedButtonParams(activity, 8));
        actions.addView(importButton, stackedButtonParams(activity, 8));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            // Enabling without consent for the current release first turns the switch back off.
            // That setChecked call re-enters this listener with checked false and runs the disable
            // path below.
            if (checked && !preferences.hasCurrentReleaseConsent()) {
                button.setChecked(false);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.aml_global_consent_title)
                        .setMessage(R.string.aml_global_consent_message)
                        .setNegativeButton(R.string.aml_external_cancel, null)
                        .setPositiveButton(R.string.aml_global_consent_accept, (dialog, which) -> {
                            // && short-circuits, so enabling is tried only after consent was
                            // stored. If either write fails, the switch stays off and no message
                            // appears. setChecked(true) re-enters this listener, and with consent
                            // now present it takes the normal enable path.
                            if (preferences.grantReleaseConsent() && preferences.setEnabled(true)) {
                                button.setChecked(true);
                                statusView.setText(R.string.aml_state_enabled);
                                Toast.makeText(activity, R.string.aml_settings_restart,
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
                return;
            }
            // On a failed write, the switch is flipped back and the status is recomputed from
            // stored state, with the same priority as when the card was built.
            if (!preferences.setEnabled(checked)) {
                button.setChecked(!checked);
                statusView.setText(preferences.isRecoveryRequired() ? R.string.aml_state_problem
                        : preferences.isEnabled() ? R.string.aml_state_enabled : R.string.aml_state_disabled);
                Toast.makeText(activity, R.string.launcher_settings_save_error, Toast.LENGTH_LONG).show();
                return;
            }
            statusView.setText(checked ? R.string.aml_state_enabled : R.string.aml_state_disabled);
            Toast.makeText(activity, R.string.aml_settings_restart, Toast.LENGTH_SHORT).show();
        });
        safeStart.setOnClickListener(v -> {
            // A false result means the one-time safe-mode request was not stored, so no launch is
            // attempted.
            if (!preferences.requestSafeModeOnce()) {
                Toast.makeText(activity, R.string.launcher_settings_save_error, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(activity, R.string.aml_safe_start_description, Toast.LENGTH_SHORT).show();
            // Starts the game by clicking the activity's play view. This is skipped when that view
            // is missing or disabled.
            View play = activity.findViewById(R.id.launcher_play);
            if (play != null && play.isEnabled()) play.performClick();
        });
        manage.setOnClickListener(v -> activity.startActivity(new Intent(activity, AmlModManagerActivity.class)));
        // Opens the same screen as manage, but with the extra aml.open_import set to true.
        importButton.setOnClickListener(v -> activity.startActivity(new Intent(activity, AmlModManagerActivity.class)
                .putExtra("aml.open_import", true)));
    }

    /**
     * Outlined Material button that keeps the string's own casing. Its content description is the
     * resolved label.
     */
    private static MaterialButton outlinedButton(LauncherActivity activity, int text) {
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setContentDescription(button.getText());
        return button;
    }

    /**
     * Full width and 48 dp tall. topMargin is given in dp, so 8 becomes 16 px at density 2.0.
     */
    private static LinearLayout.LayoutParams stackedButtonParams(LauncherActivity activity, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
        params.topMargin = dp(activity, topMargin);
        return params;
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    private static TextView text(LauncherActivity activity, int res, int sp, boolean bold, int color) {
        return text(activity, activity.getString(res), sp, bold, color);
    }

    private static TextView text(LauncherActivity activity, String value, int sp, boolean bold, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(activity, color));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams marginTop(LauncherActivity activity, int dp) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = dp(activity, dp);
        return params;
    }

    /**
     * Scales dp by display density and rounds to nearest. For example, 20 dp at density 2.625 is
     * 52.5, which rounds to 53 px.
     */
    private static int dp(LauncherActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
