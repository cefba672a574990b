/*
 * Holds a fixed snapshot of one mod library file as classified by the repository: its location,
 * manifest entry if any, hash, ELF result, id and derived state. A record counts as verified only
 * when a manifest entry is attached. Only the two DISABLED states allow enabling, and only the two
 * ENABLED states allow loading.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;

final class AmlModRecord {

    enum State {
        ENABLED_VERIFIED,
        ENABLED_EXTERNAL,
        DISABLED_VERIFIED,
        DISABLED_EXTERNAL,
        INCOMPATIBLE_ABI,
        INCOMPATIBLE_API,
        POSSIBLE_LAST_FAILURE,
        INVALID
    }

    final File file;
    final AmlApprovedMod approved;
    final State state;
    final String hash;
    final String reason;
    final boolean inNative;
    final AmlElfInspector.Result elf;
    final String id;

    AmlModRecord(
            File file,
            AmlApprovedMod approved,
            State state,
            String hash,
            String reason,
            boolean inNative,
            AmlElfInspector.Result elf,
            String id) {
        this.file = file;
        this.approved = approved;
        this.state = state;
        this.hash = hash;
        this.reason = reason;
        this.inNative = inNative;
        this.elf = elf;
        this.id = id;
    }

    boolean verified() {
        return approved != null;
    }

    boolean externalCompatible() {
        // Manifest-listed mods never count as external, even when their ELF result would pass.
        return approved == null && elf != null && elf.externalCompatible();
    }

    boolean canEnable() {
        return state == AmlModRecord.State.DISABLED_VERIFIED
                || state == AmlModRecord.State.DISABLED_EXTERNAL;
    }

    boolean canLoad() {
        return state == AmlModRecord.State.ENABLED_VERIFIED
                || state == AmlModRecord.State.ENABLED_EXTERNAL;
    }
}
