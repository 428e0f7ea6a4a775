package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An updated kernel in the files dir whose version matches the jar's is loaded.
 */
public class KernelUpdatedTest extends AppFixture {

    @Test
    public void theUpdatedKernelIsLoaded() throws Exception {
        // libjni-kernel.so in the files dir is loaded in place of the jar's kernel.
        newerKernel("libjni-kernel.so");
        assertTrue(p2p.yunP2PInit());
        assertEquals("2.2.61.2", p2p.getVersion());
    }
}
