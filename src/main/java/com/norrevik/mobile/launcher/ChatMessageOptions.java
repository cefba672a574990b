/*
 * Maps an int setting to one of the allowed values 5, 6, 8, 10, 12 or 15; anything else, such as 7
 * or 0, becomes 6.
 */
package com.norrevik.mobile.launcher;

final class ChatMessageOptions {
    private static final int DEFAULT = 6;
    private static final int[] ALLOWED = {5, 6, 8, 10, 12, 15};

    private ChatMessageOptions() {
    }

    static int normalize(int value) {
        for (int allowed : ALLOWED) {
            if (value == allowed) {
                return value;
            }
        }
        return DEFAULT;
    }
}
