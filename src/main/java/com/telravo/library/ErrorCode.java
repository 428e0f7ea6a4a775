package com.telravo.library;

import java.util.HashMap;

/**
 * Result codes that the kernel reports. CallbackParser.translateErrorCode folds 3, 5 and -1 into
 * SUCCESS, so no other constant carries those codes.
 */
public enum ErrorCode {
    SUCCESS(0),
    TASK_NOT_EXIST(1),
    PARSE_FIELD_ERROR(100),
    PARSE_INT_VALUE_ERROR(101);

    /**
     * Filled once from values(). Every constant carries its own code, so no entry overwrites
     * another.
     */
    private static final HashMap<Integer, ErrorCode> MAP = new HashMap<Integer, ErrorCode>();
    static {
        for (ErrorCode item : values()) {
            MAP.put(item.value, item);
        }
    }

    /**
     * Returns null for any code that no constant carries.
     */
    public static ErrorCode fromInteger(int code) {
        // A code that no constant carries, such as 77, gives null, and callbacks pass it on as
        // null.
        return MAP.get(code);
    }

    public int value;

    ErrorCode(int code) {
        this.value = code;
    }
}
