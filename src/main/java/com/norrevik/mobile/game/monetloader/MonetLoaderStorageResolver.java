/*
 * Chooses the external directory the loader works in and pairs it with an app-private internal
 * directory. resolve gathers the candidates: a "monetloader" child of the first usable external
 * media directory, another under the app's external files directory, and the private directory
 * from getDir. select then prefers whichever external candidate already holds user files, media
 * first, and otherwise takes media, then legacy. User content means at least one regular file
 * reachable without symlinks, ignoring ".nomedia" and the state, logs and import-staging entries
 * at the top level.
 */
package com.norrevik.mobile.game.monetloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/** Resolves the supported monetloader storage roots without treating module data as user content. */
public final class MonetLoaderStorageResolver {
    private static final String ROOT_NAME = "monetloader";
    private static final String[] INTERNAL_DIRECTORIES = {"state", "logs", "import-staging"};

    private MonetLoaderStorageResolver() {}

    public static Resolution resolve(Context context) throws IOException {
        if (context == null) throw new IOException("monetloader context unavailable");
        Context app = context.getApplicationContext();
        // The application context is preferred, and the given context is kept when that is null.
        if (app != null) context = app;
        File media = mediaRoot(context);
        File legacy = legacyRoot(context);
        File internal;
        try {
            // getDir creates the directory when it is missing, and runtime failures are rethrown
            // as IOException.
            internal = context.getDir(ROOT_NAME, Context.MODE_PRIVATE).getCanonicalFile();
        } catch (RuntimeException error) {
            throw new IOException("monetloader private storage unavailable", error);
        }
        return select(media, legacy, internal);
    }

    static Resolution select(File media, File legacy, File internal) throws IOException {
        // Candidates that are symlinks or existing non-directories become null here.
        media = usableRoot(media);
        legacy = usableRoot(legacy);
        if (internal != null) internal = internal.getCanonicalFile();
        if (internal == null) throw new IOException("monetloader private storage unavailable");
        // For example, with an empty media root and a legacy root holding a script file, this
        // returns LEGACY, so existing files are not hidden behind a new empty root.
        if (media != null && hasUserContent(media))
            return new Resolution(media, media, legacy, internal, Source.MEDIA);
        if (legacy != null && hasUserContent(legacy))
            return new Resolution(legacy, media, legacy, internal, Source.LEGACY);
        if (media != null) return new Resolution(media, media, legacy, internal, Source.MEDIA);
        if (legacy != null) return new Resolution(legacy, media, legacy, internal, Source.LEGACY);
        // The internal directory alone is not enough; at least one external candidate must
        // survive.
        throw new IOException("monetloader external storage unavailable");
    }

    static boolean hasUserContent(File root) throws IOException {
        if (root == null || !root.isDirectory() || Files.isSymbolicLink(root.toPath()))
            return false;
        File[] children = root.listFiles();
        // A null listing means the directory could not be read, and that is treated as an error
        // rather than as empty.
        if (children == null) throw new IOException("monetloader root cannot be listed");
        for (File child : children) {
            // Internal names are matched case-insensitively and only at this top level; a nested
            // "logs" directory is still searched.
            if (Files.isSymbolicLink(child.toPath()) || ".nomedia".equals(child.getName())
                    || isInternalDirectory(child.getName())) continue;
            if (hasUserFile(child)) return true;
        }
        return false;
    }

    private static File mediaRoot(Context context) throws IOException {
        File[] mediaDirs;
        try { mediaDirs = context.getExternalMediaDirs(); }
        catch (RuntimeException ignored) { mediaDirs = null; }
        if (mediaDirs == null) return null;
        for (File directory : mediaDirs) {
            File usable = usableDirectory(directory);
            // The first usable entry wins and later entries are ignored; null entries are skipped
            // by usableDirectory.
            if (usable != null) return childRoot(usable);
        }
        return null;
    }

    private static File legacyRoot(Context context) throws IOException {
        File legacy;
        try { legacy = context.getExternalFilesDir(null); }
        catch (RuntimeException ignored) { legacy = null; }
        File usable = usableDirectory(legacy);
        return usable == null ? null : childRoot(usable);
    }

    private static File childRoot(File base) throws IOException {
        File directory = new File(base, ROOT_NAME).getCanonicalFile();
        // A child that does not exist yet is accepted; only a symlink or an existing non-directory
        // is rejected.
        return Files.isSymbolicLink(directory.toPath()) || (directory.exists()
                && !directory.isDirectory()) ? null : directory;
    }

    private static File usableRoot(File directory) throws IOException {
        if (directory == null) return null;
        File canonical = directory.getCanonicalFile();
        // The symlink test uses the path as given, while the returned value is the canonical path.
        return Files.isSymbolicLink(directory.toPath()) || (directory.exists()
                && !directory.isDirectory()) ? null : canonical;
    }

    private static File usableDirectory(File directory) throws IOException {
        if (directory == null) return null;
        File canonical = directory.getCanonicalFile();
        return Files.isSymbolicLink(directory.toPath()) || (directory.exists()
                && !directory.isDirectory()) ? null : canonical;
    }

    private static boolean hasUserFile(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) return false;
        // Any regular file at any depth counts, while directories that hold only empty
        // subdirectories do not.
        if (file.isFile()) return true;
        if (!file.isDirectory()) return false;
        File[] children = file.listFiles();
        if (children == null) throw new IOException("monetloader directory cannot be listed");
        // Symlinks are skipped at every level, so the recursion never follows a link into another
        // tree.
        for (File child : children) if (hasUserFile(child)) return true;
        return false;
    }

    private static boolean isInternalDirectory(String name) {
        if (name == null) return false;
        for (String internal : INTERNAL_DIRECTORIES) if (internal.equalsIgnoreCase(name)) return true;
        return false;
    }

    public enum Source { MEDIA, LEGACY }

    /**
     * root is the chosen directory; both external candidates, either of which may be null, and the
     * internal root are kept alongside it.
     */
    public static final class Resolution {
        private final File root;
        private final File mediaRoot;
        private final File legacyRoot;
        private final File internalRoot;
        private final Source source;

        private Resolution(File root, File mediaRoot, File legacyRoot,
                           File internalRoot, Source source) {
            this.root = root;
            this.mediaRoot = mediaRoot;
            this.legacyRoot = legacyRoot;
            this.internalRoot = internalRoot;
            this.source = source;
        }

        public File root() { return root; }
        public File mediaRoot() { return mediaRoot; }
        public File legacyRoot() { return legacyRoot; }
        public File internalRoot() { return internalRoot; }
        public Source source() { return source; }
        /**
         * Locale.US keeps the upper-casing independent of the device locale.
         */
        public String sourceName() { return source.name().toUpperCase(Locale.US); }
    }
}
