package com.telravo.library;

/**
 * The running state of a universal task: the P2SP fields and the task's diagnostics.
 */
public class TaskRunningInfo extends P2PTaskRunningInfo {
    /**
     * The kernel's empty fgid arrives here as null, not as "".
     */
    public String fgid;
    public float m3U8ConvertedPercentage;
    public int httpCode;
    public String pcsRequestId;
    public String bsRequestId;
    public String clientIp;
    public String serverIp;
    public String requestUrl;
}
