// Stand-in for the Aliyun player's error codes (the ones this stand-in raises).
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_UNKNOWN(0x20030001), ERROR_LOADING_TIMEOUT(0x20030002);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
