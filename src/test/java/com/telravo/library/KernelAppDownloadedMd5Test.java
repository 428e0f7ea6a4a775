package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The setters called before start take effect at that start and land in update.cfg: an
 * app-downloaded kernel with a wrong MD5 is not loaded, and obsolete p2psdk_ files are deleted.
 */
public class KernelAppDownloadedMd5Test extends AppFixture {

    @Test
    public void aWrongMd5KeepsTheInstalledKernel() throws Exception {
        File dir = app.getFilesDir();
        File so = newerKernel("p2psdk_2.2.61.2.so");
        File obsolete = new File(dir, "p2psdk_2.2.61.0.so");
        Files.write(obsolete.toPath(), new byte[1]);
        // update.cfg already names this kernel with its right MD5. The wrong MD5 given through the
        // setters below must win.
        KernelAppDownloadedTest.writeUpdateConfig(dir, so.getPath(), md5(Files.readAllBytes(so.toPath())));
        String md5 = "0123456789abcdef0123456789abcdef";

        p2p.setUseAppDownloadedSo(true);
        p2p.setAppDownloadedSoPath(so.getPath(), md5);
        assertTrue(p2p.yunP2PInit());
        // The wrong MD5 keeps the kernel that loads when no other is taken.
        assertEquals("2.2.61.1", p2p.getVersion());
        // Start deletes the other p2psdk_ file but keeps the one it refused.
        assertFalse(obsolete.exists());
        assertTrue(so.exists());
        byte[] config = Files.readAllBytes(new File(dir, "update.cfg").toPath());
        // The setters' values are written into update.cfg at start.
        JSONObject soUpdate = new JSONObject(new String(RC4Util.decrypt(config))).getJSONObject("so-update");
        assertEquals("true " + so.getPath() + " " + md5, soUpdate.getBoolean("use-app-downloaded-so") + " "
                + soUpdate.getString("app-downloaded-so-path") + " " + soUpdate.getString("app-downloaded-so-md5"));
    }
}
