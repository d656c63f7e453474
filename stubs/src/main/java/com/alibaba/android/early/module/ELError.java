// Stand-in for the early-loading SDK's error.
package com.alibaba.android.early.module;

public class ELError {
    public String errorMsg;

    @Override
    public String toString() {
        return "ELError{" + errorMsg + "}";
    }
}
