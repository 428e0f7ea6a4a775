/*
 * Runs a local HTTP server that answers update queries with a JSON offer and .gz requests with the
 * gzipped newer kernel. The test then drives p2p.update through four offers and checks the result
 * codes written to kernel-report.log and the contents of libjni-kernel.so. These fields are shared
 * with the server's handler thread, hence the atomic counter and the volatile fields.
 */
package com.telravo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The kernel update, from an update server on 127.0.0.1.
 */
public class KernelUpdateTest extends AppFixture {

    private final AtomicInteger updateRequests = new AtomicInteger();
    private volatile byte[] updateJson;
    private volatile int gzStatus = 200;

    private void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The offered download URL is the update URL plus ".gz", so the handler serves it with
     * gzStatus.
     */
    private void offer(String version, String md5) throws Exception {
        JSONObject module = new JSONObject().put("name", "libjni-kernel.so").put("version", version)
                .put("url", System.getProperty("p2p.update.url") + ".gz").put("md5", md5).put("jar", "2.2.61.0");
        updateJson = new JSONObject().put("android-p2p", module).toString().getBytes();
    }

    private String report() throws Exception {
        File report = new File(app.getFilesDir(), "kernel-report.log");
        return report.exists() ? new String(Files.readAllBytes(report.toPath())) : "";
    }

    @Test
    public void updateFetchesCheckedKernels() throws Exception {
        byte[] newer = Files.readAllBytes(Paths.get(System.getProperty("newer.kernel")));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(gz);
        gzip.write(newer);
        gzip.close();
        final byte[] gzBytes = gz.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".gz")) {
                respond(exchange, gzStatus, gzBytes);
            } else {
                updateRequests.incrementAndGet();
                respond(exchange, 200, updateJson);
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here to build the URL that
        // P2P queries.
        System.setProperty("p2p.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update");

        assertTrue(p2p.yunP2PInit());
        File kernel = new File(app.getFilesDir(), "libjni-kernel.so");
        offer("2.2.61.1", md5(gzBytes));
        p2p.update();
        waitFor(() -> report().contains("result=3"));

        // A one-byte marker shows whether a later update overwrote the kernel.
        Files.write(kernel.toPath(), new byte[] {1});
        // A wrong MD5 gives result=4 and leaves the marker in place.
        offer("2.2.61.2", "0123456789abcdef0123456789abcdef");
        p2p.update();
        waitFor(() -> report().contains("result=4") && kernel.exists());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(kernel.toPath()));

        // A failing download gives result=2 and again keeps the marker.
        gzStatus = 404;
        offer("2.2.61.2", md5(gzBytes));
        p2p.update();
        waitFor(() -> report().contains("result=2") && kernel.exists());
        gzStatus = 200;
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(kernel.toPath()));

        // The MD5 check ignores case, so this time the kernel is unpacked and the .gz removed.
        offer("2.2.61.2", md5(gzBytes).toUpperCase());
        p2p.update();
        waitFor(() -> !new File(kernel.getPath() + ".gz").exists() && kernel.length() == newer.length);
        assertArrayEquals(newer, Files.readAllBytes(kernel.toPath()));
        // One update query is made per update() call.
        assertEquals(4, updateRequests.get());

        // a start on Wi-Fi starts the update too
        p2p.yunP2PUninit();
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        p2p.setAndroidContext(app);
        offer("2.2.61.1", md5(gzBytes));
        assertTrue(p2p.yunP2PInit());
        // Splitting on "result=3" gives three parts once the report holds it twice; the second
        // comes from the start on Wi-Fi.
        waitFor(() -> report().split("result=3").length == 3);
        server.stop(0);
    }
}
