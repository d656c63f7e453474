// Stand-in for the login SDK's RpcException: a login RPC that failed with a code and message.
package com.ali.user.mobile.exception;

public class RpcException extends RuntimeException {
    private final int code;

    public RpcException(Integer code, String message) {
        super(message);
        this.code = code == null ? 0 : code;
    }

    public int getCode() {
        return code;
    }
}
