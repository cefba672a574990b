/*
 * Runs the launcher's view animations under one on/off switch, which is read once at construction
 * from the system animator duration scale. When the switch is off, each method moves its views
 * straight to their end state; when it is on, it runs ViewPropertyAnimator or ObjectAnimator
 * animations. Two weak-keyed maps remember the ObjectAnimators for progress bars and loading
 * pulses, so later calls and cancelTree can stop them. Most methods call cancel on the view first,
 * so an earlier animation or pending end action cannot overwrite the new state.
 */
package com.norrevik.mobile.launcher;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/** Shared animation policy for the launcher surface. */
final class LauncherAnimations {
    /**
     * Durations in milliseconds: MICRO is for short fades and settle-backs, STATE is for
     * visibility, progress and enabled changes, and SCREEN is for entering and incoming screens.
     */
    private static final long MICRO_DURATION = 130L;
    private static final long STATE_DURATION = 220L;
    private static final long SCREEN_DURATION = 260L;
    private final Interpolator fastOutSlowIn;
    private final Interpolator linearOutSlowIn;
    /**
     * Fixed for the life of this instance, so a change to the system setting takes effect only
     * when a new instance is built.
     */
    private final boolean enabled;
    /**
     * Keyed by the animated view, so animateProgress can cancel the previous tween on the same bar
     * before starting the next one.
     */
    private final Map<ProgressBar, ObjectAnimator> progressAnimators = new WeakHashMap<>();
    private final Map<View, ObjectAnimator> loadingAnimators = new WeakHashMap<>();

