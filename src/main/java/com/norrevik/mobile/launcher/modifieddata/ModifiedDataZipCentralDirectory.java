/*
 * Validates a ZIP file's on-disk structure by reading its end record and central directory with a
 * RandomAccessFile, then cross-checking each central entry against its local header. It returns
 * the directory's entries keyed by a lowercased normalized name. inspect drives the work: findEnd
 * locates the end record, the directory is walked entry by entry, and validateLocal jumps to each
 * local header and restores the file pointer afterwards. Each entry yields a byte range, and
 * validateRanges checks all ranges at the end for overlap. Limits and name normalization come from
 * ModifiedDataZipPolicy.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

final class ModifiedDataZipCentralDirectory {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int FLAG_ENCRYPTED = 0x0001;
    private static final int FLAG_UTF8 = 0x0800;
    private static final int FLAG_STRONG_ENCRYPTION = 0x0040;
    private static final int UNIX_HOST = 3;
    private static final int UNIX_FILE_TYPE_MASK = 0xf000;
    private static final int UNIX_REGULAR_FILE = 0x8000;
    private static final int UNIX_DIRECTORY = 0x4000;
    private static final int UNIX_SYMBOLIC_LINK = 0xa000;
    private static final Charset CP437 = Charset.forName("CP437");

    private ModifiedDataZipCentralDirectory() {
    }

    static final class Entry {
        final String name;
        final boolean symbolicLink;
        final boolean encrypted;
        final long compressedSize;
        final long uncompressedSize;

        Entry(String name, boolean symbolicLink, boolean encrypted, long compressedSize, long uncompressedSize) {
            this.name = name;
            this.symbolicLink = symbolicLink;
            this.encrypted = encrypted;
            this.compressedSize = compressedSize;
            this.uncompressedSize = uncompressedSize;
        }
    }

    static final class Inspection {
        final int entryCount;
        final Map<String, Entry> entries;

        Inspection(int entryCount, Map<String, Entry> entries) {
            this.entryCount = entryCount;
            this.entries = entries;
        }
    }

    static Inspection inspect(File file) throws IOException {
        Map<String, Entry> entries = new HashMap<>();
        List<Range> ranges = new ArrayList<>();
        Set<Long> localOffsets = new HashSet<>();
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long endOffset = findEnd(input);
            input.seek(endOffset + 4L);
            int disk = readUShort(input);
            int directoryDisk = readUShort(input);
            int diskEntries = readUShort(input);
            int totalEntries = readUShort(input);
            long directorySize = readUInt(input);
            long directoryOffset = readUInt(input);
            int commentLength = readUShort(input);
            // Only single-disk archives without ZIP64 pass, since 0xffffffff is the ZIP64
            // placeholder value. The directory must end exactly where the end record starts, and
            // the record plus its comment must end exactly at the file's end; for example, offset
            // 1000 with size 200 requires endOffset 1200.
            if (disk != 0 || directoryDisk != 0 || diskEntries != totalEntries
                    || totalEntries > ModifiedDataZipPolicy.MAX_ENTRIES
                    || directoryOffset == 0xffffffffL || directorySize == 0xffffffffL
                    || directoryOffset > endOffset || directorySize > endOffset - directoryOffset
                    || directoryOffset + directorySize != endOffset
                    || endOffset + 22L + commentLength != input.length()) {
                throw new IOException("Invalid ZIP central directory");
            }
            input.seek(directoryOffset);
            for (int i = 0; i < totalEntries; i++) {
                // 46 is the fixed size of a central header before its name, extra and comment
                // fields, so a header that would run past the directory is rejected before any of
                // it is read.
                if (input.getFilePointer() > directoryOffset + directorySize - 46L
                        || readInt(input) != CENTRAL_SIGNATURE) {
                    throw new IOException("Invalid ZIP central entry");
                }
                int createdBy = readUShort(input);
                // Skips the "version needed" field.
                readUShort(input);
                int flags = readUShort(input);
                int method = readUShort(input);
                // Skips the modification time, date and CRC-32.
                input.skipBytes(8);
                long compressedSize = readUInt(input);
                long uncompressedSize = readUInt(input);
                int nameLength = readUShort(input);
                int extraLength = readUShort(input);
                int centralCommentLength = readUShort(input);
                int startDisk = readUShort(input);
                // Skips the internal attributes.
                input.skipBytes(2);
                long externalAttributes = readUInt(input);
                long localOffset = readUInt(input);
                // The combined variable-length fields must fit in what remains of the directory,
                // so the reads that follow cannot run into the end record.
                if (startDisk != 0 || compressedSize == 0xffffffffL || uncompressedSize == 0xffffffffL
                        || localOffset == 0xffffffffL || nameLength <= 0
                        || nameLength > ModifiedDataZipPolicy.MAX_NAME_LENGTH
                        || nameLength + extraLength + centralCommentLength
                        > directoryOffset + directorySize - input.getFilePointer()) {
                    throw new IOException("Invalid ZIP central metadata");
                }
                byte[] nameBytes = new byte[nameLength];
                input.readFully(nameBytes);
                // Without the UTF-8 flag, names are decoded as CP437, the ZIP default.
                String name = new String(nameBytes, (flags & FLAG_UTF8) != 0
                        ? StandardCharsets.UTF_8 : CP437);
                input.skipBytes(extraLength + centralCommentLength);
                boolean symbolicLink = false;
                // Unix hosts keep the file mode in the upper 16 bits of the external attributes
                if ((createdBy >>> 8) == UNIX_HOST) {
                    // For example, attributes 0x81A40000 give 0x8000 (regular file) and 0xA1FF0000
                    // give 0xa000 (symbolic link); a type of 0 is let through as unset.
                    int fileType = (int) (((externalAttributes >>> 16) & 0xFFFF) & UNIX_FILE_TYPE_MASK);
                    symbolicLink = fileType == UNIX_SYMBOLIC_LINK;
                    // Only regular files, directories, links and an unset type are accepted; other
                    // types such as devices or FIFOs fail here.
                    if (fileType != 0 && fileType != UNIX_REGULAR_FILE
                            && fileType != UNIX_DIRECTORY && !symbolicLink) {
                        throw new IOException("ZIP contains a special file");
                    }
                }
                // The entry is only flagged here; encrypted and symlink entries are still
                // returned, and it is left to the caller to reject them.
                boolean encrypted = (flags & (FLAG_ENCRYPTED | FLAG_STRONG_ENCRYPTION)) != 0;
                if (method != ZipEntry.STORED && method != ZipEntry.DEFLATED) {
                    throw new IOException("ZIP uses an unsupported compression method");
                }
                String normalizedName = ModifiedDataZipPolicy.normalize(name);
                // Keys are lowercased with Locale.US, so "Readme.TXT" and "readme.txt" collide as
                // duplicates, while the Entry keeps the original case.
                if (entries.put(normalizedName.toLowerCase(Locale.US), new Entry(
                        normalizedName, symbolicLink, encrypted, compressedSize, uncompressedSize)) != null) {
                    throw new IOException("ZIP contains duplicate central entries");
                }
                // Two central entries pointing at the same local header would otherwise alias one
                // stored body under two names.
                if (!localOffsets.add(localOffset)) {
                    throw new IOException("ZIP entries share a local header");
                }
                // validateLocal restores the file pointer before returning, so the loop continues
                // at the next central header.
                ranges.add(validateLocal(input, localOffset, directoryOffset,
                        nameBytes, flags, method, compressedSize));
            }
            // Trailing bytes between the last central entry and the end record are rejected.
            if (input.getFilePointer() != directoryOffset + directorySize) {
                throw new IOException("ZIP central directory size is inconsistent");
            }
            if (entries.size() != totalEntries) {
                throw new IOException("ZIP entry count is inconsistent");
            }
            validateRanges(ranges);
            return new Inspection(totalEntries, entries);
        }
    }

    private static Range validateLocal(
            RandomAccessFile input, long localOffset, long directoryOffset, byte[] expectedName,
            int expectedFlags, int expectedMethod, long compressedSize) throws IOException {
        long saved = input.getFilePointer();
        try {
            // 30 is the fixed local header size, so the header must fit entirely before the
            // central directory.
            if (localOffset < 0 || localOffset > directoryOffset - 30L) {
                throw new IOException("ZIP local header is outside the archive");
            }
            input.seek(localOffset);
            if (readInt(input) != LOCAL_SIGNATURE) {
                throw new IOException("Invalid ZIP local header");
            }
            // Skips the "version needed" field.
            readUShort(input);
            int flags = readUShort(input);
            int method = readUShort(input);
            // Skips the time, date, CRC-32 and both local sizes; the data length is taken from the
            // central compressed size instead.
            input.skipBytes(16);
            int nameLength = readUShort(input);
            int extraLength = readUShort(input);
            // The flags and method must match the central copy exactly, so the two headers cannot
            // describe the same entry in different ways.
            if (flags != expectedFlags || method != expectedMethod
                    || nameLength != expectedName.length
                    || nameLength + (long) extraLength > directoryOffset - input.getFilePointer()) {
                throw new IOException("ZIP local metadata differs from central directory");
            }
            byte[] localName = new byte[nameLength];
            input.readFully(localName);
            if (!Arrays.equals(localName, expectedName)) {
                throw new IOException("ZIP local entry name differs from central directory");
            }
            // Data starts after the local name and extra field; for example, header at 100 with a
            // 9-byte name and 4-byte extra gives 100+30+9+4 = 143.
            long dataStart = input.getFilePointer() + extraLength;
            long dataEnd = safeAdd(dataStart, compressedSize);
            if (dataEnd > directoryOffset) {
                throw new IOException("ZIP entry data overlaps the central directory");
            }
            // The range spans from the local header to the end of the data and is used for the
            // overlap check.
            return new Range(localOffset, dataEnd);
        } finally {
            // Restores the central directory position for the caller's loop, including when an
            // exception is thrown.
            input.seek(saved);
        }
    }

    private static void validateRanges(List<Range> ranges) throws IOException {
        // Sorting by start means each range needs comparing only with the furthest end seen so
        // far; for example, [0,50) then [50,120) passes, but [0,60) then [50,90) throws.
        ranges.sort(Comparator.comparingLong(range -> range.start));
        long previousEnd = -1L;
        for (Range range : ranges) {
            if (range.start < previousEnd) {
                throw new IOException("ZIP entries overlap");
            }
            previousEnd = Math.max(previousEnd, range.end);
        }
    }

    private static long safeAdd(long left, long right) throws IOException {
        // Negative inputs are rejected as well as sums above Long.MAX_VALUE.
        if (left < 0 || right < 0 || right > Long.MAX_VALUE - left) {
            throw new IOException("ZIP size overflow");
        }
        return left + right;
    }

    // The end record is 22 bytes followed by a comment of at most 0xffff bytes
    private static long findEnd(RandomAccessFile input) throws IOException {
        // 22 bytes is the smallest possible archive, an end record with no comment.
        if (input.length() < 22L) {
            throw new IOException("ZIP is truncated");
        }
        // For a 200-byte file the search window is bytes 0 to 178, scanned backwards from 178.
        long start = Math.max(0L, input.length() - (22L + 0xffffL));
        for (long offset = input.length() - 22L; offset >= start; offset--) {
            input.seek(offset);
            if (readInt(input) == END_SIGNATURE) {
                input.seek(offset + 20L);
                // A signature match counts only if its comment length reaches exactly to the end
                // of the file, which skips signature bytes that happen to appear inside a comment.
                if (offset + 22L + readUShort(input) == input.length()) {
                    return offset;
                }
            }
        }
        throw new IOException("ZIP end record was not found");
    }

    private static int readUShort(RandomAccessFile input) throws IOException {
        int first = input.read();
        int second = input.read();
        // read() returns -1 at end of file, so OR-ing both values is negative only if one of them
        // hit the end.
        if ((first | second) < 0) {
            throw new IOException("ZIP is truncated");
        }
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (second << 8) | first;
    }

    private static int readInt(RandomAccessFile input) throws IOException {
        return (int) readUInt(input);
    }

    private static long readUInt(RandomAccessFile input) throws IOException {
        long b1 = input.read();
        long b2 = input.read();
        long b3 = input.read();
        long b4 = input.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new IOException("ZIP is truncated");
        }
        // The bytes are held as longs, so b4 << 24 stays positive and the result ranges from 0 to
        // 0xffffffff.
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    private static final class Range {
        final long start;
        final long end;

        Range(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
