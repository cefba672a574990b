/*
 * Three chat presets that share one canonical position and size and differ only in font scale,
 * each stored under a preference string equal to its name. The from methods turn a stored string,
 * a stored rectangle or a font scale back into a preset, and each falls back to STANDARD when
 * nothing matches.
 */
package com.norrevik.mobile.launcher;

public enum ChatPreset {
    SMALL("SMALL", 0.84F),
    STANDARD("STANDARD", 1.0F),
    LARGE("LARGE", 1.14F);

    public static final float CANONICAL_POS_X = 250.0F;
    public static final float CANONICAL_POS_Y = 20.0F;
    public static final float CANONICAL_SIZE_X = 1400.0F;
    public static final float CANONICAL_SIZE_Y = 280.0F;

    public final String preferenceValue;
    public final float posX;
    public final float posY;
    public final float sizeX;
    public final float sizeY;
    public final float fontScale;

    ChatPreset(String preferenceValue, float fontScale) {
        this.preferenceValue = preferenceValue;
        this.posX = CANONICAL_POS_X;
        this.posY = CANONICAL_POS_Y;
        this.sizeX = CANONICAL_SIZE_X;
        this.sizeY = CANONICAL_SIZE_Y;
        this.fontScale = fontScale;
    }

    /**
     * Exact, case-sensitive match; null or unknown strings give STANDARD.
     */
    public static ChatPreset fromPreference(String value) {
        for (ChatPreset preset : values()) {
            if (preset.preferenceValue.equals(value)) {
                return preset;
            }
        }
        return STANDARD;
    }

    public static ChatPreset fromDimensions(float posX, float posY, float sizeX, float sizeY) {
        if (close(325.0F, posX) && close(25.0F, posY) && close(900.0F, sizeX) && close(170.0F, sizeY)) {
            return SMALL;
        }
        if (close(CANONICAL_POS_X, posX) && close(CANONICAL_POS_Y, posY)
                && close(CANONICAL_SIZE_X, sizeX) && close(CANONICAL_SIZE_Y, sizeY)) {
            return LARGE;
        }
        return STANDARD;
    }

    public static ChatPreset fromFontScale(float fontScale) {
        for (ChatPreset preset : values()) {
            if (close(preset.fontScale, fontScale)) {
                return preset;
            }
        }
        return STANDARD;
    }

    /**
     * The 0.01 tolerance absorbs float rounding in stored values, so fromFontScale(1.139F) gives
     * LARGE while 1.12F matches nothing and falls back to STANDARD.
     */
    private static boolean close(float a, float b) {
        return Math.abs(a - b) < 0.01F;
    }
}