    LauncherAnimations(Context context) {
        enabled = animationsEnabled(context);
        fastOutSlowIn = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.fast_out_slow_in);
        linearOutSlowIn = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.linear_out_slow_in);
    }

    boolean isEnabled() { return enabled; }

    /**
     * Only views that are already VISIBLE take part. The view fades in from alpha 0 while sliding
     * back from translationY to 0. For example, staggerChildren passes 10dp and a delay of 48 ms
     * per child index.
     */
    void enter(View view, float translationY, long delay) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        cancel(view);
        if (!enabled) { reset(view); return; }
        view.setAlpha(0f);
        view.setTranslationY(translationY);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay)
                .setDuration(SCREEN_DURATION).setInterpolator(linearOutSlowIn).start();
    }

    /**
     * Falls back to an instant swap when animations are off, when there is no outgoing view, when
     * the same view is passed for both, or when the outgoing view is hidden. In that case afterIn
     * is posted rather than run inline, so it runs later in both paths.
     */
    void transition(View outgoing, View incoming, boolean forward, Runnable afterIn) {
        if (incoming == null) return;
        if (!enabled || outgoing == null || outgoing == incoming
                || outgoing.getVisibility() != View.VISIBLE) {
            if (outgoing != null && outgoing != incoming) outgoing.setVisibility(View.GONE);
            incoming.setVisibility(View.VISIBLE);
            reset(incoming);
            if (afterIn != null) incoming.post(afterIn);
            return;
        }
        cancel(outgoing);
        cancel(incoming);
        // At density 2.0 this is 28px. Going forward, the incoming view starts at +28 and the
        // outgoing view slides to -14 while it fades out.
        float distance = dp(incoming, 14);
        incoming.setVisibility(View.VISIBLE);
        incoming.setAlpha(0f);
        incoming.setTranslationX(forward ? distance : -distance);
        outgoing.animate().alpha(0f).translationX(forward ? -distance * 0.5f : distance * 0.5f)
                .setDuration(150L).setInterpolator(fastOutSlowIn).withEndAction(() -> {
                    // The outgoing view is hidden and reset only after its 150 ms fade, so it is
                    // at identity transform when it is shown again.
                    outgoing.setVisibility(View.GONE);
                    reset(outgoing);
                }).start();
        incoming.animate().alpha(1f).translationX(0f).setDuration(SCREEN_DURATION)
                .setInterpolator(linearOutSlowIn).withEndAction(() -> {
                    reset(incoming);
                    if (afterIn != null) afterIn.run();
                }).start();
    }

    /**
     * Only the first maxChildren children are considered. Hidden children are skipped but still
     * use up their index, so the child at index 3 waits 144 ms whether or not the earlier children
     * are visible.
     */
    void staggerChildren(ViewGroup parent, int maxChildren) {
        if (parent == null || parent.getVisibility() != View.VISIBLE) return;
        int count = Math.min(parent.getChildCount(), maxChildren);
        for (int index = 0; index < count; index++) {
            View child = parent.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) enter(child, dp(child, 10), 48L * index);
        }
    }

    /**
     * Shows the view by fading in over STATE_DURATION and hides it by fading out over
     * MICRO_DURATION. The hide is animated only when the view is currently VISIBLE.
     */
    void animateVisibility(View view, boolean visible) {
        if (view == null) return;
        cancel(view);
        if (!enabled) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            reset(view);
            return;
        }
        if (visible) {
            // A view that was fading out had its fade cancelled above and has alpha below 1, so it
            // falls through and fades in again from 0.
            if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) return;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(STATE_DURATION)
                    .setInterpolator(linearOutSlowIn).start();
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(MICRO_DURATION)
                    .setInterpolator(fastOutSlowIn).withEndAction(() -> {
                        view.setVisibility(View.GONE);
                        // Alpha goes back to 1 once the view is GONE, so the view is not left
                        // transparent when it is shown again.
                        view.setAlpha(1f);
                    }).start();
        }
    }

    void animateText(TextView view, CharSequence value, int color) {
        if (view == null) return;
        // A null value never short-circuits.
        if (value != null && value.toString().contentEquals(view.getText())
                && view.getCurrentTextColor() == color) {
            // A swap still pending from an earlier call would put its older text in place.
            cancel(view);
            view.setAlpha(1f);
            return;
        }
        cancel(view);
        if (!enabled || view.getVisibility() != View.VISIBLE) {
            view.setText(value);
            view.setTextColor(color);
            return;
        }
        // The text and color change while the view is at alpha 0: a 90 ms fade-out, then the swap,
        // then a fade-in over MICRO_DURATION.
        view.animate().alpha(0f).setDuration(90L)
                .setInterpolator(fastOutSlowIn).withEndAction(() -> {
                    view.setText(value);
                    view.setTextColor(color);
                    view.animate().alpha(1f).setDuration(MICRO_DURATION)
                            .setInterpolator(linearOutSlowIn).start();
                }).start();
    }

    void animateProgress(ProgressBar progress, int targetValue) {
        if (progress == null) return;
        ObjectAnimator previous = progressAnimators.remove(progress);
        if (previous != null) previous.cancel();
        // Clamps into the range 0 to max. With max 100, a target of 140 becomes 100 and a target
        // of -5 becomes 0.
        int clamped = Math.max(0, Math.min(progress.getMax(), targetValue));
        if (!enabled || progress.getVisibility() != View.VISIBLE) {
            progress.setProgress(clamped);
            return;
        }
        // Starts from the bar's current progress, so a tween that was cancelled part way continues
        // from where it stopped. The "progress" property name is resolved to setProgress(int).
        ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress",
                progress.getProgress(), clamped);
        animation.setDuration(STATE_DURATION);
        animation.setInterpolator(fastOutSlowIn);
        progressAnimators.put(progress, animation);
        animation.start();
    }

    /**
     * Replaces any touch listener already on the view. Returning false leaves click handling to
     * the view. Disabled views are not scaled, and nothing is installed when animations are off.
     */
    void installPressScale(View view) {
        if (view == null || !enabled) return;
        view.setOnTouchListener((target, event) -> {
            if (!target.isEnabled()) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                target.animate().scaleX(0.97f).scaleY(0.97f).setDuration(100L)
                        .setInterpolator(fastOutSlowIn).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(MICRO_DURATION)
                        .setInterpolator(fastOutSlowIn).start();
            }
            return false;
        });
    }

    void runAfterPress(View view, Runnable action) {
        if (!enabled) { action.run(); return; }
        // The 110 ms delay outlasts the 100 ms press-down scale. When animations are off, the
        // action runs synchronously instead.
        view.postDelayed(action, 110L);
    }

    void selectNavigation(View item, boolean selected) {
        if (item == null) return;
        // The selected state is always applied, but the pulse to 1.06x and back plays only when
        // the item changes from unselected to selected.
        boolean changed = item.isSelected() != selected;
        item.setSelected(selected);
        if (!enabled || !changed || !selected) return;
        cancel(item);
        item.animate().scaleX(1.06f).scaleY(1.06f).alpha(1f)
                .setDuration(100L).setInterpolator(linearOutSlowIn).withEndAction(() ->
                        item.animate().scaleX(1f).scaleY(1f).setDuration(MICRO_DURATION)
                                .setInterpolator(fastOutSlowIn).start()).start();
    }

    void animateEnabled(View view, boolean value) {
        if (view == null) return;
        // The enabled flag is always set. The lift from alpha 0.72 and 3dp lower plays only when
        // the view goes from disabled to enabled; every other case resets the view.
        boolean changed = view.isEnabled() != value;
        cancel(view);
        view.setEnabled(value);
        if (!enabled || !changed || !value) { reset(view); return; }
        view.setAlpha(0.72f);
        view.setTranslationY(dp(view, 3));
        view.animate().alpha(1f).translationY(0f).setDuration(STATE_DURATION)
                .setInterpolator(linearOutSlowIn).start();
    }

    void animateDialog(Dialog dialog) {
        // The decor view fades in and grows from 96% to full size over 210 ms. Nothing happens if
        // the dialog has no window.
        if (!enabled || dialog == null || dialog.getWindow() == null) return;
        View decor = dialog.getWindow().getDecorView();
        decor.setAlpha(0f);
        decor.setScaleX(0.96f);
        decor.setScaleY(0.96f);
        decor.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(210L)
                .setInterpolator(linearOutSlowIn).start();
    }

    void startLoadingPulse(View view) {
        // Stopping first means a view never carries two pulses, and it also restores alpha 1 when
        // the guard below returns early.
        stopLoadingPulse(view);
        if (view == null || !enabled || view.getVisibility() != View.VISIBLE) return;
        // Alpha moves between 0.48 and 0.78 for 760 ms each way and repeats until stopLoadingPulse
        // or cancelTree is called.
        ObjectAnimator pulse = ObjectAnimator.ofFloat(view, View.ALPHA, 0.48f, 0.78f);
        pulse.setDuration(760L);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setInterpolator(fastOutSlowIn);
        loadingAnimators.put(view, pulse);
        pulse.start();
    }

    void stopLoadingPulse(View view) {
        if (view == null) return;
        ObjectAnimator pulse = loadingAnimators.remove(view);
        if (pulse != null) pulse.cancel();
        view.setAlpha(1f);
    }

    /**
     * The remove callback runs as the end action after a 170 ms fade, shrink and 6dp lift. A
     * cancel on this view before then drops that end action, so remove would not run. When
     * animations are off, remove runs immediately.
     */
    void removeItem(View view, Runnable remove) {
        if (view == null || !enabled) { remove.run(); return; }
        cancel(view);
        view.animate().alpha(0f).scaleY(0.86f).translationY(-dp(view, 6))
                .setDuration(170L).setInterpolator(fastOutSlowIn)
                .withEndAction(remove).start();
    }

    /**
     * Walks the view and its descendants depth-first and stops pulses, tracked progress tweens and
     * property animations. Only the pulse stop restores alpha; translation and scale keep their
     * current values.
     */
    void cancelTree(View view) {
        if (view == null) return;
        stopLoadingPulse(view);
        if (view instanceof ProgressBar) {
            ObjectAnimator progress = progressAnimators.remove(view);
            if (progress != null) progress.cancel();
        }
        cancel(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                cancelTree(group.getChildAt(index));
            }
        }
    }

    private static void cancel(View view) {
        // The listener and end action are cleared before cancel, so a cancelled animation's end
        // code does not run.
        view.animate().setListener(null).withEndAction(null).cancel();
    }

    private static void reset(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    private static float dp(View view, int value) {
        // Converts dp to pixels; for example, 14 at density 2.0 gives 28.
        return value * view.getResources().getDisplayMetrics().density;
    }

    /**
     * A scale of 0 means the user turned animator durations off. A missing value counts as 1, and
     * a SecurityException counts as enabled.
     */
    private static boolean animationsEnabled(Context context) {
        try {
            float scale = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale > 0f;
        } catch (SecurityException ignored) {
            return true;
        }
    }
}
