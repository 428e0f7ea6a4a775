package com.telravo.library;

/**
 * The running state of a P2SP task, as CallbackParser reads it from the kernel.
 */
public class P2PTaskRunningInfo {
    public int sl;
    public int pcsError;
    public int sysErrno;
    public long fileSize;
    public long downloadedSize;
    public long p2pDownloadedSize;
    public int httpDownloadSpeed;
    /**
     * Read from the kernel's "p2p_downloaded_speed" field.
     */
    public int p2pDownloadSpeed;
    /**
     * Set from "download_complete"; "TRUE" reads as true.
     */
    public boolean downloadCompleted;
}
