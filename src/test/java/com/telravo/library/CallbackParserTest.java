/*
 * Feeds hand-built JSON messages into P2P.staticCallbackMsg and checks what reaches the Recorder.
 * The tests cover how error codes are translated, how missing or malformed fields become parse
 * errors, and which messages go to onError instead of a typed callback.
 */
package com.telravo.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Kernel messages, as the kernel hands them to P2P.staticCallbackMsg.
 */
public class CallbackParserTest extends AppFixture {

    /**
     * Counter fields shared by the task-info messages; the p2p speed is read from
     * "p2p_downloaded_speed".
     */
    private static final String COUNTERS = ",\"sl\":1,\"pcs_error\":2,\"sys_errno\":3,\"file_size\":4,"
            + "\"downloaded_size\":5,\"p2p_downloaded_size\":6,\"http_download_speed\":7,\"p2p_downloaded_speed\":8";

    /**
     * The command is the operation code plus 4096, so P2P_START (2) is sent as "4098".
     */
    private String send(Operation op, String fields) {
        String msg = "{\"command\":\"" + (op.value + 4096) + "\"" + fields + "}";
        P2P.staticCallbackMsg(msg);
        return msg;
    }

    @Test
    public void commandsReachTheirCallbacks() {
        send(Operation.P2P_START, ",\"error_code\":\"0\",\"fgid\":\"k1\"");
        assertEquals("[onP2PStart, k1, SUCCESS]", recorder.last());
        // Error code 5 is folded into SUCCESS.
        send(Operation.TASK_PAUSE, ",\"error_code\":\"5\",\"task_id\":\"7\"");
        assertEquals("[onTaskPause, 7, SUCCESS]", recorder.last());
        send(Operation.TASK_CREATE, ",\"error_code\":\"1\",\"task_id\":\"8\",\"create_id\":\"c1\"");
        assertEquals("[onTaskCreate, c1, 8, TASK_NOT_EXIST]", recorder.last());
        send(Operation.GET_PARAMETER, ",\"error_code\":\"0\",\"key\":\"2\",\"value\":\"dev\"");
        assertEquals("[onGetParameter, SUCCESS, DEVICE_ID, dev]", recorder.last());

        send(Operation.TASK_GET_TASK_INFO, ",\"error_code\":\"0\",\"task_id\":\"9\",\"fgid\":\"\"" + COUNTERS
                + ",\"download_complete\":\"TRUE\",\"converted_percentage\":\"0.5\",\"request_url\":\"u\"");
        assertEquals("[onTaskGetTaskInfo, 9, SUCCESS]", recorder.last());
        TaskRunningInfo info = recorder.taskInfo;
        // An empty fgid comes back as null.
        assertEquals(null, info.fgid);
        assertEquals("1 2 3 4 5 6 7 8 true 0.5 u", info.sl + " " + info.pcsError + " " + info.sysErrno + " "
                + info.fileSize + " " + info.downloadedSize + " " + info.p2pDownloadedSize + " "
                + info.httpDownloadSpeed + " " + info.p2pDownloadSpeed + " " + info.downloadCompleted + " "
                + info.m3U8ConvertedPercentage + " " + info.requestUrl);
    }

    @Test
    public void badFieldsGiveParseErrors() {
        send(Operation.P2P_STOP, ",\"fgid\":\"k1\"");
        assertEquals("[onP2PStop, k1, PARSE_FIELD_ERROR]", recorder.last());
        // substring(7) drops the leading ,"sl":1, so sl can be replaced with a non-number or left
        // out.
        send(Operation.P2P_GET_TASK_INFO, ",\"error_code\":\"0\",\"fgid\":\"k1\",\"sl\":\"x\"" + COUNTERS.substring(7));
        assertEquals("[onP2PGetTaskInfo, k1, PARSE_INT_VALUE_ERROR]", recorder.last());
        send(Operation.P2P_GET_TASK_INFO, ",\"error_code\":\"0\",\"fgid\":\"k1\"" + COUNTERS.substring(7));
        assertEquals("[onP2PGetTaskInfo, k1, PARSE_FIELD_ERROR]", recorder.last());
        // Fields read before the missing one are still filled in.
        assertEquals(2, recorder.p2pInfo.pcsError);
        send(Operation.GET_PARAMETER, ",\"error_code\":\"0\",\"key\":\"k\"");
        // A key that is not a number resolves to UNRESOLVED with an empty value.
        assertEquals("[onGetParameter, PARSE_FIELD_ERROR, UNRESOLVED, ]", recorder.last());
        send(Operation.P2P_PAUSE, ",\"error_code\":\"77\",\"fgid\":\"k1\"");
        // An unknown error code maps to null through ErrorCode.fromInteger.
        assertEquals("[onP2PPause, k1, null]", recorder.last());
    }

    @Test
    public void unreadableMessagesReachOnError() {
        P2P.staticCallbackMsg("not json");
        assertEquals("[onError, not json]", recorder.last());
        P2P.staticCallbackMsg("{\"command\":\"1\",\"error_code\":\"0\"}");
        // Command 1 lacks the 4096 offset and is reported as not implemented.
        assertEquals("[onError, not implemented yet:{\"command\":\"1\",\"error_code\":\"0\"}]", recorder.last());
        assertEquals(2, recorder.calls.size());
        // a command that is not a number is unresolved and reported raw, once
        P2P.staticCallbackMsg("{\"command\":\"x\",\"error_code\":\"0\"}");
        assertEquals("[onError, {\"command\":\"x\",\"error_code\":\"0\"}]", recorder.last());
        String noFgid = send(Operation.P2P_START, ",\"error_code\":\"0\"");
        // With no fgid, or with a non-numeric task id, the raw message goes to onError instead of
        // the command's callback.
        assertEquals("[onError, " + noFgid + "]", recorder.last());
        String badTaskId = send(Operation.TASK_START, ",\"error_code\":\"0\",\"task_id\":\"x\"");
        assertEquals("[onError, " + badTaskId + "]", recorder.last());
        // Five messages gave exactly five calls, so no message was reported twice.
        assertEquals(5, recorder.calls.size());
    }
}
