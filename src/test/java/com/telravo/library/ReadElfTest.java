/*
 * Builds ELF bytes by hand to check ReadElf.readSoName on a 32-bit big-endian layout and on a file
 * with no ELF header.
 */
package com.telravo.library;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ReadElf on what the stand-in kernel's build doesn't give: a 32-bit big-endian ELF, and no ELF.
 */
public class ReadElfTest {

    /**
     * readSoName takes a path, so the bytes go into a temp file that is removed at exit.
     */
    private String readSoName(byte[] bytes) throws IOException {
        File file = File.createTempFile("kernel", ".so");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return new ReadElf().readSoName(file.getPath());
    }

    @Test
    public void readsA32BitBigEndianSoname() throws Exception {
        ByteBuffer elf = ByteBuffer.allocate(180);
        // Class 1 means 32-bit and data 2 means big-endian. The header points to two 40-byte
        // section headers at offset 100.
        elf.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 2});
        elf.putInt(0x20, 100).putShort(0x2e, (short) 40).putShort(0x30, (short) 2);
        elf.position(52);
        elf.put("\0libjni-kernel.so.2.2.61.7\0".getBytes());
        // Dynamic entries at 80: DT_SONAME (14) with string offset 1, then an all-zero DT_NULL.
        elf.putInt(80, 14).putInt(84, 1);
        // Section 0 is a string table (type 3) at 52. Section 1 is the dynamic section (type 6) at
        // 80, and its sh_link of 0 points to that string table.
        elf.putInt(104, 3).putInt(116, 52).putInt(120, 28);
        elf.putInt(144, 6).putInt(156, 80).putInt(160, 16).putInt(164, 0);
        assertEquals("libjni-kernel.so.2.2.61.7", readSoName(elf.array()));
    }

    @Test(expected = IOException.class)
    public void refusesAFileThatIsNotElf() throws Exception {
        // 64 zero bytes lack the 0x7f 'E' 'L' 'F' magic, so an IOException is expected.
        readSoName(new byte[64]);
    }
}
