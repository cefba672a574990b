/*
 * Checks that AppUpdateHash.sha256 returns the known 64-digit lowercase hex SHA-256 digest of the
 * bytes of "abc".
 */
package com.norrevik.mobile.launcher.update;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AppUpdateHashTest {
    @Test
    public void sha256IsLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                AppUpdateHash.sha256("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
