/*
 * Holds a destination and a trimmed item id, checked by the of() factory. Only NEWS_DETAIL
 * requires a valid id; other destinations accept any id, and null becomes empty.
 */
package com.norrevik.mobile.launcher;

/** Immutable navigation target. */
public final class LauncherRoute {
    public final LauncherDestination destination;
    public final String itemId;

    private LauncherRoute(LauncherDestination destination, String itemId) {
        this.destination = destination;
        this.itemId = itemId;
    }

    public static LauncherRoute of(LauncherDestination destination, String itemId) {
        if (destination == null) throw new IllegalArgumentException("Destination is required");
        String normalized = itemId == null ? "" : itemId.trim();
        if (destination == LauncherDestination.NEWS_DETAIL && !isValidItemId(normalized)) {
            throw new IllegalArgumentException("NEWS_DETAIL requires a valid item id");
        }
        return new LauncherRoute(destination, normalized);
    }

    /** Prevents path separators, NUL, control characters and unbounded ids. */
    public static boolean isValidItemId(String value) {
        // At most 80 characters, starting with a letter or digit. For example, "news-12.v2"
        // passes, and ".hidden" fails because of its first character.
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}");
    }
}
