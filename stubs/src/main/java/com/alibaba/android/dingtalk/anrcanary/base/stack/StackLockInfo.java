// Stand-in for the ANR canary SDK's lock record of a stack: the locked object's class name and identity hash.
package com.alibaba.android.dingtalk.anrcanary.base.stack;

import java.util.Objects;

public class StackLockInfo {
    protected String mClassName;
    protected int mHashCode;

    public StackLockInfo(Object obj) {
        this(obj == null ? null : obj.getClass().getName(), System.identityHashCode(obj));
    }

    public StackLockInfo(String className, int hashCode) {
        mClassName = className;
        mHashCode = hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StackLockInfo that = (StackLockInfo) obj;
        return mHashCode == that.mHashCode && Objects.equals(mClassName, that.mClassName);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public String toString() {
        return "StackLockInfo{className='" + mClassName + "', hashCode=" + mHashCode + "}";
    }
}
