/*
 * Decides whether a notification should be shown by storing, per hashed semantic id, the hashed
 * content fingerprint and the time it was first stored, in a private SharedPreferences file.
 * shouldDisplay prunes old and excess entries, rejects a payload whose fingerprint matches the
 * stored one, and otherwise records it and prunes again to keep the cap.
 */
package com.norrevik.mobile.launcher.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Stores a small local idempotency cache for the last displayed notifications. */
public final class RecentNotificationRepository {
  private static final String NAME = "bpg_recent_notifications";
  private static final long EXPIRATION_MS = TimeUnit.DAYS.toMillis(7);
  private static final int MAX_ENTRIES = 100;
  private final SharedPreferences preferences;

  public RecentNotificationRepository(Context context) {
    preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  public synchronized boolean shouldDisplay(BpgNotificationPayload payload) {
    long now = System.currentTimeMillis();
    prune(now);
    String key = encode(payload.semanticId());
    String fingerprint = encode(payload.contentFingerprint());
    String stored = preferences.getString(key, "");
    // The trailing "|" means a fingerprint that is only a prefix of the stored one does not match.
    // A hit leaves the stored time unchanged, so expiry counts from the first display.
    if (stored.startsWith(fingerprint + "|")) return false;
    preferences.edit().putString(key, fingerprint + "|" + now).apply();
    prune(now);
    return true;
  }

  /**
   * Drops entries with no readable positive timestamp or older than seven days, then removes the
   * oldest until at most 100 remain; with 103 live entries, the first 3 after sorting are removed.
   */
  private void prune(long now) {
    List<Entry> entries = new ArrayList<>();
    SharedPreferences.Editor editor = preferences.edit();
    for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
      String value = String.valueOf(item.getValue());
      int separator = value.lastIndexOf('|');
      long timestamp = parseLong(separator < 0 ? "" : value.substring(separator + 1));
      if (timestamp <= 0L || now - timestamp > EXPIRATION_MS) {
        editor.remove(item.getKey());
      } else {
        entries.add(new Entry(item.getKey(), timestamp));
      }
    }
    entries.sort(Comparator.comparingLong(item -> item.timestamp));
    for (int i = 0; i < entries.size() - MAX_ENTRIES; i++) editor.remove(entries.get(i).key);
    editor.apply();
  }

  private static long parseLong(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException exception) {
      return 0L;
    }
  }

  private static String encode(String value) {
    // Hash in hex followed by length in hex: "ab" gives c21 and 2, so c212.
    return Integer.toHexString(value.hashCode()) + Integer.toHexString(value.length());
  }

  private static final class Entry {
    final String key;
    final long timestamp;

    Entry(String key, long timestamp) {
      this.key = key;
      this.timestamp = timestamp;
    }
  }
}
