package com.telravo.library;

/**
 * What createUniversalTask hands the kernel. createId comes back in onTaskCreate as its requestId.
 */
public class TaskCreateInfo {
    /**
     * Comes back as create_id, so the caller can match onTaskCreate to this request.
     */
    public String createId;
    public String url;
    public String filePath;
}
