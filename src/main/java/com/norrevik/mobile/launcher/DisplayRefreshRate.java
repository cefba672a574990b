/*
 * Reads the default display's refresh rate in Hz and returns the 60 fallback when there is no
 * window manager or display or the rate is NaN, infinite or below 30; values above 120 pass
 * through unclamped.
 */
package com.norrevik.mobile.launcher;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayRefreshRate {
    private DisplayRefreshRate() {
    }

    public static float read(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager == null ? null : manager.getDefaultDisplay();
        if (display == null) {
            return FpsMode.FALLBACK_FPS;
        }
        float refreshRate = display.getRefreshRate();
        return Float.isNaN(refreshRate) || Float.isInfinite(refreshRate) || refreshRate < FpsMode.MIN_FPS
                ? FpsMode.FALLBACK_FPS
                : refreshRate;
    }
}
