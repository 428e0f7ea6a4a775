package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A debug kernel beside update.cfg is loaded before any other; one that can't be loaded
 * fails the start.
 */
public class KernelDebugTest extends AppFixture {

    @Test
    public void theDebugKernelIsLoadedFirst() throws Exception {
        File broken = new File(app.getFilesDir(), "libjni-kernel-debug.so");
        // A one-byte file is no ELF. The debug kernel then fails to load, and start fails instead
        // of falling back.
        Files.write(broken.toPath(), new byte[1]);
        assertFalse(p2p.yunP2PInit());
        broken.delete();
        newerKernel("libjni-kernel-debug.so");
        assertTrue(p2p.yunP2PInit());
        assertEquals("2.2.61.2", p2p.getVersion());
    }
}
