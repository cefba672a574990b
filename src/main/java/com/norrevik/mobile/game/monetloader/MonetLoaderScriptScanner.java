package com.norrevik.mobile.game.monetloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class MonetLoaderScriptScanner {
    private MonetLoaderScriptScanner() {
    }

    /**
     * The regular .lua files directly in scripts/ whose names the repository accepts. Symlinks are
     * skipped, and a folder that cannot be listed is an error rather than an empty one.
     */
    static List<File> discover(File scriptsDirectory) throws IOException {
        File[] children = scriptsDirectory.listFiles();
        if (children == null) throw new IOException("Pasta de scripts Lua ilegível.");
        List<File> scripts = new ArrayList<>();
        for (File child : children) {
            if (!child.isFile() || Files.isSymbolicLink(child.toPath())) continue;
            try {
                MonetLoaderScriptRepository.validateFileName(child.getName());
                scripts.add(child);
            } catch (IOException ignored) {
                // Other files in scripts/ are not scripts.
            }
        }
        return scripts;
    }
}
