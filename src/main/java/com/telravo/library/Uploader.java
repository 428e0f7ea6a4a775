/*
 * Sends crash dumps and then a log file as raw POST bodies to one URL, on a background thread
 * started by upload, so the caller never waits. run lists the folder's *.dmp files and uploads
 * them one at a time. It deletes only those the server answered with 2xx, so a refused or failed
 * dump stays for a later run. The log file is sent last and is kept whatever the answer.
 */
package com.telravo.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the crash dumps (*.dmp) of a folder, then a log file, to the dump server on a thread of
 * its own. A dump that the server took is deleted.
 */
public class Uploader implements Runnable {

    private static final int CONNECTION_TIMEOUT_MILLIS = 3000;
    private static final String DUMP_APPENDIX = ".dmp";

    private final String url;
    private final String deviceId;
    private final String dumpDir;
    private final String logFilePath;
    private final String version;

    public Uploader(String url, String deviceId, String dumpDir, String logFilePath, String version) {
        this.url = url;
        this.deviceId = deviceId;
        this.dumpDir = dumpDir;
        this.logFilePath = logFilePath;
        this.version = version;
    }

    public void run() {
        // A missing or unreadable folder yields null, which skips straight to the log file.
        File[] dumps = new File(dumpDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(DUMP_APPENDIX);
            }
        });
        if (dumps != null) {
            for (File dump : dumps) {
                if (uploadFile(dump)) {
                    Logger.log(String.format("delete %s, %b", dump.getAbsolutePath(), dump.delete()));
                }
            }
        }
        if (logFilePath != null) {
            uploadFile(new File(logFilePath));
        }
    }

    // POSTs the file; true when the server answered 2xx
    private boolean uploadFile(File file) {
        try {
            String query = String.format("/?deviceid=%s&version=%s&filename=%s",
                    URLEncoder.encode(String.valueOf(deviceId), "UTF-8"),
                    URLEncoder.encode(String.valueOf(version), "UTF-8"),
                    URLEncoder.encode(file.getName(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The same 3-second limit applies separately to connecting and to each read.
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);

            OutputStream os = connection.getOutputStream();
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            inputStream.close();
            os.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            Logger.log(String.format("upload %s:%d", file.getAbsolutePath(), status));
            // For example, 204 / 100 is 2 and counts as taken, while 500 / 100 is 5 and does not.
            return status / 100 == 2;
        } catch (Exception e) {
            Logger.log(e);
            // Any exception, from a bad URL to a timeout, counts as not taken.
            return false;
        }
    }

    // the entry of the upload
    static void upload(String url, String deviceId, String dumpDir, String logFilePath, String version) {
        new Thread(new Uploader(url, deviceId, dumpDir, logFilePath, version)).start();
    }
}
