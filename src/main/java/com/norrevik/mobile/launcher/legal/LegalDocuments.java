/*
 * Holds the terms and privacy versions the app requires and the public document links. Raising a
 * version makes previously stored acceptances no longer current.
 */
package com.norrevik.mobile.launcher.legal;

/** Public legal documents and their locally supported acceptance versions. */
public final class LegalDocuments {
    public static final String TERMS_VERSION = "1.0";
    public static final String PRIVACY_VERSION = "1.0";
    public static final String TERMS_URL =
            "https://legal.example/termos-de-uso";
    public static final String PRIVACY_URL =
            "https://legal.example/politica-de-privacidade";

    private LegalDocuments() {
    }
}
