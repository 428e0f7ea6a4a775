package com.telravo.library;

/**
 * Hands log lines to the app's "mazu" logger: static methods of a class that the app names,
 * called by reflection.
 */
public class LogCallback {

    private static LogCallback ourInstance = new LogCallback();

    private String mazuClassName = null;
    private String mazuMethodLogidName = null;
    private String mazuMethodLogName = null;

    private LogCallback() {
    }

    public static LogCallback getInstance() {
        return ourInstance;
    }

    public void setMazuClassName(String mazuClassName) {
        this.mazuClassName = mazuClassName;
    }

    public void setMazuMethodLogidName(String mazuMethodLogidName) {
        this.mazuMethodLogidName = mazuMethodLogidName;
    }

    public void setMazuMethodLogName(String mazuMethodLogName) {
        this.mazuMethodLogName = mazuMethodLogName;
    }

    /**
     * @return the log id from the app's logger, or null when it is unset or fails
     */
    public String getRandomLogId() {
        try {
            // Looked up by name on every call, so a setter takes effect at once. An unset name
            // throws inside the try, which gives null.
            return (String) Class.forName(mazuClassName).getMethod(mazuMethodLogidName).invoke(null);
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    public void log(int level, String fileName, String ID, String content) {
        try {
            // The named method must be public, static and take (int, String, String, String).
            // Otherwise the lookup throws and the line is dropped.
            Class.forName(mazuClassName)
                    .getMethod(mazuMethodLogName, int.class, String.class, String.class, String.class)
                    .invoke(null, level, fileName, ID, content);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
