// Stand-in for the FreeBlock dynamic-card SDK's error type.
package com.alibaba.intl.android.freeblock.exception;

public class FreeBlockException extends Exception {

    public FreeBlockException(String message) {
        super(message);
    }
}
