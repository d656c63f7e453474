// Stand-in for the ACCS SDK: a client could not be configured or started.
package com.taobao.accs;

public class AccsException extends Exception {
    public AccsException(String message) {
        super(message);
    }
}
