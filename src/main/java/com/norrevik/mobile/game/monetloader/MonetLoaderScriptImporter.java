/*
 * Turns a document picked by the user into a staged Lua script in two calls that a caller must
 * pair. prepare resolves a display name, reads the stream up to the repository's size limit while
 * watching a cancel flag, refuses binary or precompiled content and text that does not compile,
 * and only then writes the bytes to a randomly named file in the repository's staging folder. The
 * returned Prepared carries that file with the name, SHA-256 and size computed from the checked
 * bytes. commit passes all four to the repository tagged with the source "SAF", and cancel deletes
 * the staged file instead.
 */
package com.norrevik.mobile.game.monetloader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Import runs in two phases. prepare() reads the chosen document, checks it and stages it in the
 * repository's staging folder. commit() hands it to the repository, which indexes it disabled.
 */
public final class MonetLoaderScriptImporter {
    /**
     * Taken from the repository so the importer's limit and the repository's limit cannot drift
     * apart.
     */
    private static final long MAX_SIZE = MonetLoaderScriptRepository.MAX_SCRIPT_BYTES;

    private final Context context;
    private final MonetLoaderScriptRepository repository;

    public MonetLoaderScriptImporter(Context context, MonetLoaderScriptRepository repository) {
        // The application context is kept so an importer that outlives the screen that made it
        // does not hold on to that activity.
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    /**
     * The checks run cheapest first: the name is validated before any byte is read, the bytes
     * before the syntax, and nothing is written to staging until all of them pass. Every refusal
     * surfaces as an IOException whose message is meant for the user.
     */
    public Prepared prepare(Uri uri, AtomicBoolean cancelled) throws IOException {
        if (uri == null) throw new IOException("Nenhum arquivo foi selecionado.");
        String fileName = displayName(uri);
        MonetLoaderScriptRepository.validateFileName(fileName);
        byte[] bytes;
        // openInputStream may return null when the provider gives no stream, so that case is
        // turned into its own IOException.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("O provedor não abriu o arquivo selecionado.");
            bytes = readLimited(input, cancelled);
        }
        validateText(bytes);
        String syntaxError = MonetLoaderRuntime.validateSyntax(bytes);
        // Only a non-empty message counts as a syntax error, since validateSyntax returns null for
        // text that compiles.
        if (syntaxError != null && !syntaxError.isEmpty()) {
            throw new IOException(sanitizeError(syntaxError));
        }
        // A random UUID name keeps two imports from colliding in staging; the user's file name
        // travels separately in Prepared.
        File staged = new File(repository.stagingDirectory(), UUID.randomUUID() + ".lua");
        try (FileOutputStream output = new FileOutputStream(staged)) {
            output.write(bytes);
            // sync forces the bytes to storage before the file is handed on, so a commit right
            // after does not find a half-written file.
            output.getFD().sync();
        } catch (IOException error) {
            // A partly written staged file is removed before the error propagates, so a failed
            // prepare leaves nothing behind.
            staged.delete();
            throw error;
        }
        // The hash and size are taken from the same in-memory bytes that passed the checks, so
        // they describe exactly the staged content.
        return new Prepared(staged, fileName, MonetLoaderScriptRepository.sha256(bytes),
                bytes.length);
    }

    /**
     * The staged file, name, hash and size all come from prepare unchanged; a Prepared should go
     * to commit or cancel, not both.
     */
    public MonetLoaderScriptRecord commit(Prepared prepared) throws IOException {
        return repository.commitImported(prepared.staged, prepared.fileName, prepared.sha256,
                prepared.size, "SAF");
    }

    /** Drops a staged script that was not committed; after a commit there is nothing left. */
    public void cancel(Prepared prepared) {
        if (prepared != null) prepared.staged.delete();
    }

    /** Refuses precompiled Lua (its "\033Lua" signature) and binary files (NUL bytes). */
    public static void validateText(byte[] bytes) throws IOException {
        // Only the first byte is tested for 0x1b; an empty array passes here, but readLimited has
        // already refused empty input.
        if (bytes.length > 0 && bytes[0] == 0x1b) {
            throw new IOException("Scripts Lua pré-compilados não são aceitos.");
        }
        // A single NUL anywhere in the file is enough to refuse it; a 10 KB text with one zero
        // byte at its end is rejected.
        for (byte value : bytes) {
            if (value == 0) throw new IOException("O arquivo não é um script Lua em texto.");
        }
    }

    /** One line of at most 240 characters; null becomes "". */
    public static String sanitizeError(String message) {
        if (message == null) return "";
        String line = message.replace('\n', ' ').replace('\r', ' ').trim();
        // A 300-character message keeps its first 240 characters; one of exactly 240 is returned
        // whole.
        return line.length() <= 240 ? line : line.substring(0, 240);
    }

    /** The provider's display name without any path; the Uri's last segment when it gives none. */
    private String displayName(Uri uri) {
        // A provider may throw a RuntimeException from query, for example a SecurityException; it
        // is caught so a missing display name never fails the import.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // Wrapping the name in File and taking getName drops any directory part, so
                // "folder/test.lua" becomes "test.lua".
                return new File(cursor.getString(0)).getName();
            }
        } catch (RuntimeException ignored) {
            // Metadata is optional.
        }
        // Whatever this returns, including null for a Uri without a path, is judged by
        // validateFileName in prepare.
        return uri.getLastPathSegment();
    }

    private static byte[] readLimited(InputStream input, AtomicBoolean cancelled)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Input is read in 32 KiB chunks, so at most one chunk past the limit is held before the
        // size check fires.
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The cancel flag is checked after each chunk arrives, so a cancel takes effect at the
            // next read that returns data.
            if (cancelled.get()) throw new IOException("Importação cancelada.");
            output.write(buffer, 0, read);
            // The check follows the write, so a file of exactly MAX_SIZE bytes passes and one byte
            // more is refused.
            if (output.size() > MAX_SIZE) throw new IOException("Tamanho do script inválido.");
        }
        // An empty document gets the same size error as an oversized one.
        if (output.size() == 0) throw new IOException("Tamanho do script inválido.");
        return output.toByteArray();
    }

    /**
     * The handle from prepare to commit or cancel; its fields are final so the staged file cannot
     * be swapped between the two calls.
     */
    public static final class Prepared {
        public final File staged;
        public final String fileName;
        public final String sha256;
        public final long size;

        Prepared(File staged, String fileName, String sha256, long size) {
            this.staged = staged;
            this.fileName = fileName;
            this.sha256 = sha256;
            this.size = size;
        }
    }
}
