/*
 * Every test shares the one P2P instance. Before each test it gets the application context, a
 * fresh Recorder for kernel callbacks and FILES. After each test, logging is turned off and the
 * kernel uninitialized, so state does not carry into the next test. The helpers read a parameter
 * back through the recorder, place a kernel file, set the active network and poll for conditions
 * that background threads complete.
 */
package com.telravo.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: P2P attached to the application as an app attaches it, with a recording
 * CallbackInterface and the app's files as its FileCallback, and stopped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    /** The app's files, as a FileCallback backed by java.io.File. */
    static final FileCallback FILES = new FileCallback() {
        public int onOpenFile(String filePath, String rights) {
            return 42;
        }

        public long onDiskSpareSpace(String diskPath) {
            return new File(diskPath).getUsableSpace();
        }

        public boolean onFileExist(String filePath) {
            return new File(filePath).exists();
        }

        public int onRemoveFile(String filePath) {
            // Maps File.delete's boolean onto the FileCallback rule that 0 means success.
            return new File(filePath).delete() ? 0 : -1;
        }
    };

    final P2P p2p = P2P.getInstance();
    final Recorder recorder = new Recorder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void attach() {
        p2p.setAndroidContext(app);
        p2p.setP2SPCallbackImpl(recorder);
        p2p.setFileCallbackImpl(FILES);
    }

    @After
    public void stop() {
        p2p.logOff();
        p2p.yunP2PUninit();
    }

    String parameter(Key key) {
        p2p.getParameter(key);
        // Reads the recorder right after getParameter, so this relies on the reply reaching the
        // recorder before getParameter returns.
        return recorder.last();
    }

    /** Copies the stand-in kernel of the higher version (2.2.61.2) into the files dir. */
    File newerKernel(String name) throws IOException {
        File copy = new File(app.getFilesDir(), name);
        // Files.copy fails when the target already exists, so each name can be placed only once
        // per files dir.
        Files.copy(Paths.get(System.getProperty("newer.kernel")), copy.toPath());
        return copy;
    }

    static void setNetwork(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts the condition one last
        // time so that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive and %032x restores leading zeros, so a digest
        // starting with byte 0x00 still gives 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
