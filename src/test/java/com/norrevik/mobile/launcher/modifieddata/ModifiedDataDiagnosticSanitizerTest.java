/*
 * Unit test of ModifiedDataDiagnosticSanitizer: one JSON string mixing device storage paths, a
 * content URI, a game-relative path and a hash goes through sanitize. The result must still parse
 * as JSON, with the device-specific parts masked and the rest unchanged.
 */
package com.norrevik.mobile.launcher.modifieddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class ModifiedDataDiagnosticSanitizerTest {
    /**
     * A 64-digit lowercase hex value in SHA-256 form, which must come through unchanged.
     */
    private static final String HASH = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void masksDevicePathsAndUrisButKeepsGamePathsAndHashesInValidJson() {
        String json = "{\"file\":\"/storage/emulated/0/Android/data/com.norrevik.mobile/files/x.txd\","
                + "\"source\":\"content://com.android.externalstorage.documents/document/primary%3Ax.zip\","
                + "\"target\":\"models/data/gta3.img\",\"sha256\":\"" + HASH + "\","
                + "\"error\":\"open failed: /data/user/0/com.norrevik.mobile/cache (No such file)\"}";
        String sanitized = new ModifiedDataDiagnosticSanitizer().sanitize(json);

        // Parsing the output first shows the masking left the JSON's quotes and structure intact.
        JsonObject parsed = JsonParser.parseString(sanitized).getAsJsonObject();
        assertFalse(parsed.get("file").getAsString().contains("emulated"));
        assertFalse(parsed.get("source").getAsString().contains("primary"));
        assertFalse(parsed.get("error").getAsString().contains("user/0"));
        // Only the path inside the error is masked; the text before it stays.
        assertTrue(parsed.get("error").getAsString().startsWith("open failed: "));
        assertEquals("models/data/gta3.img", parsed.get("target").getAsString());
        assertEquals(HASH, parsed.get("sha256").getAsString());
        // Null input yields an empty string rather than null.
        assertEquals("", new ModifiedDataDiagnosticSanitizer().sanitize(null));
    }
}
