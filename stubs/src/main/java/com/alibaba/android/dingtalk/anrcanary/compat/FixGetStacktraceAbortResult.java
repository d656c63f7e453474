// Stand-in for the ANR canary SDK's result of its native fix for aborts while reading other threads' stacks:
// a kind (unknown before the fix ran, success, failure, or skipped where there is no native fix) and an
// error code.
package com.alibaba.android.dingtalk.anrcanary.compat;

public class FixGetStacktraceAbortResult {
    public enum Type {
        UNKNOWN, SUCCESS, FAIL, SKIP;

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        public boolean isFail() {
            return this == FAIL;
        }

        public int getErrorCode() {
            return ordinal();
        }
    }

    private final Type type;

    public FixGetStacktraceAbortResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FixGetStacktraceAbortResult{" + type + "}";
    }
}
