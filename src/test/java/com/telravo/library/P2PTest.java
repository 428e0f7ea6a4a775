/*
 * Drives the P2P facade through each call an app makes and checks the answers through a Recorder,
 * which logs every kernel callback as one string. Before yunP2PInit the facade answers with
 * defaults, -1 or no callback at all. Once init has run, calls reach the loaded kernel and each
 * answer arrives as a recorded callback. Most tests init first and then compare recorder.last(),
 * or a slice of recorder.calls, so the order of entries in that list matters. Tests that only
 * answer the kernel's own questions run without init.
 */
package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The calls an app makes on P2P, on the installed stand-in kernel.
 */
public class P2PTest extends AppFixture {

    /**
     * NETWORK_TYPE starts as MOBILE, and after the fixture switches to Wi-Fi and a
     * CONNECTIVITY_ACTION broadcast goes out, the receiver that init registered reports WIFI.
     */
    @Test
    public void attachFollowsTheNetwork() {
        assertTrue(p2p.yunP2PInit());
        assertEquals("[onGetParameter, SUCCESS, NETWORK_TYPE, MOBILE]", parameter(Key.NETWORK_TYPE));
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the broadcast on the main looper, so it must be idled before reading
        // the parameter, or the old MOBILE value would still be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onGetParameter, SUCCESS, NETWORK_TYPE, WIFI]", parameter(Key.NETWORK_TYPE));
    }

    @Test
    public void startLoadsTheInstalledKernel() {
        // Before init, both the version and the temp-file suffix are built-in defaults. After init
        // both come from the installed kernel, and the version file on disk holds the same
        // version.
        assertEquals("0.0.0.0 .cocoboxyun.p.downloading", p2p.getVersion() + " " + p2p.getTempFileAppendix());
        assertTrue(p2p.yunP2PInit());
        assertEquals("2.2.61.1 .kernel.downloading", p2p.getVersion() + " " + p2p.getTempFileAppendix());
        assertEquals("2.2.61.1", p2p.readVersionFile());
    }

    @Test
    public void parametersReachTheKernel() {
        // These are the defaults before init: placeholder strings, 0 for the user id and port, a
        // download path under external storage, and "normal" membership.
        assertEquals("NULL_DEVICE_ID 0 NULL_USER_AGENT NULL_APP_INFO /storage/emulated/0/telravo/ normal 0",
                p2p.getDeviceID() + " " + p2p.getUserId() + " " + p2p.getUserAgent() + " " + p2p.getAppInfo()
                        + " " + p2p.getAppDownloadPath() + " " + p2p.getMembershipType() + " " + p2p.getHttpServerPort());
        // Before init the value is kept, but getParameter returns 0 and no callback is recorded,
        // because nothing reaches the kernel yet.
        p2p.setParameter(Key.USER_AGENT, "agent");
        assertEquals(0, p2p.getParameter(Key.USER_AGENT));
        assertTrue(recorder.calls.isEmpty());
        assertTrue(p2p.yunP2PInit());
        // Init pushes the value that was set earlier, so the kernel reports "agent" without a
        // second setParameter.
        assertEquals("[onGetParameter, SUCCESS, USER_AGENT, agent]", parameter(Key.USER_AGENT));
        // After init a set goes straight to the kernel, and the local getters return the same
        // value.
        p2p.setParameter(Key.DEVICE_ID, "device");
        assertEquals("[onGetParameter, SUCCESS, DEVICE_ID, device]", parameter(Key.DEVICE_ID));
        assertEquals("device agent", p2p.getDeviceID() + " " + p2p.getUserAgent());
    }

    @Test
    public void p2spTaskLifecycle() throws Exception {
        File file = new File(app.getFilesDir(), "a.bin");
        // Creating a task before init fails at once with -1 and records nothing.
        assertEquals(-1, p2p.createP2SPTask("http://host/a.bin", 1234, file.getPath(), "key1", "", false));
        assertTrue(p2p.yunP2PInit());
        p2p.createP2SPTask("http://host/a.bin", 1234, file.getPath(), "key1", "", false);
        // The create callback is entry 0, which is why start, pause and stop are read back as
        // entries 1 to 3.
        assertEquals("[onP2PCreate, key1, SUCCESS]", recorder.last());
        p2p.controlTask("key1", Operation.P2P_START);
        p2p.controlTask("key1", Operation.P2P_PAUSE);
        p2p.controlTask("key1", Operation.P2P_STOP);
        assertEquals("[[onP2PStart, key1, SUCCESS], [onP2PPause, key1, SUCCESS], [onP2PStop, key1, SUCCESS]]",
                recorder.calls.subList(1, 4).toString());
        p2p.getTaskInfo("key1");
        assertEquals("[onP2PGetTaskInfo, key1, SUCCESS]", recorder.last());
        // 1234 is the size passed to createP2SPTask, and the file does not exist yet, so the task
        // is not complete.
        assertEquals("1234 false", recorder.p2pInfo.fileSize + " " + recorder.p2pInfo.downloadCompleted);
        // Once the file holds exactly the declared 1234 bytes, the next getTaskInfo reports the
        // download as complete.
        Files.write(file.toPath(), new byte[1234]);
        p2p.getTaskInfo("key1");
        assertTrue(recorder.p2pInfo.downloadCompleted);
        // Deleting the task with its files removes a.bin from disk.
        p2p.controlTask("key1", Operation.P2P_DELETE_TASK_AND_FILES);
        assertEquals("[onP2PDeleteTaskAndFiles, key1, SUCCESS]", recorder.last());
        assertFalse(file.exists());
        // After the delete the key is unknown, so both a control call and an info call answer
        // TASK_NOT_EXIST.
        p2p.controlTask("key1", Operation.P2P_START);
        assertEquals("[onP2PStart, key1, TASK_NOT_EXIST]", recorder.last());
        p2p.getTaskInfo("key1");
        assertEquals("[onP2PGetTaskInfo, key1, TASK_NOT_EXIST]", recorder.last());
    }

