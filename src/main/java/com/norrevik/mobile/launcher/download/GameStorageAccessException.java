package com.norrevik.mobile.launcher.download;

import java.io.IOException;

/** Falha de acesso ao armazenamento do jogo. */
final class GameStorageAccessException extends IOException {
    /**
     * Being an IOException, it is caught by any handler that catches IOException.
     */
    GameStorageAccessException(String message) {
        super(message);
    }
}
