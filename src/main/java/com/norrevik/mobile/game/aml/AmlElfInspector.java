/*
 * Reads a candidate native library whole and checks its ELF structure to decide whether it can be
 * loaded as a plugin. After checking the magic bytes, the little-endian encoding and the 32/64-bit
 * class, it maps e_machine to an ABI name. It then walks the section header table and gathers
 * exported dynamic symbols and the DT_NEEDED and DT_SONAME entries. Every read passes a bounds
 * check against the file buffer, and any IOException or RuntimeException raised while parsing
 * becomes an invalid Result rather than propagating. Result records each check separately, and
 * externalCompatible combines them.
 */
package com.norrevik.mobile.game.aml;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decodes only ELF structures and symbol/string tables.
 */
final class AmlElfInspector {
    /**
     * The whole file is held in memory, and the readers cast offsets to int, which this 64 MiB cap
     * keeps in range.
     */
    private static final int MAX_SIZE = 64 * 1024 * 1024;
    private static final int SHT_DYNAMIC = 6;
    private static final int SHT_DYNSYM = 11;
    private static final int SHT_NOBITS = 8;
    private static final long DT_NEEDED = 1;
    private static final long DT_SONAME = 14;
    /**
     * DT_NEEDED names must match one of these exactly; any other name clears dependenciesOk.
     */
    private static final Set<String> ALLOWED_DEPENDENCIES = new HashSet<>();
    static {
        Collections.addAll(ALLOWED_DEPENDENCIES,
                "liblog.so", "libc.so", "libm.so", "libdl.so", "libstdc++.so",
                "libc++_shared.so", "libandroid.so");
    }

    private AmlElfInspector() { }

    static Result inspect(File file, String expectedAbi) {
        try {
            // A missing file reports length 0, so it fails this check along with empty and
            // oversized files.
            if (file == null || !file.isFile() || file.length() <= 0L || file.length() > MAX_SIZE) {
                return invalid("Arquivo vazio, ausente ou acima do limite.");
            }
            byte[] data = Files.readAllBytes(file.toPath());
            // Bytes 0 to 3 are the ELF magic and byte 5 is EI_DATA, where 1 means little-endian.
            // The 64-byte minimum applies to 32-bit files too.
            if (data.length < 64 || data[0] != 0x7f || data[1] != 'E' || data[2] != 'L' || data[3] != 'F'
                    || data[5] != 1) {
                return invalid("Cabeçalho ELF inválido ou endian não suportado.");
            }
            final boolean is64;
            // EI_CLASS at byte 4: 2 is 64-bit and 1 is 32-bit.
            if (data[4] == 2) is64 = true;
            else if (data[4] == 1) is64 = false;
            else return invalid("ELFCLASS não suportada.");

            final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // e_machine sits at offset 18 in both classes; 183 is AArch64 and 40 is ARM, and each
            // is accepted only with its matching class.
            final int machine = ushort(buffer, 18);
            final String abi = is64 && machine == 183 ? "arm64-v8a"
                    : !is64 && machine == 40 ? "armeabi-v7a" : "";
            if (abi.isEmpty()) return invalid("e_machine não suportado.");

            final List<Section> sections = sections(buffer, is64);
            final Set<String> exported = dynamicSymbols(buffer, sections, is64);
            final DynamicInfo dynamic = dynamicInfo(buffer, sections, is64);
            // A raw byte search over the whole file, not a symbol lookup, so the name counts
            // wherever it appears.
            final boolean amlName = containsAscii(data, "AMLInterface");
            boolean dependenciesOk = true;
            for (String dependency : dynamic.dependencies) {
                if (!ALLOWED_DEPENDENCIES.contains(dependency)) {
                    dependenciesOk = false;
                    break;
                }
            }
            final boolean compatible = abi.equals(expectedAbi);
            // Only the first failing check is reported: ABI, then the two callbacks, then
            // dependencies. A wrong-ABI file missing its callbacks reports only the ABI. valid
            // stays true even when a reason is set.
            final String reason = !compatible ? "ABI incompatível com " + expectedAbi + "."
                    : !exported.contains("__GetModInfo") || !exported.contains("OnModLoad")
                    ? "Callbacks AML obrigatórios ausentes."
                    : !dependenciesOk ? "Possui dependências nativas não disponíveis." : "";
            return new Result(true, compatible, exported.contains("__GetModInfo"), exported.contains("OnModLoad"),
                    amlName, dependenciesOk, abi, dynamic.soname, dynamic.dependencies, reason);
        } catch (IOException | RuntimeException error) {
            return invalid("Estrutura ELF inválida.");
        }
    }