    @Test
    public void universalTaskLifecycle() throws Exception {
        File file = new File(app.getFilesDir(), "v.ts");
        // The file is written before the task is created, and the info read later reports the
        // download as complete.
        Files.write(file.toPath(), new byte[1]);
        TaskCreateInfo info = new TaskCreateInfo();
        info.createId = "request1";
        info.url = "http://host/v.m3u8";
        info.filePath = file.getPath();
        assertTrue(p2p.yunP2PInit());
        p2p.createUniversalTask(info);
        // The kernel gives request "request1" task id 1, and every later call addresses the task
        // by that id.
        assertEquals("[onTaskCreate, request1, 1, SUCCESS]", recorder.last());
        p2p.controlUniversalTask(1, Operation.TASK_START);
        p2p.controlUniversalTask(1, Operation.TASK_PAUSE);
        p2p.controlUniversalTask(1, Operation.TASK_STOP);
        assertEquals("[[onTaskStart, 1, SUCCESS], [onTaskPause, 1, SUCCESS], [onTaskStop, 1, SUCCESS]]",
                recorder.calls.subList(1, 4).toString());
        p2p.getUniversalTaskInfo(1);
        assertEquals("[onTaskGetTaskInfo, 1, SUCCESS]", recorder.last());
        assertEquals("http://host/v.m3u8 true", recorder.taskInfo.requestUrl + " " + recorder.taskInfo.downloadCompleted);
        // TASK_DELETE answers through onTaskDeleteWithoutFile and leaves v.ts on disk.
        p2p.controlUniversalTask(1, Operation.TASK_DELETE);
        assertEquals("[onTaskDeleteWithoutFile, 1, SUCCESS]", recorder.last());
        assertTrue(file.exists());
        p2p.getUniversalTaskInfo(1);
        assertEquals("[onTaskGetTaskInfo, 1, TASK_NOT_EXIST]", recorder.last());
        // The play path joins the given directory with the URL's last segment: /sdcard/play +
        // v.m3u8 gives /sdcard/play/v.m3u8.
        p2p.getPlayM3u8Path("http://host/v.m3u8", "/sdcard/play");
        assertEquals("[onGetPlayM3u8Path, http://host/v.m3u8, /sdcard/play/v.m3u8, SUCCESS]", recorder.last());
    }

    @Test
    public void fileAccessForTheKernel() throws Exception {
        File file = new File(app.getFilesDir(), "f");
        Files.write(file.toPath(), new byte[1]);
        // The kernel calls these static hooks back into Java. With no file callback set they
        // answer -1, 0, false and -1 without touching the file.
        p2p.setFileCallbackImpl(null);
        assertEquals("-1 0 false -1", P2P.staticOpenFile(file.getPath(), "r") + " "
                + P2P.staticDiskSpareSpace(app.getFilesDir().getPath()) + " "
                + P2P.staticFileExist(file.getPath()) + " " + P2P.staticRemoveFile(file.getPath()));
        // With FILES installed, each hook goes through it. Open yields handle 42, spare space is
        // positive, and remove returns 0 and really deletes the file.
        p2p.setFileCallbackImpl(FILES);
        assertEquals(42, P2P.staticOpenFile(file.getPath(), "r"));
        assertTrue(P2P.staticDiskSpareSpace(app.getFilesDir().getPath()) > 0);
        assertTrue(P2P.staticFileExist(file.getPath()));
        assertEquals(0, P2P.staticRemoveFile(file.getPath()));
        assertFalse(file.exists());
    }

    @Test
    public void reportsReachTheKernelOnceStarted() throws Exception {
        // Before init, report returns -1 and convertToRC4Key returns a fixed string whatever its
        // arguments.
        assertEquals(-1, p2p.report("op=early"));
        assertEquals("YGJ-P2P", P2P.convertToRC4Key(1, 2, "user", "key"));
        assertTrue(p2p.yunP2PInit());
        // After init, a static report is appended to kernel-report.log with a trailing newline.
        P2P.staticReport("op=test");
        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "kernel-report.log").toPath()));
        assertEquals("op=test\n", report);
        // The key is now derived from its inputs: it differs from the fixed default and changes
        // when only the last argument changes.
        String rc4Key = P2P.convertToRC4Key(1, 2, "user", "key");
        assertNotEquals("YGJ-P2P", rc4Key);
        assertNotEquals(rc4Key, P2P.convertToRC4Key(1, 2, "user", "other"));
    }

    @Test
    public void stopUninitsTheKernel() {
        assertTrue(p2p.yunP2PInit());
        // Init registers a CONNECTIVITY_ACTION receiver, and a successful uninit (0) unregisters
        // it and resets the version to 0.0.0.0.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertEquals(0, p2p.yunP2PUninit());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertEquals("0.0.0.0", p2p.getVersion());
        // After uninit, calls answer -1 again, and so does a second uninit.
        assertEquals(-1, p2p.getTaskInfo("key1"));
        assertEquals(-1, p2p.yunP2PUninit());
    }

    @Test
    public void answersTheKernelsQuestions() {
        // No init is needed here. The MAC comes from the Wi-Fi connection info, the data dir is
        // the app's files dir, and debug mode follows logOn and logOff.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("aa:bb:cc:dd:ee:ff", P2P.staticGetMacAddress());
        assertEquals(app.getFilesDir().getPath(), P2P.staticGetAppDataDir());
        p2p.logOn();
        assertTrue(P2P.staticGetDebugMode());
        p2p.logOff();
        assertFalse(P2P.staticGetDebugMode());
    }
}
