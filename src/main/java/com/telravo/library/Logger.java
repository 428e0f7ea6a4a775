/*
 * Keeps one shared log whose lines are dropped entirely while the log mode is off, go only to
 * logcat while no folder is set, and otherwise also go to p2p.log in that folder. The file writer
 * is opened lazily on the first write and closed whenever the folder changes. Every instance
 * method is synchronized on the single instance, so lines from several threads never interleave
 * inside the file.
 */
package com.telravo.library;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The library's log. While the log mode is on, each line goes to logcat and is appended to a log
 * file in the folder given to open().
 */
public class Logger {

    private static final String TAG = "telravo-p2p";
    private static final String LOG_FILE_NAME = "p2p.log";

    private static Logger ourInstance = new Logger();

    private String logDir = null;
    private FileWriter logWriter = null;
    private boolean logMode = false;

    private Logger() {
    }

    public static Logger getInstance() {
        return ourInstance;
    }

    public static void open(String dir) {
        getInstance().setLogDir(dir);
    }

    public static void log(String msg) {
        getInstance().write(msg);
    }

    public static void log(Throwable e) {
        StringWriter stackTrace = new StringWriter();
        // Renders the whole stack trace into one string so it takes the same path as any message.
        e.printStackTrace(new PrintWriter(stackTrace));
        log(stackTrace.toString());
    }

    private synchronized void setLogDir(String dir) {
        // Closing first makes the next write open p2p.log in the new folder.
        close();
        logDir = dir;
    }

    private synchronized void write(String msg) {
        if (!logMode) {
            return;
        }
        Log.i(TAG, msg);
        if (logDir == null) {
            return;
        }
        try {
            if (logWriter == null) {
                // Append mode keeps the lines of earlier runs.
                logWriter = new FileWriter(new File(logDir, LOG_FILE_NAME), true);
            }
            logWriter.write(msg + "\n");
            // Flushing each line lets the file be read back at once.
            logWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "write log failed", e);
        }
    }

    public synchronized boolean getLogMode() {
        return logMode;
    }

    public synchronized void setLogMode(boolean logMode) {
        this.logMode = logMode;
    }

    public synchronized void close() {
        if (logWriter == null) {
            return;
        }
        try {
            logWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "close log failed", e);
        }
        // Cleared so that a later write opens a fresh writer.
        logWriter = null;
    }
}