    private static List<Section> sections(ByteBuffer buffer, boolean is64) throws IOException {
        // Header fields: e_shoff at 40 or 32, e_shentsize at 58 or 46, e_shnum at 60 or 48. Larger
        // entry sizes are accepted and used as the stride.
        final long offset = is64 ? longAt(buffer, 40) : uint(buffer, 32);
        final int entrySize = ushort(buffer, is64 ? 58 : 46);
        final int count = ushort(buffer, is64 ? 60 : 48);
        if (count <= 0 || count > 4096 || entrySize < (is64 ? 64 : 40)) throw new IOException("invalid section table");
        final ArrayList<Section> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Computed as long so that a large index times a large entry size cannot wrap before
            // the bounds check.
            final long position = offset + (long) index * entrySize;
            require(buffer, position, entrySize);
            // Section header fields: sh_type at 4, sh_offset at 24 or 16, sh_size at 32 or 20,
            // sh_link at 40 or 24, sh_entsize at 56 or 36.
            final int type = integer(buffer, position + 4);
            final long sectionOffset = is64 ? longAt(buffer, position + 24) : uint(buffer, position + 16);
            final long size = is64 ? longAt(buffer, position + 32) : uint(buffer, position + 20);
            final int link = integer(buffer, position + (is64 ? 40 : 24));
            final long symbolEntry = is64 ? longAt(buffer, position + 56) : uint(buffer, position + 36);
            // Every section's data range must lie inside the file, so later reads within a section
            // need only their own bounds check. SHT_NOBITS (.bss) holds no bytes in the file.
            if (type != SHT_NOBITS) require(buffer, sectionOffset, size);
            result.add(new Section(type, sectionOffset, size, link, symbolEntry));
        }
        return result;
    }

    private static Set<String> dynamicSymbols(ByteBuffer buffer, List<Section> sections, boolean is64)
            throws IOException {
        final HashSet<String> result = new HashSet<>();
        for (Section symbols : sections) {
            // sh_link is read as a signed int, so a huge link value turns negative and the section
            // is skipped, like any out-of-range index.
            if (symbols.type != SHT_DYNSYM || symbols.link < 0 || symbols.link >= sections.size()) continue;
            final Section strings = sections.get(symbols.link);
            // A zero sh_entsize falls back to the standard symbol size of 24 or 16 bytes.
            final long entrySize = symbols.entrySize > 0 ? symbols.entrySize : is64 ? 24 : 16;
            for (long cursor = 0; cursor + entrySize <= symbols.size; cursor += entrySize) {
                final long entry = symbols.offset + cursor;
                // st_name is signed, so a value with the top bit set points before the string
                // table, cString throws, and the whole file is reported invalid.
                final int name = integer(buffer, entry);
                // st_info sits at 4 or 12 and st_shndx at 6 or 14. A shndx of 0 marks an undefined
                // symbol, and the upper nibble of info is the binding. For example, info 0x12
                // gives binding 1 and is counted.
                final int shndx = ushort(buffer, entry + (is64 ? 6 : 14));
                final int info = ubyte(buffer, entry + (is64 ? 4 : 12));
                // Only defined symbols with a non-local binding count as exports.
                if (shndx != 0 && info >>> 4 != 0) result.add(cString(buffer, strings.offset + name, strings));
            }
        }
        return result;
    }

    private static DynamicInfo dynamicInfo(ByteBuffer buffer, List<Section> sections, boolean is64)
            throws IOException {
        final DynamicInfo result = new DynamicInfo();
        for (Section dynamic : sections) {
            if (dynamic.type != SHT_DYNAMIC || dynamic.link < 0 || dynamic.link >= sections.size()) continue;
            final Section strings = sections.get(dynamic.link);
            // The fixed entry size (16 or 8 bytes) is used here, not the section's sh_entsize.
            final int size = is64 ? 16 : 8;
            for (long cursor = 0; cursor + size <= dynamic.size; cursor += size) {
                final long entry = dynamic.offset + cursor;
                final long tag = is64 ? longAt(buffer, entry) : uint(buffer, entry);
                final long value = is64 ? longAt(buffer, entry + 8) : uint(buffer, entry + 4);
                // The entry value is an offset into the linked string table; with several
                // DT_SONAME entries, the last one wins.
                if (tag == DT_NEEDED) result.dependencies.add(cString(buffer, strings.offset + value, strings));
                else if (tag == DT_SONAME) result.soname = cString(buffer, strings.offset + value, strings);
            }
        }
        // Sorting makes the result independent of file order; duplicates are kept.
        Collections.sort(result.dependencies);
        return result;
    }

    /**
     * Reads a NUL-terminated string that must start inside the given table. Running past the table
     * end throws; names of any length, such as long C++ mangled ones, are read whole.
     */
    private static String cString(ByteBuffer buffer, long offset, Section table) throws IOException {
        // The table's own range was already checked in sections(), except for NOBITS sections.
        final long end = table.offset + table.size;
        if (offset < table.offset || offset >= end) throw new IOException("string outside table");
        final StringBuilder value = new StringBuilder();
        for (long cursor = offset; cursor < end; cursor++) {
            final int character = ubyte(buffer, cursor);
            if (character == 0) return value.toString();
            value.append((char) character);
        }
        throw new IOException("unterminated string");
    }

    /**
     * A plain byte-by-byte scan; it returns false at once when the needle is longer than the data.
     */
    private static boolean containsAscii(byte[] data, String needle) {
        final byte[] expected = needle.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int start = 0; start <= data.length - expected.length; start++) {
            for (int offset = 0; offset < expected.length; offset++) {
                if (data[start + offset] != expected[offset]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static Result invalid(String reason) {
        return new Result(false, false, false, false, false, false, "", "", Collections.emptyList(), reason);
    }

    private static int ubyte(ByteBuffer buffer, long offset) throws IOException {
        // The int cast is in range because require has just confirmed that the offset lies within
        // the buffer's int capacity.
        require(buffer, offset, 1); return buffer.get((int) offset) & 0xff;
    }

    private static int ushort(ByteBuffer buffer, long offset) throws IOException {
        require(buffer, offset, 2); return buffer.getShort((int) offset) & 0xffff;
    }

    private static int integer(ByteBuffer buffer, long offset) throws IOException {
        require(buffer, offset, 4); return buffer.getInt((int) offset);
    }

    private static long uint(ByteBuffer buffer, long offset) throws IOException {
        // The mask keeps a 32-bit field unsigned; for example, 0xFFFFFFFF becomes 4294967295
        // rather than -1.
        return integer(buffer, offset) & 0xffff_ffffL;
    }

    private static long longAt(ByteBuffer buffer, long offset) throws IOException {
        require(buffer, offset, 8);
        final long value = buffer.getLong((int) offset);
        // A 64-bit field with the top bit set is rejected here instead of becoming a negative
        // offset or size.
        if (value < 0) throw new IOException("negative ELF offset");
        return value;
    }

    private static void require(ByteBuffer buffer, long offset, long length) throws IOException {
        // Written as length > capacity - offset so it cannot overflow; offset 100 with length
        // Long.MAX_VALUE would wrap negative if the two were added.
        if (offset < 0 || length < 0 || offset > buffer.capacity() || length > buffer.capacity() - offset) {
            throw new IOException("ELF range outside file");
        }
    }

    private static final class Section {
        final int type;
        final long offset;
        final long size;
        final int link;
        final long entrySize;
        Section(int type, long offset, long size, int link, long entrySize) {
            this.type = type; this.offset = offset; this.size = size;
            this.link = link; this.entrySize = entrySize;
        }
    }

    private static final class DynamicInfo {
        final List<String> dependencies = new ArrayList<>();
        /**
         * Remains "" when the file has no DT_SONAME entry.
         */
        String soname = "";
    }

    static final class Result {
        final boolean valid;
        final boolean abiCompatible;
        final boolean hasGetModInfo;
        final boolean hasOnModLoad;
        /**
         * Set from the raw byte search for "AMLInterface"; externalCompatible does not use it.
         */
        final boolean requiresFullAml;
        final boolean dependenciesAvailable;
        final String abi;
        final String soname;
        final List<String> dependencies;
        final String reason;

        Result(boolean valid, boolean abiCompatible, boolean hasGetModInfo, boolean hasOnModLoad,
               boolean requiresFullAml, boolean dependenciesAvailable, String abi, String soname,
               List<String> dependencies, String reason) {
            this.valid = valid; this.abiCompatible = abiCompatible;
            this.hasGetModInfo = hasGetModInfo; this.hasOnModLoad = hasOnModLoad;
            this.requiresFullAml = requiresFullAml; this.dependenciesAvailable = dependenciesAvailable;
            this.abi = abi; this.soname = soname; this.dependencies = dependencies; this.reason = reason;
        }

        boolean externalCompatible() {
            return valid && abiCompatible && hasGetModInfo && hasOnModLoad && dependenciesAvailable;
        }
    }
}
