// Stand-in for the IM PaaS SDK's (DingTalk DPS) client-side error codes (the local database ones).
package com.alibaba.dingpaas.base;

public enum DPSErrClientCode {
    UNKNOWN(0),
    DB_FULL(1001),
    DB_MALFORMED(1002),
    DB_NO_MEMORY(1003),
    ENGINE_NOT_STARTED(1100),
    NOT_LOGIN(1101),
    TOKEN_FAILED(1102);

    private final int value;

    DPSErrClientCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The code of that value, UNKNOWN for any other. */
    public static DPSErrClientCode forValue(int value) {
        for (DPSErrClientCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
