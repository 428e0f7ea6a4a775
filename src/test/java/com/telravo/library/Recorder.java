/*
 * Turns every kernel callback into one string, so tests can check whole call sequences with plain
 * string equality. Each method passes its name and arguments through Arrays.toString, which gives
 * strings such as "[onP2PStart, key1, SUCCESS]". The two task-info callbacks also keep their info
 * object so tests can read its fields.
 */
package com.telravo.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CallbackInterface that records each call as "[method, arguments...]", and the last task infos.
 */
class Recorder implements CallbackInterface {

    /**
     * Entries are kept in arrival order, so a test can slice a run of consecutive calls with
     * subList.
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Only the latest info is held, and each info callback overwrites it.
     */
    P2PTaskRunningInfo p2pInfo;
    TaskRunningInfo taskInfo;

    private void add(Object... call) {
        calls.add(Arrays.toString(call));
    }

    /**
     * With no recorded calls, this asks for index -1 and throws IndexOutOfBoundsException.
     */
    String last() {
        return calls.get(calls.size() - 1);
    }

    public void onP2PCreate(String requestId, ErrorCode errorCode) {
        add("onP2PCreate", requestId, errorCode);
    }

    public void onP2PStart(String requestId, ErrorCode errorCode) {
        add("onP2PStart", requestId, errorCode);
    }

    public void onP2PStop(String requestId, ErrorCode errorCode) {
        add("onP2PStop", requestId, errorCode);
    }

    public void onP2PPause(String requestId, ErrorCode errorCode) {
        add("onP2PPause", requestId, errorCode);
    }

    public void onP2PDeleteTaskWithoutFiles(String requestId, ErrorCode errorCode) {
        add("onP2PDeleteTaskWithoutFiles", requestId, errorCode);
    }

    public void onP2PDeleteTaskAndFiles(String requestId, ErrorCode errorCode) {
        add("onP2PDeleteTaskAndFiles", requestId, errorCode);
    }

    public void onP2PGetTaskInfo(String requestId, P2PTaskRunningInfo p2PTaskInfo, ErrorCode errorCode) {
        // The info is stored before the call is logged, so after checking last() a test reads the
        // info that came with that call.
        p2pInfo = p2PTaskInfo;
        add("onP2PGetTaskInfo", requestId, errorCode);
    }

    /**
     * Only the request id is recorded here, with no error code.
     */
    public void onError(String requestId) {
        add("onError", requestId);
    }

    /**
     * The long task id prints as a plain number, as in "[onTaskCreate, request1, 1, SUCCESS]".
     */
    public void onTaskCreate(String requestId, long taskId, ErrorCode errorCode) {
        add("onTaskCreate", requestId, taskId, errorCode);
    }

    public void onTaskStart(long taskId, ErrorCode errorCode) {
        add("onTaskStart", taskId, errorCode);
    }

    public void onTaskStop(long taskId, ErrorCode errorCode) {
        add("onTaskStop", taskId, errorCode);
    }

    public void onTaskPause(long taskId, ErrorCode errorCode) {
        add("onTaskPause", taskId, errorCode);
    }

    public void onTaskDeleteWithoutFile(long taskId, ErrorCode errorCode) {
        add("onTaskDeleteWithoutFile", taskId, errorCode);
    }

    public void onTaskDeleteAndFile(long taskId, ErrorCode errorCode) {
        add("onTaskDeleteAndFile", taskId, errorCode);
    }

    public void onTaskGetTaskInfo(long taskId, TaskRunningInfo taskInfo, ErrorCode errorCode) {
        this.taskInfo = taskInfo;
        add("onTaskGetTaskInfo", taskId, errorCode);
    }

    public void onGetPlayM3u8Path(String requestId, String m3u8Path, ErrorCode errorCode) {
        add("onGetPlayM3u8Path", requestId, m3u8Path, errorCode);
    }

    /**
     * The error code comes before the key and value, which gives strings such as "[onGetParameter,
     * SUCCESS, USER_AGENT, agent]".
     */
    public void onGetParameter(ErrorCode errorCode, Key key, String value) {
        add("onGetParameter", errorCode, key, value);
    }
}
