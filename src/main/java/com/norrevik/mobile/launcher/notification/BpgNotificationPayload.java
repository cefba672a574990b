package com.norrevik.mobile.launcher.notification;

import java.util.Map;

/** One push message as the launcher shows it: its semantic id, category and texts. */
public final class BpgNotificationPayload {
  public final String id;
  public final String category;
  public final String title;
  public final String body;

  public BpgNotificationPayload(String id, String category, String title, String body) {
    this.id = id == null ? "" : id;
    this.category = category == null ? "" : category;
    this.title = title == null ? "" : title;
    this.body = body == null ? "" : body;
  }

  /** From a push message's data; null when it has no id or no text. */
  public static BpgNotificationPayload fromData(Map<String, String> data) {
    BpgNotificationPayload payload =
        new BpgNotificationPayload(data.get("id"), data.get("category"), data.get("title"), data.get("body"));
    return payload.id.isEmpty() || payload.body.isEmpty() ? null : payload;
  }

  /** The same announcement keeps this id across deliveries. */
  public String semanticId() {
    return category + ":" + id;
  }

  /** Changes whenever the shown content changes. */
  public String contentFingerprint() {
    return title + "\n" + body;
  }
}
