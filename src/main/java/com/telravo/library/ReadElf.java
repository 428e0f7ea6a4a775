/*
 * Loads the whole file into memory, checks the ELF header, then walks the section header table
 * looking for dynamic sections. For each one it finds the string table through the section's link
 * field and scans the entries for DT_SONAME, returning the string at that offset. A file that
 * fails the header check, or that has no soname, ends in an IOException.
 */
package com.telravo.library;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the soname (DT_SONAME) of an ELF shared object, 32- or 64-bit, in either byte order,
 * through its section headers.
 */
public class ReadElf {

    private static final int ELF_MAGIC = 0x7f454c46;
    private static final int SHT_DYNAMIC = 6;
    private static final long DT_NULL = 0;
    private static final long DT_SONAME = 14;

    public String readSoName(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        ByteBuffer elf = ByteBuffer.wrap(bytes);
        // 52 bytes is the size of a 32-bit ELF header. The magic is read while the buffer is still
        // big-endian, before the file's own byte order is applied.
        if (bytes.length < 52 || elf.getInt(0) != ELF_MAGIC) {
            throw new IOException(path + " is not ELF");
        }
        // Byte 4 is the ELF class, where 2 means 64-bit, and byte 5 is the data encoding, where 2
        // means big-endian. Any other value falls back to 32-bit and little-endian.
        boolean is64 = bytes[4] == 2;
        elf.order(bytes[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int wordSize = is64 ? 8 : 4;

        long sectionHeaders = word(elf, is64 ? 0x28 : 0x20, is64);
        int headerSize = elf.getShort(is64 ? 0x3a : 0x2e) & 0xffff;
        int headerCount = elf.getShort(is64 ? 0x3c : 0x30) & 0xffff;
        for (int i = 0; i < headerCount; i++) {
            // For example, with the section headers at 0x1000 and 64 bytes each, header 3 starts
            // at 0x10c0.
            int header = (int) (sectionHeaders + (long) i * headerSize);
            if (elf.getInt(header + 4) != SHT_DYNAMIC) {
                continue;
            }
            // After sh_name, sh_type, sh_flags and sh_addr come sh_offset, sh_size and sh_link,
            // hence 8 bytes plus 2, 3 and 4 words.
            long dynamic = word(elf, header + 8 + 2 * wordSize, is64);
            long dynamicEnd = dynamic + word(elf, header + 8 + 3 * wordSize, is64);
            int link = elf.getInt(header + 8 + 4 * wordSize);
            int stringTableHeader = (int) (sectionHeaders + (long) link * headerSize);
            long stringTable = word(elf, stringTableHeader + 8 + 2 * wordSize, is64);
            // Each entry is a tag and a value, two words, and a trailing partial entry is not
            // read.
            for (long entry = dynamic; entry + 2 * wordSize <= dynamicEnd; entry += 2 * wordSize) {
                long tag = word(elf, (int) entry, is64);
                if (tag == DT_NULL) {
                    break;
                }
                if (tag == DT_SONAME) {
                    int start = (int) (stringTable + word(elf, (int) entry + wordSize, is64));
                    int end = start;
                    while (bytes[end] != 0) {
                        end++;
                    }
                    return new String(bytes, start, end - start, "UTF-8");
                }
            }
        }
        throw new IOException(path + " has no soname");
    }

    private static long word(ByteBuffer elf, int position, boolean is64) {
        return is64 ? elf.getLong(position) : elf.getInt(position) & 0xffffffffL;
    }
}
