/*
 * Defines the callback set through which results of P2P, task, playlist-path and parameter
 * requests are reported, each paired with an ErrorCode.
 */
package com.telravo.library;

public interface CallbackInterface {

    void onP2PCreate(String requestId, ErrorCode errorCode);

    void onP2PStart(String requestId, ErrorCode errorCode);

    void onP2PStop(String requestId, ErrorCode errorCode);

    void onP2PPause(String requestId, ErrorCode errorCode);

    void onP2PDeleteTaskWithoutFiles(String requestId, ErrorCode errorCode);

    void onP2PDeleteTaskAndFiles(String requestId, ErrorCode errorCode);

    void onP2PGetTaskInfo(String requestId, P2PTaskRunningInfo p2PTaskInfo, ErrorCode errorCode);

    /**
     * Unlike the other callbacks, this one carries only the request id and no ErrorCode.
     */
    void onError(String requestId);

    /**
     * Links the caller's request id to the new numeric task id, which is the only identifier the
     * later task callbacks receive.
     */
    void onTaskCreate(String requestId, long taskId, ErrorCode errorCode);

    void onTaskStart(long taskId, ErrorCode errorCode);

    void onTaskStop(long taskId, ErrorCode errorCode);

    void onTaskPause(long taskId, ErrorCode errorCode);

    void onTaskDeleteWithoutFile(long taskId, ErrorCode errorCode);

    void onTaskDeleteAndFile(long taskId, ErrorCode errorCode);

    void onTaskGetTaskInfo(long taskId, TaskRunningInfo taskInfo, ErrorCode errorCode);

    void onGetPlayM3u8Path(String requestId, String m3u8Path, ErrorCode errorCode);

    /**
     * The argument order differs from the others here: the ErrorCode comes first, then the key and
     * its value.
     */
    void onGetParameter(ErrorCode errorCode, Key key, String value);
}
