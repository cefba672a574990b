/*
 * Builds the MonetLoader settings card inside a launcher view group and keeps it in step with
 * stored preferences. install clears the host and hands it to a Controller. The Controller creates
 * the views, reads MonetLoaderPreferences, binds them and wires the switch and three buttons. It
 * is returned as a MonetLoaderUiIntegration so the caller can later call refresh and destroy. bind
 * copies preferences into the views and then starts refresh, which counts script records on a
 * background thread and posts the numbers back to the UI thread; the shared binding flag keeps
 * programmatic switch changes from being handled as user input.
 */
package com.norrevik.mobile.launcher;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.norrevik.mobile.R;
import com.norrevik.mobile.game.monetloader.MonetLoaderManagerActivity;
import com.norrevik.mobile.game.monetloader.MonetLoaderPreferencePolicy;
import com.norrevik.mobile.game.monetloader.MonetLoaderPreferences;
import com.norrevik.mobile.game.monetloader.MonetLoaderScriptRecord;
import com.norrevik.mobile.game.monetloader.MonetLoaderScriptRepository;
import com.norrevik.mobile.game.monetloader.MonetLoaderScriptState;
import com.norrevik.mobile.game.monetloader.MonetLoaderStartupContext;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BuildMonetLoaderIntegration {
    private BuildMonetLoaderIntegration() {
    }

    /**
     * Empties the host first, so calling this again on the same host replaces the card instead of
     * stacking a second one; the returned Controller already has its views and listeners in place.
     */
    static MonetLoaderUiIntegration install(LauncherActivity activity, ViewGroup host) {
        host.removeAllViews();
        host.setVisibility(View.VISIBLE);
        Controller controller = new Controller(activity, host);
        controller.install();
        return controller;
    }

    /**
     * View fields and preferences stay null until install runs, which is why refresh checks state
     * before touching any view.
     */
    private static final class Controller implements MonetLoaderUiIntegration {
        private final LauncherActivity activity;
        private final ViewGroup host;
        /**
         * A single worker thread, so overlapping refresh calls run their repository scans one
         * after another rather than in parallel.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private MonetLoaderPreferences preferences;
        private SwitchMaterial enabled;
        private TextView state;
        private TextView count;
        // Suppresses the switch listener while the UI is updated programmatically.
        private boolean binding;

        Controller(LauncherActivity activity, ViewGroup host) {
            this.activity = activity;
            this.host = host;
        }

        /**
         * Preferences must exist before bind reads them, and bind runs before the switch listener
         * is attached, so the initial setChecked cannot reach the listener.
         */
        void install() {
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(20), dp(16), dp(20), dp(16));
            panel.setBackgroundResource(R.drawable.launcher_card_background);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            panelParams.topMargin = dp(16);
            host.addView(panel, panelParams);

            panel.addView(text(R.string.monetloader_settings_title, 18, true, R.color.bpg_text_primary));
            panel.addView(text(R.string.monetloader_settings_description, 13, false,
                    R.color.bpg_text_secondary), marginTop(4));
            enabled = new SwitchMaterial(activity);
            enabled.setText(R.string.monetloader_settings_switch);
            enabled.setTextColor(ContextCompat.getColor(activity, R.color.bpg_text_primary));
            enabled.setContentDescription(enabled.getText());
            enabled.setMinHeight(dp(48));
            panel.addView(enabled, marginTop(8));

            state = text(R.string.monetloader_state_disabled, 14, true, R.color.bpg_text_secondary);
            count = text(R.string.monetloader_count_loading, 13, false, R.color.bpg_text_secondary);
            panel.addView(state, marginTop(4));
            panel.addView(count, marginTop(4));

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.VERTICAL);
            actions.setGravity(Gravity.END);
            panel.addView(actions, marginTop(12));
            MaterialButton manage = button(R.string.monetloader_manage);
            MaterialButton importScript = button(R.string.monetloader_import);
            MaterialButton safeStart = button(R.string.monetloader_safe_start);
            actions.addView(manage, buttonParams(0));
            actions.addView(importScript, buttonParams(8));
            actions.addView(safeStart, buttonParams(8));

            preferences = new MonetLoaderPreferences(activity);
            bind();
            enabled.setOnCheckedChangeListener((button, checked) -> {
                if (binding) {
                    return;
                }
                // Turning the switch on without current consent flips it back off under the
                // binding flag, so the listener ignores that change, then asks for consent; the
                // stored enabled value is not touched here.
                if (checked && !preferences.hasCurrentConsent()) {
                    binding = true;
                    button.setChecked(false);
                    binding = false;
                    confirmConsent();
                    return;
                }
                // If saving fails, bind resets the switch and state text from what preferences
                // report, so the screen does not show a value that was not stored.
                if (!preferences.setEnabled(checked)) {
                    bind();
                    Toast.makeText(activity, R.string.launcher_settings_save_error,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                bind();
                Toast.makeText(activity, R.string.monetloader_restart,
                        Toast.LENGTH_SHORT).show();
            });
            manage.setOnClickListener(view -> openManager(false));
            importScript.setOnClickListener(view -> openManager(true));
            safeStart.setOnClickListener(view -> {
                // The game is started only if the request to skip Lua on the next launch was
                // saved.
                if (!preferences.requestSkipLuaForNextLaunch()) {
                    Toast.makeText(activity, R.string.launcher_settings_save_error,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, R.string.monetloader_safe_start_description,
                        Toast.LENGTH_SHORT).show();
                // Clicks the launcher's play button for the user only when it exists and is
                // enabled; otherwise the stored request waits for the next launch.
                View play = activity.findViewById(R.id.launcher_play);
                if (play != null && play.isEnabled()) {
                    play.performClick();
                }
            });
        }

        /**
         * Only the positive button acts, and enabling runs only if granting consent returned true.
         * If either call returns false, or the dialog is cancelled, nothing is shown and the
         * switch keeps the unchecked state the listener gave it.
         */
        private void confirmConsent() {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.monetloader_global_consent_title)
                    .setMessage(R.string.monetloader_global_consent_message)
                    .setNegativeButton(R.string.monetloader_cancel, null)
                    .setPositiveButton(R.string.monetloader_global_consent_accept,
                            (dialog, option) -> {
                                if (preferences.grantConsent() && preferences.setEnabled(true)) {
                                    bind();
                                    Toast.makeText(activity, R.string.monetloader_restart,
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .show();
        }

        private void openManager(boolean importRequested) {
            Intent intent = new Intent(activity, MonetLoaderManagerActivity.class);
            // Manage and import open the same activity and differ only in this boolean extra.
            intent.putExtra("monetloader.open_import", importRequested);
            activity.startActivity(intent);
        }

        /**
         * On an unsupported primary ABI the switch is hidden and forced unchecked, and the state
         * reads unavailable whatever is stored; otherwise both follow preferences.isEnabled().
         * refresh is started last so the count follows the new state.
         */
        private void bind() {
            binding = true;
            boolean supported = isSupported();
            enabled.setVisibility(supported ? View.VISIBLE : View.GONE);
            enabled.setChecked(supported && preferences.isEnabled());
            state.setText(!supported
                    ? R.string.monetloader_state_unavailable
                    : preferences.isEnabled()
                    ? R.string.monetloader_state_enabled
                    : R.string.monetloader_state_disabled);
            binding = false;
            refresh();
        }

        @Override
        public void refresh() {
            // A refresh through the interface before install has built the views does nothing.
            if (state == null) {
                return;
            }
            if (!isSupported()) {
                count.setText(R.string.monetloader_unavailable_description);
                return;
            }
            // The loading text shows at once; the worker replaces it with the final count.
            count.setText(R.string.monetloader_count_loading);
            executor.execute(() -> {
                try {
                    int indexed = 0;
                    int runnableApprovals = 0;
                    // synchronize runs on the executor thread, off the UI thread, and records that
                    // are not indexed are skipped entirely.
                    for (MonetLoaderScriptRecord record
                            : new MonetLoaderScriptRepository(activity).synchronize().records) {
                        if (!record.isIndexed()) {
                            continue;
                        }
                        indexed++;
                        // Three indexed records, one enabled and LOADED, one enabled and ERROR,
                        // and one not enabled, give 3 indexed and 2 approved.
                        if (record.enabled && (record.state == MonetLoaderScriptState.ENABLED
                                || record.state == MonetLoaderScriptState.LOADED
                                || record.state == MonetLoaderScriptState.ERROR)) {
                            runnableApprovals++;
                        }
                    }
                    // Copied into effectively final locals because the loop counters change and
                    // cannot be captured by the lambda.
                    int indexedCount = indexed;
                    int approvedCount = runnableApprovals;
                    activity.runOnUiThread(() -> {
                        // The result can arrive while the activity is closing, so the view updates
                        // are dropped then.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        count.setText(activity.getString(R.string.monetloader_count,
                                indexedCount, approvedCount));
                        // This can overwrite the enabled or disabled text that bind set when the
                        // startup context reports an incomplete start.
                        if (MonetLoaderStartupContext.hasIncomplete(activity)) {
                            state.setText(R.string.monetloader_state_problem);
                        }
                    });
                } catch (IOException failure) {
                    // A repository failure marks both lines as a problem instead of leaving the
                    // loading text on screen.
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        state.setText(R.string.monetloader_state_problem);
                        count.setText(R.string.monetloader_index_error);
                    });
                }
            });
        }

        @Override
        public void destroy() {
            // shutdownNow interrupts a scan in progress and drops queued refreshes.
            executor.shutdownNow();
        }

        private boolean isSupported() {
            // Only the first entry of SUPPORTED_ABIS is checked; an empty array passes an empty
            // string to the policy.
            String[] abis = Build.SUPPORTED_ABIS;
            String primary = abis.length == 0 ? "" : abis[0];
            return MonetLoaderPreferencePolicy.isSupportedAbi(primary);
        }

        private MaterialButton button(int textResource) {
            MaterialButton button = new MaterialButton(activity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(textResource);
            button.setAllCaps(false);
            button.setContentDescription(button.getText());
            return button;
        }

        private TextView text(int textResource, int size, boolean bold, int colorResource) {
            return text(activity.getString(textResource), size, bold, colorResource);
        }

        private TextView text(String value, int size, boolean bold, int colorResource) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(ContextCompat.getColor(activity, colorResource));
            if (bold) {
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            return view;
        }

        private LinearLayout.LayoutParams marginTop(int dp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(dp);
            return params;
        }

        private LinearLayout.LayoutParams buttonParams(int topDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
            params.topMargin = dp(topDp);
            return params;
        }

        private int dp(int value) {
            // Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44 and dp(4)
            // gives 11.
            float density = activity.getResources().getDisplayMetrics().density;
            return Math.round(value * density);
        }
    }
}
