package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a debug kernel beside update.cfg is loaded before any other.
 */
public class KernelDebugTest extends AppFixture {

    @Test
    public void theDebugKernelIsLoadedFirst() throws Exception {
        newerKernel("libjni-kernel-debug.so");
        assertTrue(p2p.yunP2PInit());
        assertEquals("2.2.61.2", p2p.getVersion());
    }
}
