/*
 * Shares a diagnostic file through an Android send intent, after confirming that it resolves to a
 * regular file inside the cache's diagnostics directory. The file is exposed as a FileProvider
 * content URI under the "<package>.provider" authority, with a temporary read grant for the
 * receiving app. A file that fails the check causes an IllegalArgumentException.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ModifiedDataDiagnosticSharing {

    private ModifiedDataDiagnosticSharing() {
    }

    public static Intent shareIntent(Context context, File file, String mimeType) {
        File diagnostic;
        try {
            diagnostic = requireShareableFile(context.getCacheDir(), file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Diagnostic file is not shareable", e);
        }
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", diagnostic);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void share(Context context, File file, String mimeType) {
        context.startActivity(Intent.createChooser(
                shareIntent(context, file, mimeType), "Compartilhar diagnostico"));
    }

    /**
     * Both paths are canonicalized before comparison. The appended separator keeps a sibling such
     * as "diagnostics-old" from matching the prefix. The symlink test uses the path as given,
     * since canonicalization has already resolved links. The canonical file is returned.
     */
    static File requireShareableFile(File cacheRoot, File file) throws IOException {
        if (cacheRoot == null || file == null) {
            throw new IOException("Diagnostic file is missing");
        }
        File root = new File(cacheRoot, "diagnostics").getCanonicalFile();
        File target = file.getCanonicalFile();
        if (!target.getPath().startsWith(root.getPath() + File.separator)
                || Files.isSymbolicLink(file.toPath())
                || !Files.isRegularFile(target.toPath())) {
            throw new IOException("Diagnostic file escaped the private cache");
        }
        return target;
    }
}
