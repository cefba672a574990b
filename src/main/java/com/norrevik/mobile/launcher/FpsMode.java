/*
 * Frame-rate choices, each with its stored preference string and a fixed rate, AUTO holding 0 and
 * taking the display's rate instead. Stored strings, older integer limits and raw refresh rates
 * all become a mode or a rate between 30 and 120, with 60 as the fallback.
 */
package com.norrevik.mobile.launcher;

import java.util.ArrayList;
import java.util.List;

public enum FpsMode {
    AUTO("AUTO", 0),
    FPS_30("30", 30),
    FPS_60("60", 60),
    FPS_90("90", 90),
    FPS_120("120", 120);

    public static final int MIN_FPS = 30;
    public static final int MAX_FPS = 120;
    public static final int FALLBACK_FPS = 60;

    public final String preferenceValue;
    private final int configuredFps;

    FpsMode(String preferenceValue, int configuredFps) {
        this.preferenceValue = preferenceValue;
        this.configuredFps = configuredFps;
    }

    public int configuredFps() {
        return configuredFps;
    }

    public static FpsMode fromPreference(String value) {
        if (value == null || value.trim().isEmpty()) {
            return AUTO;
        }
        // Matching ignores case and surrounding spaces and also accepts enum-style names: " 90 "
        // and "fps_90" both give FPS_90, blank gives AUTO, and an unknown value such as "75" gives
        // FPS_60.
        String trimmed = value.trim();
        for (FpsMode mode : values()) {
            if (mode.preferenceValue.equalsIgnoreCase(trimmed)) {
                return mode;
            }
        }
        if ("FPS_30".equalsIgnoreCase(trimmed)) {
            return FPS_30;
        }
        if ("FPS_60".equalsIgnoreCase(trimmed)) {
            return FPS_60;
        }
        if ("FPS_90".equalsIgnoreCase(trimmed)) {
            return FPS_90;
        }
        if ("FPS_120".equalsIgnoreCase(trimmed)) {
            return FPS_120;
        }
        return FPS_60;
    }

    public static FpsMode fromLegacyLimit(int storedFps) {
        switch (storedFps) {
            case 30:
                return FPS_30;
            case 60:
                return FPS_60;
            case 90:
                return FPS_90;
            case 120:
                return FPS_120;
            default:
                return FPS_60;
        }
    }

    public static int normalizeRefreshRate(float valueHz) {
        // Rates below 30 fall back to 60 rather than being raised, while high ones are capped: 25
        // gives 60, 59.94 gives 60 and 144 gives 120.
        if (Float.isNaN(valueHz) || Float.isInfinite(valueHz) || valueHz < MIN_FPS) {
            return FALLBACK_FPS;
        }
        int rounded = Math.round(valueHz);
        return Math.max(MIN_FPS, Math.min(MAX_FPS, rounded));
    }

    public int resolveEffectiveFps(float deviceRefreshRate) {
        if (this == AUTO) {
            return normalizeRefreshRate(deviceRefreshRate);
        }
        return configuredFps;
    }

    /**
     * AUTO and the fixed modes the display can reach.
     */
    public static List<FpsMode> supportedModes(float refreshRate) {
        List<FpsMode> modes = new ArrayList<>();
        for (FpsMode mode : values()) {
            // With a 90 Hz display this keeps AUTO, 30, 60 and 90 and drops 120.
            if (mode == AUTO || mode.configuredFps <= normalizeRefreshRate(refreshRate)) {
                modes.add(mode);
            }
        }
        return modes;
    }
}
