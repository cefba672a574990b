/*
 * Stand-in for the system's document picker (ACTION_OPEN_DOCUMENT). On a device the picker hands
 * back a content Uri whose provider answers a query with the document's name and size and opens its
 * bytes; under Robolectric no picker app exists, so this registers a file under such a Uri with
 * the content resolver. Used by tests that import packages.
 */
package com.norrevik.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandInDocumentPicker {
    private StandInDocumentPicker() {
    }

    /** The Uri the picker would return for this file. */
    public static Uri offer(Context context, File file) {
        Uri uri = Uri.parse("content://documents.example/" + file.getName());
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        resolver.setCursor(uri, new Document(file));
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        return uri;
    }

    /** The provider's answer to a query: one row with _display_name and _size. */
    private static final class Document extends BaseCursor {
        private final File file;

        Document(File file) {
            this.file = file;
        }

        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) {
            return "_display_name".equals(column) ? 0 : "_size".equals(column) ? 1 : -1;
        }
        @Override public String getString(int column) { return file.getName(); }
        @Override public long getLong(int column) { return file.length(); }
        @Override public boolean isNull(int column) { return false; }
        @Override public void close() {}
    }
}
