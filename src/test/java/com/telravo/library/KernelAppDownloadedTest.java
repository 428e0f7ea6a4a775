package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The app-downloaded kernel that an earlier run kept in update.cfg is loaded when its MD5
 * matches.
 */
public class KernelAppDownloadedTest extends AppFixture {

    /** Writes update.cfg as P2P keeps it: RC4-encrypted JSON. */
    static void writeUpdateConfig(File dir, String soPath, String md5) throws Exception {
        JSONObject soUpdate = new JSONObject().put("use-app-downloaded-so", true)
                .put("app-downloaded-so-path", soPath).put("app-downloaded-so-md5", md5);
        // P2P reads this back with RC4Util.decrypt; everything sits under "so-update".
        Files.write(new File(dir, "update.cfg").toPath(),
                RC4Util.encrypt(new JSONObject().put("so-update", soUpdate).toString().getBytes()));
    }

    @Test
    public void theAppDownloadedKernelIsLoaded() throws Exception {
        File so = newerKernel("p2psdk_2.2.61.2.so");
        // Upper case, to show that the MD5 check ignores case.
        writeUpdateConfig(app.getFilesDir(), so.getPath(), md5(Files.readAllBytes(so.toPath())).toUpperCase());
        assertTrue(p2p.yunP2PInit());
        assertEquals("2.2.61.2", p2p.getVersion());
    }
}
