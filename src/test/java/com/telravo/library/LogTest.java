/*
 * Checks the library's own log file, the reflective bridge to an app logger named by class and
 * method names, and the crash dump upload, which is routed to a local server.
 */
package com.telravo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The log, the app's mazu logger and the crash dump upload.
 */
public class LogTest extends AppFixture {

    /** The app's mazu logger. */
    public static class MazuLogger {
        /**
         * Static because the library reaches the logger only through static methods; the list
         * lives across tests.
         */
        static final List<String> LINES = new ArrayList<String>();

        public static String randomLogId() {
            return "log-7";
        }

        public static void log(int level, String fileName, String id, String content) {
            LINES.add(level + " " + fileName + " " + id + " " + content);
        }
    }

    @Test
    public void theLogFileIsWrittenOnlyWhileOn() throws Exception {
        p2p.logOn();
        p2p.setParameter(Key.USER_ID, "on");
        p2p.logOff();
        p2p.setParameter(Key.USER_ID, "off");
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "p2p.log").toPath()));
        // With the log on, setParameter lines land in p2p.log in the files dir, and the line after
        // logOff must not.
        assertTrue(log.contains("jar setParameter:USER_ID:on\n"));
        assertFalse(log.contains("USER_ID:off"));
        assertTrue(p2p.yunP2PInit());
        // Started after logOff, the kernel reports DEBUG_MODE as false.
        assertEquals("[onGetParameter, SUCCESS, DEBUG_MODE, false]", parameter(Key.DEBUG_MODE));
    }

    @Test
    public void theMazuLoggerIsReachedByName() {
        // The logger is named by class and method names and reached through P2P's static bridges.
        p2p.setLogInterface(true, MazuLogger.class.getName(), "randomLogId", "log");
        assertEquals("log-7", P2P.staticMazuGetRandomLogId());
        P2P.staticMazuLog(3, "task.c", "log-7", "hello");
        assertEquals("[3 task.c log-7 hello]", MazuLogger.LINES.toString());
        assertTrue(p2p.yunP2PInit());
        assertEquals("[onGetParameter, SUCCESS, MAZU_ENABLE, true]", parameter(Key.MAZU_ENABLE));

        p2p.setLogInterface(false, "no.such.Logger", "randomLogId", "log");
        // An unknown class makes the id lookup return null and drops the line, so LINES keeps its
        // one entry.
        assertNull(p2p.mazuGetRandomLogId());
        p2p.mazuLog(3, "task.c", "log-7", "lost");
        assertEquals(1, MazuLogger.LINES.size());
        // The switch reaches MAZU_ENABLE without another start.
        assertEquals("[onGetParameter, SUCCESS, MAZU_ENABLE, false]", parameter(Key.MAZU_ENABLE));
    }

    @Test
    public void uploadDmpSendsTheDumpsAndTheLog() throws Exception {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Records the method, Host header, query and body length of each request.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                    + query + " " + exchange.getRequestHeaders().getFirst("Content-length"));
            // Any file whose name contains "refused" is answered with 500, so that dump must stay.
            exchange.sendResponseHeaders(query.contains("refused") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        // With these proxy properties, every plain HTTP request goes to the local server while its
        // Host header still names the dump server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        File dir = app.getFilesDir();
        File taken = new File(dir, "taken.dmp");
        File refused = new File(dir, "refused.dmp");
        File log = new File(dir, "debug.log");
        Files.write(taken.toPath(), new byte[3]);
        Files.write(refused.toPath(), new byte[3]);
        Files.write(log.toPath(), new byte[5]);

        p2p.logOn();
        p2p.setParameter(Key.DEBUG_LOG_PATH, log.getPath());
        p2p.setParameter(Key.DEVICE_ID, "device1");
        assertTrue(p2p.yunP2PInit());
        // uploadDmp returns before the upload, which runs on its own thread, hence the wait.
        assertEquals(0, p2p.uploadDmp());
        waitFor(() -> requests.size() == 3 && !taken.exists());
        assertTrue(refused.exists());
        // The order of dumps from the folder listing is not fixed, so only membership is checked;
        // the log always comes last.
        assertTrue(requests.contains("POST diskapi.example deviceid=device1&version=2.2.61.1&filename=taken.dmp 3"));
        assertEquals("POST diskapi.example deviceid=device1&version=2.2.61.1&filename=debug.log 5", requests.get(2));
        server.stop(0);
    }
}
