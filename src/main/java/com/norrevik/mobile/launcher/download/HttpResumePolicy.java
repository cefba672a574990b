package com.norrevik.mobile.launcher.download;

import java.net.HttpURLConnection;

/** Decide quando aceitar uma resposta parcial (Range) em vez de reiniciar o download. */
public final class HttpResumePolicy {

    public enum Action {
        APPEND,
        RESTART,
        VERIFY_COMPLETE,
        ERROR
    }

    private HttpResumePolicy() {
    }

    /**
     * 206 appends only when a resume was requested; the caller checks that Content-Range starts
     * where expected. 200 means the server ignored the Range header. 416 with a full-size partial
     * means the file may already be complete.
     */
    public static Action decide(int responseCode, boolean resumeRequested,
                                long partialSize, long expectedTotalSize) {
        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
            return resumeRequested ? Action.APPEND : Action.RESTART;
        }
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return Action.RESTART;
        }
        if (responseCode == 416) {
            return partialSize == expectedTotalSize ? Action.VERIFY_COMPLETE : Action.RESTART;
        }
        return Action.ERROR;
    }
}
