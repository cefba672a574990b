/*
 * Checks a ZIP archive's structure without extracting anything. It finds the
 * end-of-central-directory record and rejects multi-disk, ZIP64-marked, oversized or inconsistent
 * layouts. It then walks every central entry, bounding name lengths and classifying Unix file
 * types. The result holds the entry count and whether any entry is a symbolic link. Other special
 * Unix types, such as devices or pipes, raise an IOException. All integers are read little-endian,
 * one byte at a time.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class AmlZipCentralDirectory {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int UNIX_HOST = 3;
    private static final int UNIX_FILE_TYPE_MASK = 0xf000;
    private static final int UNIX_SYMBOLIC_LINK = 0xa000;
    private static final int UNIX_REGULAR_FILE = 0x8000;
    private static final int UNIX_DIRECTORY = 0x4000;

    static final class Inspection {
        final int entryCount;
        final boolean hasSymbolicLink;

        Inspection(int entryCount, boolean hasSymbolicLink) {
            this.entryCount = entryCount;
            this.hasSymbolicLink = hasSymbolicLink;
        }
    }

    private AmlZipCentralDirectory() {
    }

    static Inspection inspect(File archive) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
            long endOffset = findEnd(file);
            // Skips the 4-byte signature; the disk, count, size, offset and comment-length fields
            // follow in that order.
            file.seek(endOffset + 4);
            int disk = readUShort(file);
            int directoryDisk = readUShort(file);
            int diskEntries = readUShort(file);
            int totalEntries = readUShort(file);
            long directorySize = readUInt(file);
            long directoryOffset = readUInt(file);
            int commentLength = readUShort(file);
            // 0xffffffff marks a value stored in a ZIP64 record, which is not handled here. The
            // directory must end exactly at the end record, and the comment must reach the end of
            // the file. Example: endOffset 1000, directoryOffset 900, size 100 and comment 0
            // require a file length of 1022.
            if (disk != 0 || directoryDisk != 0 || diskEntries != totalEntries
                    || totalEntries > AmlImportPolicy.MAX_ZIP_ENTRIES
                    || directoryOffset == 0xffffffffL || directorySize == 0xffffffffL
                    || directoryOffset > endOffset
                    || directorySize > endOffset - directoryOffset
                    || directoryOffset + directorySize != endOffset
                    || endOffset + 22L + commentLength != file.length()) {
                throw new IOException("Diretorio central ZIP invalido.");
            }

            file.seek(directoryOffset);
            boolean hasSymbolicLink = false;
            long directoryEnd = directoryOffset + directorySize;
            for (int index = 0; index < totalEntries; index++) {
                // A central header has 46 fixed bytes. Stopping when fewer remain keeps the loop
                // from reading into the end record.
                if (file.getFilePointer() > directoryEnd - 46L
                        || readInt(file) != CENTRAL_SIGNATURE) {
                    throw new IOException("Entrada central ZIP invalida.");
                }
                int versionMadeBy = readUShort(file);
                // Skips the version needed, flags, method, time, date, CRC and both sizes. The two
                // later 4-byte skips pass over the disk number with the internal attributes, and
                // then the local header offset.
                file.skipBytes(22);
                int nameLength = readUShort(file);
                int extraLength = readUShort(file);
                int entryCommentLength = readUShort(file);
                file.skipBytes(4);
                long externalAttributes = readUInt(file);
                file.skipBytes(4);
                // The sum is taken in long so it cannot overflow. The name, extra field and
                // comment must all fit before directoryEnd.
                if (nameLength <= 0 || nameLength > AmlImportPolicy.MAX_NAME_LENGTH
                        || (long) nameLength + extraLength + entryCommentLength
                        > directoryEnd - file.getFilePointer()) {
                    throw new IOException("Nome ou tamanho central ZIP invalido.");
                }
                file.skipBytes(nameLength);
                // The high byte of "version made by" is the host system, and 3 is Unix, whose mode
                // sits in the upper 16 attribute bits. Example: attributes 0xA1FF0000 give 0xA1FF
                // & 0xF000 = 0xA000, a symbolic link.
                if ((versionMadeBy >>> 8) == UNIX_HOST) {
                    int fileType = (int) ((externalAttributes >>> 16) & 0xffff) & UNIX_FILE_TYPE_MASK;
                    if (fileType == UNIX_SYMBOLIC_LINK) {
                        hasSymbolicLink = true;
                    } else if (fileType != 0
                            && fileType != UNIX_REGULAR_FILE
                            && fileType != UNIX_DIRECTORY) {
                        throw new IOException("Tipo de arquivo especial nao permitido no ZIP.");
                    }
                }
                file.skipBytes(extraLength + entryCommentLength);
            }
            // Catches a directory holding more bytes than the declared entry count accounts for.
            if (file.getFilePointer() != directoryEnd) {
                throw new IOException("Contagem do diretorio central ZIP divergente.");
            }
            return new Inspection(totalEntries, hasSymbolicLink);
        }
    }

    static boolean hasSymbolicLink(File archive) throws IOException {
        return inspect(archive).hasSymbolicLink;
    }

    /**
     * Scans backward from the last possible position across at most a 65535-byte comment. A
     * signature counts only if its comment length reaches exactly to the end of the file, which
     * rejects signature bytes that appear inside a comment. Example: a 100-byte file with no
     * comment ends at offset 78.
     */
    private static long findEnd(RandomAccessFile file) throws IOException {
        if (file.length() < 22) {
            throw new IOException("ZIP truncado.");
        }
        long minimum = Math.max(0, file.length() - 22 - 65535);
        for (long offset = file.length() - 22; offset >= minimum; offset--) {
            file.seek(offset);
            if (readInt(file) == END_SIGNATURE) {
                file.seek(offset + 20);
                if (offset + 22 + readUShort(file) == file.length()) {
                    return offset;
                }
            }
        }
        throw new IOException("Final do ZIP nao encontrado.");
    }

    private static int readUShort(RandomAccessFile file) throws IOException {
        int value1 = file.read();
        int value2 = file.read();
        // read returns -1 at end of file, so ORing the two bytes is negative whenever either one
        // is missing.
        if ((value1 | value2) < 0) throw new IOException("ZIP truncado.");
        return value1 | (value2 << 8);
    }

    /**
     * Truncating to int lets the result be compared with the int signature constants.
     */
    private static int readInt(RandomAccessFile file) throws IOException {
        return (int) readUInt(file);
    }

    private static long readUInt(RandomAccessFile file) throws IOException {
        long value1 = file.read();
        long value2 = file.read();
        long value3 = file.read();
        long value4 = file.read();
        if ((value1 | value2 | value3 | value4) < 0) throw new IOException("ZIP truncado.");
        return value1 | (value2 << 8) | (value3 << 16) | (value4 << 24);
    }
}
