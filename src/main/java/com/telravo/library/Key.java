package com.telravo.library;

import java.util.HashMap;

/**
 * Parameter keys, handed to the kernel by value.
 */
public enum Key {
    /**
     * Stands for every code that no constant carries, so fromInteger never returns null. A key
     * that can't be read reaches onGetParameter as UNRESOLVED.
     */
    UNRESOLVED(-1),
    NETWORK_TYPE(1),
    DEVICE_ID(2),
    USER_ID(3),
    USER_AGENT(4),
    APP_INFO(5),
    APP_DOWNLOAD_PATH(6),
    MEMBERSHIP_TYPE(7),
    DEBUG_LOG_PATH(8),
    MAZU_ENABLE(9),
    DEBUG_MODE(10),
    HTTP_SERVER_PORT(11);

    private static final HashMap<Integer, Key> MAP = new HashMap<Integer, Key>();
    static {
        for (Key item : values()) {
            MAP.put(item.value, item);
        }
    }

    /**
     * Returns UNRESOLVED for any code that no constant carries.
     */
    public static Key fromInteger(int code) {
        Key key = MAP.get(code);
        return key == null ? UNRESOLVED : key;
    }

    public int value;

    Key(int code) {
        this.value = code;
    }
}
