/*
 * Records which mods have been marked loaded in this process. Both methods synchronize on the
 * class, so the shared HashSet is used by one thread at a time.
 */
package com.norrevik.mobile.game.aml;

import java.util.HashSet;
import java.util.Set;

/**
 * Estado efêmero do processo atual; não persistido.
 */
final class AmlRuntimeState {
    private static final Set<String> LOADED_MODS = new HashSet<>();

    private AmlRuntimeState() {
    }

    static synchronized void markLoaded(String mod) {
        LOADED_MODS.add(mod);
    }

    static synchronized boolean isLoaded(String mod) {
        return LOADED_MODS.contains(mod);
    }
}
