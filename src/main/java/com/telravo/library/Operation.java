package com.telravo.library;

/**
 * Operation codes that P2P hands the kernel; each result comes back as the code plus 4096
 * (CallbackParser.CallbackCommand).
 */
public enum Operation {
    /**
     * The kernel answers each of these with value + 4096. For example, TASK_PAUSE (13) comes back
     * as command 4109.
     */
    P2P_CREATE(1),
    P2P_START(2),
    P2P_STOP(3),
    P2P_PAUSE(4),
    P2P_DELETE(5),
    P2P_DELETE_TASK_AND_FILES(6),
    P2P_GET_TASK_INFO(7),
    SET_PARAMETER(8),
    GET_PARAMETER(9),
    TASK_CREATE(10),
    TASK_START(11),
    TASK_STOP(12),
    TASK_PAUSE(13),
    TASK_DELETE(14),
    TASK_DELETE_TASK_AND_FILES(15),
    TASK_GET_TASK_INFO(16),
    TASK_GET_PLAY_M3U8_PATH(17),
    UNRESOLVED(-1);

    public int value;

    Operation(int code) {
        this.value = code;
    }
}
