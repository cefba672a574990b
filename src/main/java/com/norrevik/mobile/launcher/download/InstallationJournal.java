/*
 * Holds the progress of one install in a form Gson can serialize: the release it belongs to, the
 * current stage name, the byte count, and lists of finished items.
 */
package com.norrevik.mobile.launcher.download;

import java.util.ArrayList;
import java.util.List;

/** Registro das fases concluídas da instalação em andamento. */
final class InstallationJournal {
    String releaseId;
    String filesVersion;
    String stage;
    long bytesCompleted;
    long updatedAt;
    List<String> packages = new ArrayList<>();
    List<String> chunks = new ArrayList<>();
    List<String> assembledFiles = new ArrayList<>();
}
