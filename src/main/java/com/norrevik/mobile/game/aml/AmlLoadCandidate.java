/*
 * Groups a library file with its AmlApprovedMod record, an id, a sha256 string and a verified
 * flag, each in a final field set once by the constructor.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;

final class AmlLoadCandidate {
    final File file;
    final AmlApprovedMod approved;
    final String id;
    final String sha256;
    final boolean verified;

    AmlLoadCandidate(File file, AmlApprovedMod approved, String id, String sha256, boolean verified) {
        this.file = file;
        this.approved = approved;
        this.id = id;
        this.sha256 = sha256;
        this.verified = verified;
    }
}
