// Stand-in for the ARanger IPC SDK's exception: a call across processes failed.
package com.taobao.aranger.exception;

public class IPCException extends Exception {
    public IPCException(String message) {
        super(message);
    }
}
